package com.pelnenix.net.response;

/**
 * Response content could not be read into a Result.
 */
public class ResultException extends Exception {

    public ResultException(String message) {
        super(message);
    }

    public ResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
