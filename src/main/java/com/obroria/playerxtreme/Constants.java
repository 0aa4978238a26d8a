package com.obroria.playerxtreme;

import android.os.Environment;

public final class Constants {
    /**
     * Root of the device storage that the phone tab browses.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
