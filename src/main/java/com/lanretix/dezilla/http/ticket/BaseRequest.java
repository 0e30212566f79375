/*
 * Base for ticket API requests: subclasses give the path, JSON body and response class. They may
 * override the defaults of requiring auth, following redirects and sending no query parameters.
 */
package com.lanretix.dezilla.http.ticket;

import com.lanretix.dezilla.common.CookieUtils;

import java.util.HashMap;

abstract public class BaseRequest<T> {

    public boolean isAuthRequired(){
        return true;
    }
    public boolean followsRedirects(){
        return true;
    }
    public abstract String getPath();

    public abstract String getBody();

    public abstract Class getResponseClass();

    public HashMap getQueryParams() {
        return new HashMap();
    }

    public HashMap getHeaders() {
        // A new map is built on each call, so the cookie value is read at the moment the headers
        // are requested.
        HashMap headers = new HashMap();
        headers.put("Accept-Charset", "UTF-8");
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Cookie", "CCADAST=" + CookieUtils.getCcadastCookie());
        return headers;
    }

}
