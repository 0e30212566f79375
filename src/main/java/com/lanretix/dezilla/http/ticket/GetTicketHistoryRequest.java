/*
 * Builds the ticket usage history request, whose JSON body holds only the phone number reduced to
 * digits.
 */
package com.lanretix.dezilla.http.ticket;

import com.lanretix.dezilla.common.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketHistoryRequest extends BaseRequest<GetTicketHistoryResponse> {
    private final static String TAG = GetTicketHistoryRequest.class.getSimpleName();
    private final String phoneNumber;

    public GetTicketHistoryRequest(String phoneNumber) {
        // Non-digits are dropped, so "555-0100" is sent as "5550100"; a null number throws
        // NullPointerException.
        this.phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
    }
    @Override
    public String getPath() {
        return "view-ticket-usage-history";
    }

    @Override
    public String getBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is a single-key object, for example {"au_phone_number":"5550100"}.
            jsonObject.put("au_phone_number",phoneNumber);
        } catch (JSONException e) {
            LogUtil.logDebugWithError(TAG, "body", e);
        }
        return jsonObject.toString();
    }

    @Override
    public Class getResponseClass() {
        return GetTicketHistoryResponse.class;
    }
}
