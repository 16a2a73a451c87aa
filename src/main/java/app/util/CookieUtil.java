/*
 * Removes WebView cookies through CookieManager: either one named cookie for a URL, or every
 * cookie visible for a domain. Both methods split the header-style string that getCookie returns,
 * such as "a=1; b=2", into names and overwrite each target with an empty value. Exceptions are
 * printed and swallowed, so callers get no failure signal.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public abstract class CookieUtil {
    /**
     * Matches only the exact name before the first '=' and rewrites that cookie with an empty
     * value and a past expiry, which makes CookieManager drop it. Example: "sid=abc; lang=ko" with
     * cookie "sid" sets "sid=;expires=…". flush() writes the store to disk even when nothing
     * matched.
     */
    public static void deleteCookie(Context context, String domain, String cookie){
        LogHelper.logMessage("CookieUtil :::::: deleteCookie :::::: domain : ", domain);
        LogHelper.logMessage("CookieUtil :::::: deleteCookie :::::: cookie : ", cookie);
        try{
            CookieManager cookieMgr = CookieManager.getInstance();
            String cookieStr = cookieMgr.getCookie(domain);
            if (!TextUtils.isEmpty(cookieStr)) {
                LogHelper.logMessage("cookieGlob=%s", cookieStr);
                String[] rawCookieParams = cookieStr.split("; ");
                for (String cookieTupl : rawCookieParams) {
                    if (!TextUtils.isEmpty(cookieTupl)) {
                        // The limit of 2 keeps any '=' inside the value, so "t=a=b" splits into
                        // "t" and "a=b"; pieces without '=' are skipped.
                        String[] rawCookieParamNameAndValue = cookieTupl.split("=", 2);
                        if (rawCookieParamNameAndValue.length == 2) {
                            if (rawCookieParamNameAndValue[0].equals(cookie)) {
                                String cookieData = rawCookieParamNameAndValue[0] + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                                cookieMgr.setCookie(domain, cookieData);
                                LogHelper.logMessage("CookieUtil :::::: key equal. cookieTupl : ", cookieTupl);
                            }
                        }
                    }
                }
            }
            cookieMgr.flush();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
    /**
     * Blanks every cookie name returned for the domain, writing to the dot-prefixed domain so the
     * change covers its subdomains. It then calls removeSessionCookies(null), which clears session
     * cookies for all domains, not just this one.
     */
    public static void deleteDomainCookies(Context context, String domain){
        try{
            CookieSyncManager mCookieSyncManager = CookieSyncManager.createInstance(context);
            mCookieSyncManager.startSync();

            CookieManager mCookieManager = CookieManager.getInstance();
            String cookiesStr = mCookieManager.getCookie(domain);

            if (cookiesStr != null) {
                String[] cookieNodes = cookiesStr.split(";");
                for (String itemCookie : cookieNodes) {
                    String[] cookieNodeElems = itemCookie.split("=");
                    if (domain.startsWith(".")) {
                        mCookieManager.setCookie(domain, cookieNodeElems[0] + "=;");
                    } else {
                        mCookieManager.setCookie("." + domain, cookieNodeElems[0] + "=;");
                    }
                }
            }
            mCookieManager.removeSessionCookies(null);
            mCookieSyncManager.stopSync();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
}
