/*
 * Reports whether external storage can be read: mounted either read-write or read-only counts as
 * readable.
 */
package com.obroria.playerxtreme.model.util;

import android.os.Environment;

public final class StorageUtils {
    public static boolean canReadStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
