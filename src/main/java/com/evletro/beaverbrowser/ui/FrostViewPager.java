/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. When off, it neither
 * intercepts nor handles touches, and children are not treated as scrollable. Exceptions thrown
 * from the superclass's intercept logic make it decline the touch instead of crashing.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class FrostViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public FrostViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Reporting no scrollable child while paging is disabled keeps the pager from deferring to
        // child scrolls.
        return(pagingEnabled && super.canScroll(v, checkV, dx, x, y));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN is always passed up even when paging is off, so the pager keeps a valid
        // gesture start if paging is enabled mid-gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else if (pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e2) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, touches reaching the pager itself are left unhandled, so no page drag
        // can start.
        if (pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
