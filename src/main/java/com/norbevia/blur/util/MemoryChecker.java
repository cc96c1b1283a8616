/*
 * Checks that a bitmap of the given size fits under one eighth of the heap limit. If it does not,
 * it logs the figures and throws a checked error before any allocation is tried.
 */
package com.norbevia.blur.util;

import android.util.Log;

public class MemoryChecker {

    public static void canAllocateBitmap(int width, int height)
            throws MemoryCheckError {
        // Estimates four bytes per pixel, in KiB: 1000x1000 gives 4,000,000 / 1024 = 3906. The
        // long cast keeps the product from overflowing int.
        long size = ((long) width * height * 4) / 1024;
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int safeSize = maxSize / 8;
        if (size >= safeSize) {
            Log.w(MemoryChecker.class.getSimpleName(), "size: " + size
                    + ", maxSize: " + maxSize + ", safeSize: " + safeSize);
            throw new MemoryCheckError();
        }
    }

    public static class MemoryCheckError extends Exception {
        public MemoryCheckError() {
            super(
                    "Approaching available memory limit. Bailing before OutOfMemoryException thrown.");
        }
    }

}
