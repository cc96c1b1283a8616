package com.pelnenix.bearing.client.navigator;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * Gets a PDF onto the device so a viewer can open it. A PDF asset that is already stored locally is
 * handed over at once; otherwise the PDF is downloaded into the cache ("pdf-<hash>.pdf", reused when
 * present). onAssetReady(path) then gets the local file path, or the web URL itself when the
 * download failed, on the main thread.
 */
public abstract class PdfOpenManager {
    private static final String TAG = PdfOpenManager.class.getSimpleName();

    private final String url;
    private final String localPath;

    public PdfOpenManager(Asset asset) {
        ILoadable loadable = asset.getLoadable(true);
        this.url = loadable != null ? loadable.getAssetUrl() : null;
        this.localPath = loadable != null ? loadable.getAssetPath() : null;
    }

    public PdfOpenManager(String url) {
        this.url = url;
        this.localPath = null;
    }

    /**
     * Called with the local path of the PDF, or its URL when it could not be downloaded.
     */
    public abstract void onAssetReady(String assetDownloadPath);

    public void open(Context context) {
        if (!StringUtility.isNullOrEmpty(localPath) && new File(localPath).exists()) {
            onAssetReady(localPath);
            return;
        }
        if (StringUtility.isNullOrEmpty(url)) {
            CCLogger.warn(TAG, "open", "PDF has neither a local file nor a URL");
            return;
        }

        final File target = new File(context.getCacheDir(), "pdf-" + Integer.toHexString(url.hashCode()) + ".pdf");
        if (target.exists() && target.length() > 0) {
            onAssetReady(target.getAbsolutePath());
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Downloaded under a temporary name, so only a complete file carries the final one.
                File part = new File(target.getAbsolutePath() + ".part");
                String downloaded = new LargeFileDownloader(url, part.getAbsolutePath()).downloadFile();
                return downloaded != null && part.renameTo(target) ? target.getAbsolutePath() : null;
            }

            @Override
            protected void onPostExecute(String downloadedPath) {
                if (downloadedPath != null && new File(downloadedPath).exists()) {
                    onAssetReady(downloadedPath);
                } else {
                    CCLogger.warn(TAG, "open", "PDF download failed, opening it online: " + url);
                    onAssetReady(url);
                }
            }
        }.execute();
    }
}
