package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides the ability to download a file from the web, backed by the filesystem for large files, and supporting resumption if
 * possible.
 */

public class LargeFileDownloader {
    private static final String TAG = LargeFileDownloader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_FILE_DOWNLOADER;

    protected String _pathRemote = null;
    protected String _pathLocal = null;
    protected WeakReference<ILongRunningProcessDelegate> _delegate = null;
    /**
     * The stop flag may be shared through the three-argument constructor, so setting it stops
     * every downloader holding the same flag.
     */
    protected AtomicBoolean _stop;

    /* Public Object Lifecycle */

    /**
     * Sets the weak delegate for this operation
     * @param anObject delegate to set
     */
    public void setDelegate(ILongRunningProcessDelegate anObject) {
        // Held weakly so the downloader does not keep the delegate alive. Once it is collected,
        // callbacks are skipped.
        _delegate = new WeakReference<>(anObject);
    }

    /**
     * Returns object managing the operation
     * @return object managing the operation
     */
    public ILongRunningProcessDelegate getDelegate() {
        return (_delegate == null)? null : _delegate.get();
    }

    /**
     * Returns the local path to this file
     * @return return the local path to this file
     */
    public String getPathLocal() {
        return _pathLocal;
    }

    /**
     * Constructor. Instantiates a downloader for the given remote path.
     * @param remotePath source of file download. May include http://, or just www.
     * @param localPath path of the local file the download is written to.
     */
    public LargeFileDownloader(String remotePath, String localPath) {
        this(remotePath, localPath, new AtomicBoolean());
    }

    /**
     * Constructor. Instantiates a downloader for the given remote path.
     * @param remotePath source of file download. May include http://, or just www.
     * @param localPath path of the local file the download is written to.
     * @param stop flag that stops the download once set
     */
    public LargeFileDownloader(String remotePath, String localPath, AtomicBoolean stop) {
        initRemotePath(remotePath);
        _pathLocal = localPath;
        _stop = stop;
    }

    private void initRemotePath(String path) {
        if (StringUtility.startsWithIgnoreCase(path, "www.")) {
            _pathRemote = new StringBuilder()
                    .append("http://")
                    .append(path)
                    .toString();
        } else {
            _pathRemote = path;
        }
    }


    /**
     * Returns the stream used for writing download data, appending to the file if it already exists.
     * @param file file to write output to
     * @return OutputStream to download data to
     * @throws IOException thrown if there are io errors while creating the file or its stream
     */
    protected FileOutputStream getOutputStream(File file) throws IOException {
        // Returns null when file is null or its directory cannot be created. downloadFile treats
        // null as failure.
        FileOutputStream output = null;

        if ( file != null ) {
            if (!FileManager.getInstance().ensureDirectoryExistsForFile(_pathLocal)) {
                CCLogger.warn(this.getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
            } else if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    CCLogger.error(
                            "LargeFileDownloader: create file failed");
                }

                output = new FileOutputStream(file);
            } else {
                // An existing file is appended to, so a resumed download continues after the bytes
                // already on disk. This matches the Range request made in getConnection.
                output = new FileOutputStream(file, true);
            }
        }

