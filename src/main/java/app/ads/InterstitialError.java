package app.ads;

/**
 * Why an interstitial failed to load or show; handed to InterstitialListener.onInterstitialFailed.
 */
public class InterstitialError {
}
