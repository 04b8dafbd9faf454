// Stand-in for the AppLovin MAX ad SDK's banner view. The ad SDK is not served here, so this is a
// plain FrameLayout that never loads or shows an ad.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty frame here; the real MaxAdView can load and show banner ads.
 */
public class MaxAdView extends FrameLayout {

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
