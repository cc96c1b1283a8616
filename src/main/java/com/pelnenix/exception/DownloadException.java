package com.pelnenix.exception;

/**
 * A file download failed; the cause holds the underlying error.
 */
public class DownloadException extends Exception {

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
