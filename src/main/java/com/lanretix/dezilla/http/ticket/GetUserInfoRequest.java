/*
 * Builds the ticket summary request from a phone number reduced to digits and an info type passed
 * through unchanged.
 */
package com.lanretix.dezilla.http.ticket;

import com.lanretix.dezilla.common.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoRequest extends BaseRequest<GetUserInfoResponse> {
    private final static String TAG = GetUserInfoRequest.class.getSimpleName();

    private final String phoneNumber;
    private final String infoType;

    public GetUserInfoRequest(String phoneNumber, String infoType) {
        // Stripping non-digits means "090 0000" is sent as "0900000".
        this.phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
        this.infoType = infoType;
    }

    @Override
    public String getPath() {
        return "view-ticket-summary";
    }

    @Override
    public String getBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("au_phone_number",phoneNumber);
            // A null type makes JSONObject.put remove the key, so the body then holds only
            // au_phone_number.
            jsonObject.put("type", infoType);
        } catch (JSONException e) {
            LogUtil.logDebugWithError(TAG, "body", e);
        }
        return jsonObject.toString();
    }

    @Override
    public Class getResponseClass() {
        return GetUserInfoResponse.class;
    }
}
