package com.lanretix.android.lola.secure.exception;

/**
 * Error answer of the sign-in server, carrying its error code (e.g. HNY41003).
 */
public class ServerException extends LOLaException {
    private final String errorCode;

    /**
     * errorCode is kept apart from message, so callers can branch on it without parsing text.
     */
    public ServerException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
