/*
 * Message-only subclass of LOLaException, so it is unchecked.
 */
package com.lanretix.android.lola.secure.exception;

public class InvalidParameterException extends LOLaException {
    public InvalidParameterException(String message) {
        super(message);
    }
}