        return output;
    }


    public String downloadFile() {
        if (_pathLocal == null)
            return null;

        File file = new File(_pathLocal);
        // length() is 0 for a missing file, so a fresh download sends no Range header.
        long existingLength = file.length();
        OutputStream output = null;
        long addedLength = 0;

        byte data[] = new byte[16384]; // 16 Kb buffer


        InputStream input = null;
        URLConnection connection = null;
        try
        {
            connection = getConnection(_pathRemote, existingLength);
            // A full response to a range request replaces the partial file instead of extending it.
            if (existingLength > 0 && connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                new FileOutputStream(file).close();
                existingLength = 0;
            }
            // This is -1 when the server reports no length. For a range response it covers only
            // the remaining bytes.
            int totalLength = connection.getContentLength();

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            //TODO: need to handle files larger tha int
            addedLength += existingLength;
            if (totalLength >= 0)
                totalLength += (int) existingLength;

            // download the file
            input = new BufferedInputStream(connection.getInputStream());

            try {
                output  = getOutputStream(file);
            } catch (IOException ex) {
                CCLogger.error(TAG,
                        "downloadFile",
                        String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s",
                                file,
                                _pathRemote,
                                ex.getMessage()),
                        ex);

                updatedDelegateWithError(ex);
            }

            if (output == null)
                return null;

            output = new BufferedOutputStream(output, 16384);

            // return after the stop flag is set, so we can pick up where we left off again later
            while (!isStopped()) {
                // Blocks for up to the 8-second read timeout. A timeout surfaces as an IOException
                // and is handled below.
                int count = input.read(data);
                // end of stream
                if(count == -1){
                    break;
                }

                // Reported before this chunk is added, so progress trails by one chunk.
                updatedDelegateWithPercentComplete(addedLength, totalLength);

                // A failed write is reported to the delegate and ends the download.
                try {
                    output.write(data, 0, count);
                } catch (Exception ex) {
                    CCLogger.error(TAG,
                            "downloadFile",
                            String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s",
                                    file,
                                    _pathRemote,
                                    ex.getMessage()),
                            ex);

                    updatedDelegateWithError(ex);
                    return null;
                }

                addedLength += count;

                if (DEBUG) {
                    CCLogger.log(TAG,
                            "downloadFile",
                            String.format("chunk downloaded = %s  bytes, remote url = %s",
                                    String.valueOf(count), _pathRemote));
                }
            }

            // The partial file is kept on stop, so the next call resumes from its length.
            if (isStopped()) {
                CCLogger.warn(TAG, "downloadFile", "stop was called on download");
                if (getDelegate() != null)
                    getDelegate().processDidError(this, "download stopped", null);

                return null;
            }
        } catch (IOException ex) {
            CCLogger.error(TAG,
                    "downloadFile",
                    String.format("encountered error downloading file = %s. remote url = %s, Error message = %s",
                            file,
                            _pathRemote,
                            ex.getMessage()),
                    ex);

            updatedDelegateWithError(new DownloadException(ex.getLocalizedMessage(), ex));

            return null;
        } finally {
            // Runs on every exit, including the early returns, so buffered bytes reach the file
            // before it is closed.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException ex) {
                    if (DEBUG)
                        CCLogger.log(TAG, "downloadFile: ", ex.getMessage());
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    if (DEBUG)
                        CCLogger.log(TAG, "downloadFile: ", ex.getMessage());
                }
            }
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();

        }

        // Completion is reported even when null is returned below.
        updatedDelegateWithProcessComplete();

        // Non-null when any bytes were received or were already on disk.
        if (addedLength > 0)
            return _pathLocal;
        else
            return null;
    }

    /**
     * Returns the connection to perform the necessary operation on
     * @param uri Target operation
     * @param existingLength bytes already downloaded; a range request is made for the rest when greater than zero
     * @return URLConnection for target operation
     * @throws IOException throws if there are io errors while opening connection
     */
    protected URLConnection getConnection( String uri, long existingLength ) throws IOException {
        URL url = new URL(uri);
        // The cast requires an http or https URL. Other schemes throw ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());

        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        connection.setRequestMethod("GET");
        if( existingLength > 0 ) {
            // "bytes=N-" requests everything from offset N. With 1000 bytes on disk this sends
            // "bytes=1000-".
            connection.setRequestProperty( "Range", "bytes="+existingLength+"-");
        }
        connection.connect();

        return connection;
    }

    /**
     * With 8192 of 16384 bytes this reports 50. A totalLength of -1 gives a negative value, and 0
     * gives Integer.MAX_VALUE or 0.
     */
    protected void updatedDelegateWithPercentComplete(long addedLength, int totalLength) {
        if (_delegate != null) {
            updatedDelegateWithPercentComplete((int)(((float)addedLength / totalLength) * 100.0f));
        }
    }

    protected void updatedDelegateWithPercentComplete(int percentComplete) {
        if (getDelegate() != null) {
            getDelegate().processDidUpdateToPercentComplete(this, percentComplete);
        }
    }

    protected void updatedDelegateWithProcessComplete() {
        if (getDelegate() != null) {
            getDelegate().processDidComplete(this, "Done.");
        }
    }

    protected void updatedDelegateWithError(Exception error) {
        if (getDelegate() != null) {
            getDelegate().processDidError(this, error != null ? error.getLocalizedMessage() : "Exception downloading file", error);
        }
    }

    public boolean isStopped()
    {
        return _stop.get();
    }

    /**
     * Checked before each read, so the stop takes effect once the current read returns.
     */
    public void stop()
    {
        _stop.set(true);
    }


}
