/*
 * Keeps a Material TabLayout in step with a ViewPager whose adapter is a TabPagerAdapter. Each
 * chip is a BrowserTab custom view, and its close button removes the matching page through that
 * adapter. setViewPager must run before any close button is pressed, because the close handler
 * reads pager. Every insert and removal re-applies the indicator and scroll to the selected chip.
 */
package com.evletro.beaverbrowser.ui;

import tabs.OnTabCloseListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evletro.beaverbrowser.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * The tab bar: one BrowserTab chip per pager page, in pager order. TabPagerAdapter adds and removes
 * the chips itself (addTab/removeTab) at the same index as its fragments. The strip follows the
 * pager's selected page, and a tapped chip selects its page through the adapter, which is registered
 * as the strip's OnTabSelectedListener.
 */
public class PagerSlidingTabStrip extends TabLayout {
    /**
     * Set by setViewPager. Close handlers read its adapter when clicked, not when the chip is
     * made, so they see the current adapter.
     */
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // TabLayoutOnPageChangeListener moves the selected chip and the indicator as the pager
        // scrolls or changes page.
        pager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
        // The cast needs the pager's adapter to be set already and to implement
        // OnTabSelectedListener; otherwise it throws.
        addOnTabSelectedListener((OnTabSelectedListener) pager.getAdapter());
    }

    /**
     * Inserts a chip at position and returns its index. The first chip is selected.
     */
    public int addTab(String title, int position) {
        BrowserTab browserTab = new BrowserTab(getContext());
        browserTab.setTitle(title);
        // Each chip gets its own handler, tied to its own BrowserTab instance.
        browserTab.setOnTabCloseButtonClickListener(new OnTabCloseListener() {
            @Override
            public void onClick(BrowserTab tab) {
                // Finds the chip by identity at click time, because later inserts and removals
                // shift its index after it is created. If the chip is already gone, nothing is
                // removed.
                for (int i = 0; i < getTabCount(); i++) {
                    if (getTab(i) == tab) {
                        ((TabPagerAdapter) pager.getAdapter()).removeTab(i);
                        return;
                    }
                }
            }
        });
        Tab tab = newTab().setCustomView(browserTab);
        addTab(tab, position);
        keepIndicatorOnSelected();
        // Read after insertion, so the result is the index TabLayout actually gave the tab.
        return tab.getPosition();
    }

    public void removeTab(int position) {
        // removeTabAt shifts every later chip down by one, the same as the adapter's page list.
        removeTabAt(position);
        keepIndicatorOnSelected();
    }

    /**
     * Chips inserted or removed before the selected one shift it; the indicator and the scroll
     * follow it to its new index.
     */
    private void keepIndicatorOnSelected() {
        // getSelectedTabPosition is -1 when no chip is selected, for example after the last one is
        // removed, and then there is nothing to follow.
        if (getSelectedTabPosition() != -1) {
            // Offset 0 puts the indicator exactly on the chip; true also updates the selected text
            // state.
            setScrollPosition(getSelectedTabPosition(), 0f, true);
        }
    }

    /**
     * The BrowserTab chip at position, or null.
     */
    public View getTab(int position) {
        Tab tab = getTabAt(position);
        // getTabAt returns null for an index outside the tabs, so out-of-range positions give null
        // instead of throwing.
        return tab == null ? null : tab.getCustomView();
    }
}
