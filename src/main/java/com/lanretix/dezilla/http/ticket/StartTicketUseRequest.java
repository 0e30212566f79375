/*
 * Starts use of an issued ticket: the body is a Gson rendering of the digits-only phone number and
 * the ticket id. The request overrides the base to supply its own auth, redirect and query
 * settings from final fields.
 */
package com.lanretix.dezilla.http.ticket;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Unlike the base, this request follows no redirect, and its query holds result, transaction and
 * payment values that this constructor always sets to null.
 */
public class StartTicketUseRequest extends BaseRequest<StartTicketUseResponse> {
    private final RequestParameter requestParameter;
    private final String resultCode;
    private final String transactionId;
    private final String paymentId;
    /**
     * Kept in a field and returned by the override; it is true, the same as the base default.
     */
    private final boolean authRequired;
    private final boolean followsRedirects;

    public static class RequestParameter {
        @SerializedName("au_phone_number")
        @NonNull
        final String auPhoneNumber;
        @SerializedName("ticket_id")
        @NonNull
        final String ticketId;

        RequestParameter(final String phoneNumber, final String ticketId) {
            // "555-0100" becomes "5550100", and a null number throws NullPointerException.
            this.auPhoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            this.ticketId = ticketId;
        }
    }
    public StartTicketUseRequest(final String phoneNumber, final String ticketId) {
        this.requestParameter = new RequestParameter(phoneNumber, ticketId);
        this.resultCode = null;
        this.transactionId = null;
        this.paymentId = null;
        this.authRequired = true;
        this.followsRedirects = false;
    }

    @Override
    public String getPath() {
        return "start-ticket-use";
    }

    @Override
    public String getBody() {
        return new Gson().toJson(requestParameter);
    }

    @Override
    public boolean followsRedirects() {
        return followsRedirects;
    }

    @Override
    public Class getResponseClass() {
        return StartTicketUseResponse.class;
    }

    @Override
    public boolean isAuthRequired() {
        return authRequired;
    }

    @Override
    public HashMap getQueryParams() {
        final HashMap queryParams = new HashMap();
        // X-ResultCd and transactionId are always present as keys, with null values from this
        // constructor. paymnt appears only when a payment id is set, so the map returned here
        // holds exactly two entries.
        queryParams.put("X-ResultCd", resultCode);
        queryParams.put("transactionId", transactionId);
        if (paymentId != null) {
            queryParams.put("paymnt", paymentId);
        }
        return queryParams;
    }
}
