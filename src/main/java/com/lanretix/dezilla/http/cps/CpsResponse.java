/*
 * Base for every parsed response. parse reads the integer in the first result element under a cps
 * element into resultCode and returns this. Subclasses call it first, then use isSuccess and
 * resultCode to decide whether to read their own fields or hand off to CpsErrorResponse.
 * resultCode -1 marks a missing document, a missing result element or an unreadable value.
 */
package com.lanretix.dezilla.http.cps;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class CpsResponse
{
    /**
     * Returns the text of the first element matching query under any of the given elements, or
     * null when there is none, so callers must handle null.
     */
    protected static String selectText(Elements elements, String query)
    {
        Elements tmp = elements.select(query);
        if (tmp.isEmpty())
        {
            return null;
        }
        else
        {
            return tmp.first().text();
        }
    }

    public int resultCode;

    /**
     * code, message, detail and system change only through the setters; parse leaves them
     * untouched.
     */
    private int code;
    private String message;
    private String detail;
    private String system;
    
    protected CpsResponse parse(Document document)
    {
        if (document == null)
        {
            this.resultCode = -1;
            return this;
        }

        // A descendant selector: result elements at any depth inside cps.
        Elements resultElements = document.select("cps result");
        if (!resultElements.isEmpty())
        {
            String resultCodeStr = resultElements.first().text();

            try
            {
                // Text such as "abc", or a number beyond int range, also ends as -1.
                this.resultCode = Integer.parseInt(resultCodeStr);
            }
            catch (Exception e)
            {
                this.resultCode = -1;
            }
            
        }
        else
        {
            this.resultCode = -1;            
        }

        return this;
    }
    
    public String getDetail()
    {
        return detail;
    }

    public String getMessage()
    {
        return message;
    }

    public int getCode()
    {
        return code;
    }

    public boolean isSuccess()
    {
        // result codes 200..209 count as success
        return (resultCode / 10 == 20);
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setSystem(String system)
    {
        this.system = system;
    }
    
}
