/*
 * Static hooks the browser calls around its banner and interstitial ads. Every method returns at
 * once. shouldShowInterstitial answers false whatever markInterstitialShown or
 * startInterstitialCooldown did before.
 */
package app.ads;

import android.app.Activity;

/**
 * Banner refresh and interstitial frequency capping. With the ad SDK only a stand-in, there is no
 * banner to refresh and interstitials are never due.
 */
public abstract class AdHelper {

    public static void refreshAd() {
    }

    public static void destroyAdView() {
    }

    public static boolean shouldShowInterstitial() {
        return false;
    }

    public static void markInterstitialShown() {
    }

    public static void startInterstitialCooldown() {
    }

    /**
     * The activity is not read. Each call builds a separate wrapper with no listener set.
     */
    public static InterstitialAdWrapper createInterstitial(Activity activity) {
        return new InterstitialAdWrapper();
    }
}
