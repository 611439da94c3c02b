// Stand-in for SnappyDB's factory (its AAR needs Android native code): see DB.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {
    public static DB open(Context context) throws SnappydbException {
        File dir = new File(context.getFilesDir(), "snappydb");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Cannot open " + dir, null);
        }
        return new DB(dir);
    }
}
