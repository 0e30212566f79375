package com.lanretix.android.lola.secure.exception;

/**
 * Message-only subclass of LOLaException; callers can catch it apart from its siblings.
 */
public class NotInitializedException extends LOLaException {
    public NotInitializedException(String message) {
        super(message);
    }
}
