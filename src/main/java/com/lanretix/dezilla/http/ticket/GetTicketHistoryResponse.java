/*
 * Gson target for the usage history reply; accounts is an untyped, package-private list shown only
 * through toString.
 */
package com.lanretix.dezilla.http.ticket;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTicketHistoryResponse extends BaseResponse {
    @Override
    public String toString() {
        return "GetTicketHistoryResponse{" +
                "accounts=" + accounts +
                '}';
    }

    @SerializedName("accounts")
    List< Object > accounts;
}
