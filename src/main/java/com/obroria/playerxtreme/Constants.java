/*
 * Holds the absolute path of the device's primary external storage directory.
 */
package com.obroria.playerxtreme;

import android.os.Environment;

public final class Constants {
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
