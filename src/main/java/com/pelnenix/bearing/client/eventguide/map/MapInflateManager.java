package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the selected event's map packages: every zip asset of a map is downloaded from its
 * asset_url when it is not on the device yet and extracted, on a background thread, into a folder
 * of the same name next to it (maps/a.zip into maps/a/). Progress of each map is shown as a
 * notification and broadcast through {@link MapDownloadNotificationDelegate}. A map whose folder
 * exists is not unpacked again.
 */
public class MapInflateManager {
    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    /** The zip assets of the event's maps. */
    private static final String SELECT_MAP_PACKAGES = "SELECT maps.oid AS oid, assets.asset_path AS asset_path, assets.asset_url AS asset_url FROM maps "
            + "JOIN assets ON assets.entity_record_oid = maps.oid AND assets.entity_table_name = ? "
            + "WHERE assets.asset_path LIKE ?";

    private static MapInflateManager instance;

    private final Context context;
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private Thread worker;

    MapInflateManager(Context context) {
        this.context = context;
    }

    public static synchronized MapInflateManager getInstance() {
        if (instance == null) {
            instance = new MapInflateManager(ApplicationDelegate.getContext());
        }
        return instance;
    }

    /**
     * Same as {@link #getInstance()}; the manager works with the application context, not the
     * activity.
     */
    public static MapInflateManager getInstance(Activity activity) {
        return getInstance();
    }

    /**
     * Starts unpacking unless an unpack is already running.
     */
    public synchronized void startMapUnpack() {
        if (worker != null && worker.isAlive()) {
            if (DEBUG) CCLogger.log(TAG, "startMapUnpack", "already unpacking");
            return;
        }
        stopRequested.set(false);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                unpackMaps();
            }
        }, "MapInflateThread");
        worker.start();
    }

    /**
     * Asks a running unpack to stop after the current file.
     */
    public void stop() {
        stopRequested.set(true);
    }

    void unpackMaps() {
        List<ContentValues> packages;
        try {
            packages = StorageManager.getInstance().getDatabaseQueryHelper()
                    .resultsForQuery(SELECT_MAP_PACKAGES, new String[]{"maps", "%.zip"});
        } catch (Exception e) {
            CCLogger.error(TAG, "unpackMaps", "could not list the map packages", e);
            return;
        }
        if (packages == null || packages.isEmpty()) {
            if (DEBUG) CCLogger.log(TAG, "unpackMaps", "no map packages");
            return;
        }

        List<ContentValues> toUnpack = new ArrayList<ContentValues>();
        for (ContentValues row : packages) {
            File zip = zipFileFor(row.getAsString("asset_path"));
            if (zip != null && (zip.isFile() || row.getAsString("asset_url") != null) && !targetFolderFor(zip).isDirectory()) {
                toUnpack.add(row);
            }
        }

        NotificationHelper helper = new NotificationHelper(context);
        for (int i = 0; i < toUnpack.size() && !stopRequested.get(); i++) {
            ContentValues row = toUnpack.get(i);
            Map map = SyncObject.findFirstByOid(Map.class, row.getAsString("oid"));
            if (map == null) {
                continue;
            }
            File zip = zipFileFor(row.getAsString("asset_path"));
            if (!zip.isFile() && !download(row.getAsString("asset_url"), zip, new MapDownloadNotificationDelegate(map, i + 1,
                    toUnpack.size(), MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD, helper))) {
                continue;
            }
            MapDownloadNotificationDelegate delegate = new MapDownloadNotificationDelegate(map, i + 1, toUnpack.size(),
                    MapDownloadNotificationDelegate.DownloadInflate.INFLATE, helper);
            unpack(zip, delegate);
        }
    }

    /**
     * Downloads the package into a ".part" file next to the zip, which a stopped download resumes,
     * and moves it to the zip once complete.
     */
    boolean download(String url, File zip, MapDownloadNotificationDelegate delegate) {
        File partial = new File(zip.getPath() + ".part");
        delegate.processDidBeginTask(this, url);
        LargeFileDownloader downloader = new LargeFileDownloader(url, partial.getPath(), stopRequested);
        downloader.setDelegate(delegate);
        if (downloader.downloadFile() == null || !partial.renameTo(zip)) {
            CCLogger.warn(TAG, "download", "could not download " + url);
            return false;
        }
        return true;
    }

    /**
     * Extracts the zip into its target folder, reporting progress by bytes of entries written.
     * A failed or stopped unpack removes the partly written folder.
     */
    void unpack(File zip, MapDownloadNotificationDelegate delegate) {
        File target = targetFolderFor(zip);
        File partial = new File(target.getPath() + ".part");
        delegate.processDidBeginTask(this, zip.getName());
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            int total = Math.max(zipFile.size(), 1);
            int done = 0;
            int lastPercent = -1;
            deleteRecursively(partial);
            String partialRoot = partial.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (stopRequested.get()) {
                    throw new IOException("map unpack stopped");
                }
                ZipEntry entry = entries.nextElement();
                File out = new File(partial, entry.getName());
                // Entries must stay inside the target folder.
                if (!out.getCanonicalPath().startsWith(partialRoot)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    copy(zipFile.getInputStream(entry), out);
                }
                done++;
                int percent = done * 100 / total;
                if (percent != lastPercent) {
                    delegate.processDidUpdateToPercentComplete(this, percent);
                    lastPercent = percent;
                }
            }
            if (!partial.exists()) {
                partial.mkdirs();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("could not move " + partial + " to " + target);
            }
            if (DEBUG) CCLogger.log(TAG, "unpack", "unpacked " + zip + " into " + target);
            delegate.processDidComplete(this, target.getPath());
        } catch (IOException e) {
            CCLogger.error(TAG, "unpack", "could not unpack " + zip, e);
            deleteRecursively(partial);
            delegate.processDidError(this, e.getMessage(), e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static File zipFileFor(String assetPath) {
        if (assetPath == null) {
            return null;
        }
        String fullPath = FilesystemUtil.getFullLocalPathFor(assetPath, false);
        return fullPath != null ? new File(fullPath) : null;
    }

    static File targetFolderFor(File zip) {
        String path = zip.getPath();
        return new File(path.substring(0, path.length() - ".zip".length()));
    }

    private static void copy(InputStream in, File out) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            in.close();
            os.close();
        }
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            CCLogger.warn(TAG, "deleteRecursively", "could not delete " + file);
        }
    }
}
