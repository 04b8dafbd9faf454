/*
 * Zoomable image view that keeps all placement in one Matrix, drawn through ImageView's MATRIX
 * scale type. fitImage resets the matrix whenever the drawable or the view size changes. Pinches,
 * double taps and drags then post more scaling and translation onto the same matrix, and
 * keepInView corrects it after each change. fitScale, set by fitImage, is both the lowest zoom
 * allowed and the reference for isZoomed. Every touch event goes to both detectors, and their
 * callbacks call the listeners.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view for the stash viewer: the image is fitted to the view, can be zoomed (pinch,
 * double tap) and panned while zoomed. Single taps and horizontal flings at fit size are
 * reported to the listeners, like FrostGifImageView does for GIFs.
 */
public class TouchImageView extends ImageView {
    /**
     * Zoom ceiling as a multiple of fitScale: with a fit of 0.5 the scale can reach 2.0.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Factor applied by a double tap at fit size; zoom still caps it at MAX_ZOOM times the fit.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /**
     * Minimum horizontal travel in pixels, and below it the minimum horizontal speed in pixels per
     * second, before a fling counts as a swipe.
     */
    private static final float SWIPE_MIN_DISTANCE = 120;
    private static final float SWIPE_MIN_VELOCITY = 200;

    /**
     * The one matrix every method edits and hands to setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused on each read. It is still null while the
     * ImageView constructor runs, and setImageDrawable checks for that.
     */
    private final float[] values = new float[9];
    /**
     * Stays 1 until an image and a non-zero view size are both present for fitImage.
     */
    private float fitScale = 1f;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnFlingListener flingListener;
    private OnTapListener tapListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes ImageView draw with whatever matrix is passed to setImageMatrix, and all
        // the zoom code relies on that.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public interface OnFlingListener {
        /**
         * true means the finger moved toward the left.
         */
        void onFling(Boolean rightToLeft);
    }

    public interface OnTapListener {
        void onTap();
    }

    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /**
     * Decodes an encoded image (JPEG, PNG, ...) and shows it fitted to the view. Large images
     * are subsampled to about twice the screen's long side. null keeps the current image and
     * fits it again, e.g. after a configuration change.
     */
    public void setImageByteArray(byte[] imageBytes) {
        if (imageBytes == null) {
            fitImage();
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only reads the size into bounds and allocates no pixels.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, on a 1080x2400 screen the target is 4800. A 10000-pixel-wide image doubles
        // inSampleSize to 4, because 10000/2 = 5000 is still above 4800 and 10000/4 = 2500 is not.
        int target = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // If the bounds could not be read, outWidth and outHeight are -1 and the loop does not
        // run. BitmapFactory then returns null for data it cannot decode.
        while (target > 0 && Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > target) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        // ImageView routes this through setImageDrawable, which refits the new image.
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may get here before the fields are set.
        if (values != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new fitScale, so any zoom or pan is dropped and the image is fitted
        // again.
        fitImage();
    }

    /** Scales the whole image into the view, centred. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // No drawable, a view not yet laid out (size 0), or a drawable with no intrinsic size
        // (such as -1) cannot be fitted. The matrix and fitScale then keep their old values.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio makes the whole image fit. A 2000x1000 image in a 1000x1000 view gives
        // min(0.5, 1) = 0.5.
        fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        // setScale replaces the whole matrix, which drops any earlier zoom and pan.
        matrix.setScale(fitScale, fitScale);
        // Centres the leftover space. In the example the scaled image is 1000x500, so it moves 0
        // across and 250 down.
        matrix.postTranslate((viewWidth - imageWidth * fitScale) / 2f, (viewHeight - imageHeight * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        matrix.getValues(values);
        // Reads only the x scale. Within this class the matrix is only ever scaled alike in x and
        // y and translated, so this value is the whole zoom.
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The 1% margin absorbs float drift, so a pinch back down to the lower bound counts as not
        // zoomed.
        return currentScale() > fitScale * 1.01f;
    }

    /** Zooms by factor around (x, y), kept between fit size and MAX_ZOOM times it. */
    private void zoom(float factor, float x, float y) {
        float scale = currentScale();
        // Example: fit 0.5, current 1.8, factor 1.5. The product 2.7 is capped at 0.5 * 4 = 2.0,
        // and postScale multiplies by 2.0 / 1.8.
        float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
        // Scaling around (x, y) keeps that screen point over the same point of the image.
        matrix.postScale(newScale / scale, newScale / scale, x, y);
        keepInView();
    }

    /** Centres an image side smaller than the view, and keeps a larger side covering it. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the image's own bounds through the matrix to find where it lies on screen now.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Each axis is corrected on its own, so a wide image can be covering horizontally and
        // centred vertically.
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Offset to add along one axis, for a view 1000 wide. A 600-wide image at 100..700 gets 200 -
     * 100 = 100, which centres it at 200..800. A 2000-wide image at 50..2050 gets -50, so its left
     * edge meets the view's. At -1500..500 it gets 500, so its right edge meets the view's.
     */
    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is current when the gesture
        // callbacks check it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the view keeps getting the move and up
        // events.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Claims the down event so the detector follows the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // onSingleTapConfirmed fires only after the double-tap timeout passes without a second
            // tap, so a double tap never reports a tap as well.
            if (tapListener != null) {
                tapListener.onTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Toggles the zoom. A zoomed image goes back to fit. At fit size the image zooms
            // around the tapped point, within the MAX_ZOOM cap.
            if (isZoomed()) {
                fitImage();
            } else {
                zoom(DOUBLE_TAP_ZOOM, event.getX(), event.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // At fit size drags do nothing, which leaves horizontal swipes to onFling. Drags are
            // also skipped while a pinch is running.
            if (isZoomed() && !scaleDetector.isInProgress()) {
                // distanceX is the previous position minus the new one, so it is negated to move
                // the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInView();
            }
            return true;
        }

        /** At fit size a horizontal swipe asks for the next (right to left) or previous image. */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Only a fast horizontal fling at fit size, outside a pinch and with a listener set,
            // goes on. Every other fling is consumed silently.
            if (event1 == null || event2 == null || isZoomed() || flingListener == null
                    || scaleDetector.isInProgress() || Math.abs(velocityX) <= SWIPE_MIN_VELOCITY) {
                return true;
            }
            // A positive distance means the finger moved left. A start x of 800 and an end x of
            // 500 give 300 > 120, reported as rightToLeft true.
            float distance = event1.getX() - event2.getX();
            if (Math.abs(distance) > SWIPE_MIN_DISTANCE) {
                flingListener.onFling(distance > 0);
            }
            return true;
        }
    }
}
