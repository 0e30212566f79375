/*
 * Reads notification settings from a successful reply into flags. Five notice flags are required,
 * the step-charge and push flags are optional, and the token is kept only when it is at most 32
 * characters long. A value other than "0" or "1", a missing required flag or a missing token sets
 * resultCode to -1 through the catch-all. isAllEnabled and isAllDisabled then summarise either the
 * mail notices or the push flags.
 */
package com.lanretix.dezilla.http.cps;

import android.text.TextUtils;

import com.lanretix.dezilla.common.LogUtil;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetEMailNoticeResponse extends CpsResponse
{
    public boolean vt12Notice;
    public boolean vt2Notice;
    public boolean et1Notice;
    public boolean et2Notice;
    public boolean nightNotice;
    /**
     * Boxed so that null can mean the element was absent; the summary methods treat a null
     * step-charge flag as matching.
     */
    public Boolean stepchargeVt12Notice;
    public Boolean stepchargeVt12DefaultNotice;
    public Boolean stepchargeVt2Notice;
    public Boolean stepchargeVt2DefaultNotice;
    /**
     * Primitive, so an absent push element leaves false.
     */
    public boolean vt12Push;
    public boolean vt2Push;
    public String token;

    /**
     * The mapping is inverted: "0" means on and "1" means off. Null or any other text throws
     * IllegalArgumentException, with the value as its message.
     */
    private boolean parseFlag(String flag)
    {
        if (TextUtils.equals(flag, "0"))
        {
            return true;
        }
        
        else if (TextUtils.equals(flag, "1"))
        {
            return false;
        }
        
        throw new IllegalArgumentException(flag);
    }

    @Override
    protected CpsResponse parse(Document document)
    {
        LogUtil.logVerbose("GetEMailNoticeResponse", "createGiftTargetResponse=" + document);

        // The base parse writes resultCode on this object directly; a null document gives -1 and
        // falls through to return this.
        super.parse(document);
        
        if (isSuccess())
        {
            Elements cpsElements = document.select("cps");
            // Fields assigned before a failing value keep their values, even though resultCode
            // becomes -1.
            try {
                this.vt12Notice = parseFlag(CpsResponse.selectText(cpsElements, "vt12"));
                this.vt2Notice = parseFlag(CpsResponse.selectText(cpsElements, "vt2"));
                this.et1Notice = parseFlag(CpsResponse.selectText(cpsElements, "et1"));
                this.et2Notice = parseFlag(CpsResponse.selectText(cpsElements, "et2"));
                this.nightNotice = parseFlag(CpsResponse.selectText(cpsElements, "nightNotice"));

                String stepchargeVt12 = CpsResponse.selectText(cpsElements, "stepcharge_vt12");
                if (stepchargeVt12 != null)
                {
                    this.stepchargeVt12Notice = parseFlag(stepchargeVt12);
                }

                String stepchargeVt12Default = CpsResponse.selectText(cpsElements, "stepcharge_vt12_default");
                if (stepchargeVt12Default != null)
                {
                    this.stepchargeVt12DefaultNotice = parseFlag(stepchargeVt12Default);
                }

                String stepchargeVt2 = CpsResponse.selectText(cpsElements, "stepcharge_vt2");
                if (stepchargeVt2 != null)
                {
                    this.stepchargeVt2Notice = parseFlag(stepchargeVt2);
                }

                String stepchargeVt2Default = CpsResponse.selectText(cpsElements, "stepcharge_vt2_default");
                if (stepchargeVt2Default != null)
                {
                    this.stepchargeVt2DefaultNotice = parseFlag(stepchargeVt2Default);
                }

                String vt12Push = CpsResponse.selectText(cpsElements, "vt12_push");
                if (vt12Push != null)
                {
                    this.vt12Push = parseFlag(vt12Push);
                }

                String vt2Push = CpsResponse.selectText(cpsElements, "vt2_push");
                if (vt2Push != null)
                {
                    this.vt2Push = parseFlag(vt2Push);
                }

                String token = CpsResponse.selectText(cpsElements, "token");
                // A missing token makes length() throw, and the catch sets resultCode to -1. A
                // token longer than 32 characters is dropped without error, leaving token null.
                if (token.length() <= 32)
                {
                    this.token = token;
                }
            }
            catch (Exception e)
            {
                // Overwrites the success code, so isSuccess turns false for a malformed reply.
                this.resultCode = -1;
            }
        }
        else if (resultCode != -1)
        {
            return new CpsErrorResponse().parseError(document);
        }
        
        return this;
    }

    /**
     * With mail set, every notice must be on and each step-charge flag either absent or equal to
     * its default; otherwise both push flags must be on.
     */
    public boolean isAllEnabled(boolean mail)
    {
        if (mail)
        {
            if (this.vt12Notice && this.vt2Notice && this.et1Notice && this.et2Notice && nightNotice)
            {
                // equals against a null default returns false, so a present flag with no default
                // does not count as enabled. Example: stepcharge_vt12 "0" (true) with default "1"
                // (false) gives false.
                return (
                        (stepchargeVt12Notice == null || stepchargeVt12Notice.equals(stepchargeVt12DefaultNotice))
                        && (stepchargeVt2Notice == null || stepchargeVt2Notice.equals(stepchargeVt2DefaultNotice)));
            }
        }
        else
        {
            return vt12Push && vt2Push;
        }

        return false;
    }

    /**
     * In mail mode nightNotice is not checked, and the step-charge flags are compared with off
     * rather than with their defaults.
     */
    public boolean isAllDisabled(boolean mail)
    {
        if (mail)
        {
            if (!this.vt12Notice && !this.vt2Notice && !this.et1Notice && !this.et2Notice)
            {
                // equals(false) autoboxes false, so a present step-charge flag must be off.
                return ((stepchargeVt12Notice == null || stepchargeVt12Notice.equals(false))
                        && ((stepchargeVt2Notice == null || stepchargeVt2Notice.equals(false)))
                );
            }
        }
        else
        {
            return !vt12Push && !vt2Push;
        }
        return false;
    }
}
