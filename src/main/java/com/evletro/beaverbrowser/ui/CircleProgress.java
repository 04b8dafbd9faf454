/*
 * A fixed-size circular progress indicator drawn on the canvas as a filled background disc, a pie
 * wedge for progress/max starting at twelve o'clock, and a smaller centre disc that turns the
 * wedge into a ring. Colours, max and progress come from styled attributes with white, black,
 * white, 100 and 0 as defaults. The size comes from a dimension resource. max and progress survive
 * configuration changes through SavedState.
 */
package com.evletro.beaverbrowser.ui;

import app.settings.DimenIds;
import app.settings.StyleableIds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

public class CircleProgress extends CompoundButton {

    /**
     * Divisor of the sweep angle and is used as given; the default is 100.
     */
    private int max;
    private int progress;
    /**
     * Diameter in pixels from the dimension resource, and also the size the view asks for in
     * onMeasure.
     */
    private int size;
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint centerPaint;
    /**
     * Reused by every draw so onDraw allocates nothing.
     */
    private Rect boundsRect = new Rect();
    private RectF arcRect = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boundsRect.set(0, 0, size, size);
        boundsRect.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // Grows the arc box half a pixel on each side and centres it in whatever size the view was
        // given.
        arcRect.set(-0.5f, -0.5f, size + 0.5f, size + 0.5f);
        arcRect.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // Full 360° disc in the background colour, behind the wedge.
        canvas.drawArc(arcRect, 0, 360, true, backgroundPaint);
        // Integer sweep: progress 25 of max 100 gives 9000/100 = 90°, a quarter wedge from -90°
        // (twelve o'clock) clockwise.
        canvas.drawArc(arcRect, -90, 360 * progress / max, true, progressPaint);
        // Radius size/4 covers the inner half of the diameter, so only an outer ring of progress
        // shows.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, size / 4, centerPaint);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        max = 100;
        progress = 0;

        final Resources resources = getResources();
        int backgroundColor = ContextCompat.getColor(context, android.R.color.white);
        int progressColor = ContextCompat.getColor(context, android.R.color.black);
        int centerColor = ContextCompat.getColor(context, android.R.color.white);

        if (attrs != null) {
            // Attribute values override the defaults above. The array is recycled right after
            // reading because TypedArray instances are pooled.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CircleProgress, defStyleAttr, 0);
            max = a.getInteger(StyleableIds.CircleProgress_max, max);
            progress = a.getInteger(StyleableIds.CircleProgress_progress, progress);
            backgroundColor = a.getColor(StyleableIds.CircleProgress_backgroundColor, backgroundColor);
            progressColor = a.getColor(StyleableIds.CircleProgress_progressColor, progressColor);
            centerColor = a.getColor(StyleableIds.CircleProgress_centerColor, centerColor);
            a.recycle();
        }

        size = resources.getDimensionPixelSize(DimenIds.circleProgressSize);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);

        centerPaint = new Paint();
        centerPaint.setColor(centerColor);
        centerPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the preferred size unless the parent spec is EXACTLY or AT_MOST
        // smaller.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Foreign state, such as from the plain superclass, is handed up untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        max = ss.max;
        progress = ss.progress;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // When saving is disabled, only the superclass state is returned.
        if (!isSaveEnabled()) {
            return superState;
        }

        SavedState ss = new SavedState(superState);
        ss.max = max;
        ss.progress = progress;
        return ss;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * invalidate schedules a redraw, so the new wedge appears on the next frame.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        // No invalidate here, so the new colour shows on the next redraw.
        progressPaint.setColor(color);
    }

    public static class SavedState extends View.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int max;
        private int progress;

        public SavedState(Parcelable state) {
            super(state);
        }

        /**
         * Fields are read in the same order writeToParcel writes them (progress, then max);
         * changing one side alone would swap the values.
         */
        private SavedState(Parcel in) {
            super(in);
            progress = in.readInt();
            max = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(max);
        }
    }
}
