package com.lanretix.android.lola.secure.exception;

/**
 * The request to the server could not be made (network failure).
 */
public class RequestException extends LOLaException {
    /**
     * The cause is required and holds the network failure behind the request.
     */
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
