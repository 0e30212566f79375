/*
 * Common fields for ticket responses: a message and a raw Gson JSON object.
 */
package com.lanretix.dezilla.http.ticket;

import com.google.gson.JsonObject;

public abstract class BaseResponse {

    public String message;
    public JsonObject json;
}
