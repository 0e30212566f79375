package com.lanretix.android.lola.secure.exception;

/**
 * Secure storage failure; errorCode 1 = directory setup failed, 3 = store unusable (data must be deleted).
 */
public class SecureStorageException extends LOLaException {
    private final int errorCode;

    public SecureStorageException(int errorCode) {
        // The code is folded into the message, e.g. code 3 gives "secure storage error 3".
        super("secure storage error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
