package com.pelnenix.bearing.client.util.file;

import android.os.Build;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File operations on the app's storage: the directory downloaded assets go to, copying, moving and
 * unzipping files.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * The part that depends on the API level.
     */
    public interface FileManagerImpl {
        /**
         * @return true when the file system holding the path has room to write to.
         */
        boolean pathHasFreeSpace(String path);
    }

    private static FileManager _instance;

    private final FileManagerImpl _impl;

    private FileManager(FileManagerImpl impl) {
        _impl = impl;
    }

    public static synchronized FileManager getInstance() {
        if (_instance == null) {
            FileManagerImpl impl;
            if (Build.VERSION.SDK_INT >= 19) {
                impl = new FileManagerKitkat();
            } else if (Build.VERSION.SDK_INT >= 18) {
                impl = new FileManagerJellyBean();
            } else {
                impl = new FileManagerCompat();
            }
            _instance = new FileManager(impl);
        }
        return _instance;
    }

    /**
     * @return the directory downloaded assets are kept in.
     */
    public static String getAssetAbsolutePath() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "assets").getAbsolutePath();
    }

    /**
     * Creates the directory the file goes in, if needed.
     *
     * @return true when the directory exists.
     */
    public boolean ensureDirectoryExistsForFile(String filePath) {
        File directory = new File(filePath).getParentFile();
        return directory == null || directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Copies the file, creating the directory of the copy if needed and replacing a file there.
     *
     * @return true once copied.
     */
    public static boolean copy(String fromPath, String toPath) throws IOException {
        if (!getInstance().ensureDirectoryExistsForFile(toPath)) {
            throw new IOException("Cannot create the directory of " + toPath);
        }
        InputStream in = new FileInputStream(fromPath);
        try {
            writeStream(in, new File(toPath));
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Moves the file over the target without leaving a half-written target: the file is first
     * copied next to the target, then renamed onto it, then the source is deleted. Nothing happens
     * when the target's file system has no free space.
     *
     * @return true once moved.
     */
    public boolean moveFileSafely(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);
        if (!from.exists() || !ensureDirectoryExistsForFile(toPath)) {
            CCLogger.error(TAG, "moveFileSafely", String.format("Cannot move %s to %s", fromPath, toPath));
            return false;
        }
        if (!_impl.pathHasFreeSpace(to.getParent())) {
            CCLogger.error(TAG, "moveFileSafely", "No free space for " + toPath);
            return false;
        }

        File temp = new File(toPath + ".tmp");
        try {
            copy(fromPath, temp.getAbsolutePath());
        } catch (IOException e) {
            CCLogger.error(TAG, "moveFileSafely", String.format("Cannot copy %s to %s", fromPath, temp), e);
            temp.delete();
            return false;
        }
        if (!temp.renameTo(to)) {
            CCLogger.error(TAG, "moveFileSafely", String.format("Cannot rename %s to %s", temp, toPath));
            temp.delete();
            return false;
        }
        from.delete();
        return true;
    }

    /**
     * Extracts the first file of the zip archive into the directory, under the given name.
     *
     * @return the name of the extracted file, or null when the archive holds no file or cannot be
     * read.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String zipPath, String toDirectory, String targetFilename) {
        String toReturn = null;
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    File target = new File(toDirectory, targetFilename);
                    if (!ensureDirectoryExistsForFile(target.getAbsolutePath())) {
                        throw new IOException("Cannot create " + toDirectory);
                    }
                    writeStream(zip, target);
                    toReturn = targetFilename;
                    break;
                }
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPathWithTargetFilename", "Cannot unzip " + zipPath, e);
            toReturn = null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        if (toReturn == null) {
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPathWithTargetFilename", "No file in " + zipPath);
        }
        return toReturn;
    }

    private static void writeStream(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
