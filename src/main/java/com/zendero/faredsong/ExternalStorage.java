package com.zendero.faredsong;

import android.os.Environment;

public final class ExternalStorage {
    private ExternalStorage() {
    }

    /**
     * @return Whether external storage is mounted and writable
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
