/*
 * Gson target for the catalog reply: accounts stays a list of untyped objects, and toString prints
 * only that list.
 */
package com.lanretix.dezilla.http.ticket;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTicketCatalogResponse extends BaseResponse{
    @Override
    public String toString() {
        return "GetTicketCatalogResponse{" +
                "accounts=" + accounts +
                '}';
    }

    @SerializedName("accounts")
    public List< Object > accounts;
}
