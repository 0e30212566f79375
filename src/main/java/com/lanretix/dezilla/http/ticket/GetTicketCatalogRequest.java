/*
 * Builds the catalog search request: a digits-only phone number and a page number go into a JSON
 * body sent to a fixed path.
 */
package com.lanretix.dezilla.http.ticket;

import com.lanretix.dezilla.common.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketCatalogRequest extends BaseRequest<GetTicketCatalogResponse> {
    private final static String TAG = GetTicketCatalogRequest.class.getSimpleName();
    private final String phoneNumber;
    private final int page;

    public GetTicketCatalogRequest(String phoneNumber, int page) {
        // keep digits only
        this.phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
        this.page = page;
    }

    @Override
    public String getPath() {
        return "search-ticket-catalog";
    }

    @Override
    public String getBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("au_phone_number",phoneNumber);
            // The page is sent unchecked. Phone "15550100199" with page 2 gives
            // {"au_phone_number":"15550100199","page":2}.
            jsonObject.put("page", page);
        } catch (JSONException e) {
            LogUtil.logDebugWithError(TAG, "body", e);
        }
        return jsonObject.toString();
    }

    @Override
    public Class getResponseClass() {
        return GetTicketCatalogResponse.class;
    }
}
