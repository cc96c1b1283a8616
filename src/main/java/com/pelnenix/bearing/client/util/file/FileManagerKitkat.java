/*
 * Adds no behaviour of its own for API 19: free-space checks are passed straight to a
 * FileManagerJellyBean instance.
 */
package com.pelnenix.bearing.client.util.file;

import android.annotation.TargetApi;

@TargetApi(19)
class FileManagerKitkat implements FileManager.FileManagerImpl {
	FileManagerJellyBean jellyBean = new FileManagerJellyBean();

	public FileManagerKitkat() {
	}

	@Override
	public boolean pathHasFreeSpace(String path) {
		return jellyBean.pathHasFreeSpace(path);
	}

}
