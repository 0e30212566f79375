package com.lanretix.android.lola.secure.exception;

/**
 * Base of the core's exceptions; unchecked, as the core throws them without a throws clause.
 */
public class LOLaException extends RuntimeException {
    public LOLaException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for stack traces and getCause.
     */
    public LOLaException(String message, Throwable cause) {
        super(message, cause);
    }
}
