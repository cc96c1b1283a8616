package com.zenlavo.pollingsdk.exception;

/**
 * Survey data could not be written to the device's storage.
 */
public class FailedToSave extends Exception {

    public FailedToSave(String message, Throwable cause) {
        super(message, cause);
    }
}
