package com.lanretix.dezilla.http.cps;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

/**
 * Defaults for every call: an empty mutable parameter map, POST, redirects followed, no delay.
 */
public abstract class CpsRequest
{
    /**
     * Returns a new map on each call, so subclasses can add their parameters to it directly.
     */
    public Map getParams()
    {
        return new HashMap();
    }

    public boolean followsRedirects()
    {
        return true;
    }

    public Connection.Method getMethod()
    {
        return Connection.Method.POST;
    }

    public long getDelay()
    {
        return 0L;
    }

    public abstract CpsResponse createResponse(Document document);

    public abstract String getUrl();
}
