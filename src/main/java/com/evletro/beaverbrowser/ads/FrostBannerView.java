/*
 * A MaxAdView subclass that only forwards both XML inflation constructors unchanged, so the ad
 * view can be declared in layouts under this type.
 */
package com.evletro.beaverbrowser.ads;

import android.content.Context;
import android.util.AttributeSet;

import com.applovin.mediation.ads.MaxAdView;

public class FrostBannerView extends MaxAdView {

    public FrostBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrostBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
