/*
 * Wraps one interstitial ad with a listener for its load, display, click, hide and failure events.
 * loadAd and show do nothing and isReady returns false, so this class never calls a listener
 * method.
 */
package app.ads;

import android.app.Activity;

/**
 * A full-screen ad between screens. The ad SDK is only a stand-in here, so no ad ever loads:
 * isReady() stays false and callers go straight on without showing one.
 */
public class InterstitialAdWrapper {

    public interface InterstitialListener {
        void onInterstitialLoaded(InterstitialAdWrapper ad);

        void onInterstitialDisplayed(InterstitialAdWrapper ad);

        void onInterstitialClicked(InterstitialAdWrapper ad);

        void onInterstitialHidden(InterstitialAdWrapper ad);

        void onInterstitialFailed(InterstitialAdWrapper ad, InterstitialError error);
    }

    /**
     * Set by setListener and cleared by destroy. No method here reads it.
     */
    private InterstitialListener listener;

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void show(Activity activity) {
    }

    /**
     * After destroy the wrapper holds no listener; setListener can set one again.
     */
    public void destroy() {
        listener = null;
    }
}
