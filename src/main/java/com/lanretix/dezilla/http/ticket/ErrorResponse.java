/*
 * Carries a numeric error code and a message for a failed ticket call; only the code has a getter.
 */
package com.lanretix.dezilla.http.ticket;

public class ErrorResponse extends BaseResponse {
    int code;
    String errorMessage;
    public ErrorResponse(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }
    public int getCode() { return code; }
}
