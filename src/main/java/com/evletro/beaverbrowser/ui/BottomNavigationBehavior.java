/*
 * A CoordinatorLayout behavior that slides its child down out of view as content scrolls down and
 * back up as it scrolls up, by following vertical nested scroll deltas. The translation stays
 * between 0 and the child height minus a small margin.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class BottomNavigationBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private int bottomMargin = 0;

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp converted to pixels, for example 8px at density 2; this much of the child stays
        // visible when it is fully hidden.
        bottomMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only vertical nested scrolls are tracked, so horizontal scrolling never moves the child.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        float result;
        // Maximum downward translation; with a 120px child and an 8px margin that is 112.
        int childH = child.getHeight() - bottomMargin;
        if (dy > 0) {
            // Scrolling down adds dy, capped at childH: translation 100 with dy 30 gives 112.
            result = Math.max(0, Math.min(childH, dy + child.getTranslationY()));
        } else {
            // Scrolling up takes the smaller of translation+dy and childH+dy, floored at 0:
            // translation 50 with dy -20 gives 30.
            result = Math.max(0, (childH + dy) > child.getTranslationY() ? (child.getTranslationY() + dy) : (childH + dy));
        }
        child.setTranslationY(result);
    }
}
