/*
 * Entry points for the ad SDK: a per-MainActivity instance that is later released, static
 * lifecycle callbacks that take any activity, and GDPR queries for the settings screen. Every body
 * is empty except isGdprUser.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.evletro.beaverbrowser.BrowserPreferenceActivity;
import com.evletro.beaverbrowser.MainActivity;

/**
 * Starts the ad SDK for the main screen and passes it the activity lifecycle. The SDK is only a
 * stand-in here, so there is nothing to start, no user counts as a GDPR user and no consent flow
 * is shown.
 */
public class AdSdkInitializer {

    public AdSdkInitializer(MainActivity activity) {
    }

    public void release() {
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }

    public static void onActivityPaused(Activity activity) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    /**
     * Returns false without reading the context, so even a null context is accepted.
     */
    public static boolean isGdprUser(Context context) {
        return false;
    }

    /**
     * Does nothing for either argument, including null.
     */
    public static void showConsentFlow(BrowserPreferenceActivity activity, Context context) {
    }
}
