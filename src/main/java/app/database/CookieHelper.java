/*
 * Wraps the WebView cookie store, toggling cookie acceptance and removing all cookies, and ignores
 * any RuntimeException from CookieManager.
 */
package app.database;

import android.webkit.CookieManager;

public abstract class CookieHelper {
    public static void setAcceptCookies(Boolean accept) {
        try {
            CookieManager.getInstance().setAcceptCookie(accept);
        } catch (RuntimeException e) {
        }
    }

    public static void clearCookies() {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            // Flushing writes the removal to persistent storage right away.
            CookieManager.getInstance().flush();
        } catch (RuntimeException e) {
        }
    }
}
