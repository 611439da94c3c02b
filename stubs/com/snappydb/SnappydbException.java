// Stand-in for SnappyDB's exception (its AAR needs Android native code): see DB.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
