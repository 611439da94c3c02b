// Stand-in for SnappyDB's key-value store (its AAR needs Android native code): each key is kept
// for real as a serialized object in a file of its own under the app's files dir.
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one file per key with Java serialization, where SnappyDB keeps one LevelDB store and
 * serializes with Kryo. Here close only sets a flag, and a key holding a path separator names a
 * subdirectory.
 */
public class DB {
    private final File dir;
    private boolean closed;

    DB(File dir) {
        this.dir = dir;
    }

    public void put(String key, Serializable value) throws SnappydbException {
        checkOpen();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            throw new SnappydbException("Cannot put " + key, e);
        }
    }

    public <T> T getObject(String key, Class<T> type) throws SnappydbException {
        checkOpen();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, key)))) {
            return type.cast(in.readObject());
        } catch (Exception e) {
            throw new SnappydbException("Cannot get " + key, e);
        }
    }

    public void close() throws SnappydbException {
        closed = true;
    }

    private void checkOpen() throws SnappydbException {
        if (closed) {
            throw new SnappydbException("Database is closed", null);
        }
    }
}
