/*
 * Reports whether an existing path has at least 2 whole megabytes free, using the long-returning
 * StatFs getters available from API 18.
 */
package com.pelnenix.bearing.client.util.file;

import android.annotation.TargetApi;
import android.os.StatFs;

import java.io.File;

@TargetApi(18)
class FileManagerJellyBean implements FileManager.FileManagerImpl  {

	private final FileManagerCompat compat = new FileManagerCompat();

	public FileManagerJellyBean() {
	}

	@Override
	public boolean pathHasFreeSpace(String path) {
		boolean result = false;
		final File dir = new File(path);
		if (dir.exists()) {
			final StatFs stats = new StatFs(path);
			// Block size times available blocks gives free bytes. Integer division floors this to
			// megabytes, so 1.9 MB becomes 1 and fails the > 1 test.
			final long available = (stats.getBlockSizeLong() * stats
					.getAvailableBlocksLong()) / 1048576L; // divide by megabyte
			if (available > 1) {
				result = true;
			}
		}
		return result;
	}

}
