package com.pelnenix.exception;

/**
 * A database operation failed (the database could not be opened, or a statement failed).
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
