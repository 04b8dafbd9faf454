/*
 * A GIF view whose touches go only to a GestureDetector, which turns horizontal flings into
 * OnFlingListener callbacks with a direction and confirmed single taps into OnTapListener
 * callbacks. Both listeners must be set before the matching gesture happens, because the handlers
 * call them without a null check.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifImageView;

public class FrostGifImageView extends GifImageView {
    private final GestureDetector gestureDetector;
    private OnFlingListener flingListener = null;
    private OnTapListener tapListener = null;

    public FrostGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public FrostGifImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Replaces the superclass touch handling entirely, so only what the detector reports
        // reaches the listeners.
        return gestureDetector.onTouchEvent(e);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public interface OnFlingListener {
        void onFling(Boolean rightToLeft);
    }

    public interface OnTapListener {
        void onTap();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Claiming ACTION_DOWN keeps the rest of the gesture coming, without which flings and
            // taps would never be detected.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Consumed without any action, so a double tap triggers neither listener.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (event1 != null & event2 != null) {
                // Example: a drag from x=400 to x=250 covers 150px, over the 120px minimum, and
                // with |velocityX| above 200 it reports rightToLeft=true. The mirror case reports
                // false.
                float SWIPE_MIN_DISTANCE = 120;
                if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 200) {
                    flingListener.onFling(true);
                    return true;
                } else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 200) {
                    flingListener.onFling(false);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tapListener.onTap();
            // Fires only after the double-tap timeout rules out a second tap.
            return false;
        }
    }
}
