package com.lanretix.android.lola.secure.exception;

/**
 * No token is stored for the client.
 */
public class NoTokenException extends LOLaException {
    /**
     * Message only, no cause. Any catch of LOLaException also covers it.
     */
    public NoTokenException(String message) {
        super(message);
    }
}
