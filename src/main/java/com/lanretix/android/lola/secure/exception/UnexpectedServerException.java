package com.lanretix.android.lola.secure.exception;

/**
 * Server answer the core could not use; statusCode 1 to 4.
 */
public class UnexpectedServerException extends LOLaException {
    private final int statusCode;

    /**
     * The status code is stored as given; the range 1 to 4 is not checked here.
     */
    public UnexpectedServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
