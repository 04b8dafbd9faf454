/*
 * Builds a Play Store details link, using a fixed id when isOwnApp is true and
 * MainApplication.packageName otherwise; a null isOwnApp fails on unboxing.
 */
package app.database;

import com.evletro.beaverbrowser.MainApplication;

/**
 * Tiny Play Store helper.
 **/
public abstract class PlayStoreLinks {

    public static String playStoreUrl(Boolean isOwnApp) {
        return "https://play.google.com/store/apps/details?id=" + appIdFor(isOwnApp);
    }

    private static String appIdFor(Boolean isOwnApp) {
        if (isOwnApp) {
            return "YOUR_APP_ID";
        }
        return MainApplication.packageName;
    }
}
