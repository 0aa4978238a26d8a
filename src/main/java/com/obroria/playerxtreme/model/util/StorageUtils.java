package com.obroria.playerxtreme.model.util;

import android.os.Environment;

public final class StorageUtils {
    /**
     * @return true when the external storage is mounted, read-only or not
     */
    public static boolean canReadStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
