/*
 * Unchecked failure identified by a pair of numbers, and the message is built from both. For
 * example, code 1 with detail 0 reads "unexpected error 1/0".
 */
package com.lanretix.android.lola.secure.exception;

/**
 * Unexpected failure in the core; code 1 = native library link error.
 */
public class UnexpectedException extends LOLaException {
    private final int code;
    private final int detailCode;

    /**
     * This form sets detailCode to 0, so code 5 reads as 5/0.
     */
    public UnexpectedException(int code, Throwable cause) {
        this(code, 0, cause);
    }

    public UnexpectedException(int code, int detailCode, Throwable cause) {
        super("unexpected error " + code + "/" + detailCode, cause);
        this.code = code;
        this.detailCode = detailCode;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }
}
