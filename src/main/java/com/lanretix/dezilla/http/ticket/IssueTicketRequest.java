/*
 * Sends the issue-ticket call. Its body is a Gson rendering of a parameter object holding the
 * digits-only phone number and three identifiers, and auth and redirect behavior come from the
 * base defaults.
 */
package com.lanretix.dezilla.http.ticket;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class IssueTicketRequest extends BaseRequest<IssueTicketResponse> {
    private final RequestParameter requestParameter;

    public static class RequestParameter {
        @SerializedName("au_phone_number")
        @NonNull
        final String auPhoneNumber;
        @SerializedName("ticket_catalog_id")
        @NonNull
        final String ticketCatalogId;
        @SerializedName("ticket_catalog_tariff_id")
        @NonNull
        final String ticketCatalogTariffId;
        @SerializedName("location_control_id")
        @NonNull
        final String locationControlId;

        RequestParameter(final String phoneNumber, final String ticketCatalogId,
                         final String ticketCatalogTariffId,final String locationControlId) {
            // For example, "555-0100" is sent as "5550100", and a null number throws here. Null
            // ids are accepted, and Gson leaves such keys out of the body by default.
            this.auPhoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            this.ticketCatalogId = ticketCatalogId;
            this.ticketCatalogTariffId = ticketCatalogTariffId;
            this.locationControlId = locationControlId;
        }
    }
    public IssueTicketRequest(final String phoneNumber, final String ticketCatalogId,
                              final String ticketCatalogTariffId,final String locationControlId) {
        this.requestParameter = new RequestParameter(phoneNumber, ticketCatalogId, ticketCatalogTariffId, locationControlId);
    }

    @Override
    public String getPath() {
        return "issue-ticket";
    }

    @Override
    public String getBody() {
        return new Gson().toJson(requestParameter);
    }

    @Override
    public Class getResponseClass() {
        return IssueTicketResponse.class;
    }
}
