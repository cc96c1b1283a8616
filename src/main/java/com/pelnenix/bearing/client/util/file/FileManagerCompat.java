package com.pelnenix.bearing.client.util.file;

import android.os.StatFs;

import java.io.File;

/**
 * FileManager.FileManagerImpl for API levels before 18.
 */
class FileManagerCompat implements FileManager.FileManagerImpl {

    public FileManagerCompat() {
    }

    /**
     * @return true when more than 1 MB is available on the path's file system; false for a
     * missing path.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean pathHasFreeSpace(String path) {
        boolean result = false;
        if (new File(path).exists()) {
            StatFs stats = new StatFs(path);
            long availableMegabytes = ((long) stats.getBlockSize() * (long) stats.getAvailableBlocks()) / 1048576L;
            result = availableMegabytes > 1;
        }
        return result;
    }
}
