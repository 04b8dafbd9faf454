/*
 * A tab strip item built from an inflated layout with a title, a loading spinner, a favicon and a
 * close button. The favicon and the spinner share one slot: showLoading hides the favicon and
 * shows the spinner, and updateFaviconVisibility hides the spinner and shows the favicon only when
 * one is set. The close button reports this tab to the registered OnTabCloseListener.
 */
package com.evletro.beaverbrowser.ui;

import app.settings.ColorIds;
import app.settings.LayoutIds;
import app.settings.ViewIds;

import tabs.OnTabCloseListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BrowserTab extends LinearLayout {
    private OnTabCloseListener closeListener;
    private Bitmap favicon;
    private ImageView faviconView;
    private View rootView;
    private CircleProgress spinner;
    private TextView titleView;

    public BrowserTab(Context context) {
        this(context, null);
    }

    public BrowserTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setGravity(Gravity.CENTER);
        if (inflater != null) {
            // Attaches the layout to this view, so rootView and the found children belong to this
            // tab.
            rootView = inflater.inflate(LayoutIds.browserTab, this, true);
        }
        titleView = rootView.findViewById(ViewIds.tabTitle);
        spinner = rootView.findViewById(ViewIds.tabSpinner);
        ImageButton closeButton = rootView.findViewById(ViewIds.tabCloseButton);
        faviconView = rootView.findViewById(ViewIds.tabFavicon);

        // Only tints the tab background while the button is pressed or dragged. Returning false
        // lets the click listener below still fire.
        closeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Process touch down or move
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                    rootView.setBackgroundResource(ColorIds.tabPressedBackground);
                else
                    rootView.setBackgroundResource(android.R.color.transparent);
                return false;
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) {
                    // No listener set means a close tap does nothing.
                    closeListener.onClick(BrowserTab.this);
                }
            }
        });
    }

    public void clearFavicon() {
        faviconView.setVisibility(GONE);
        faviconView.setImageBitmap(null);
        favicon = null;
    }

    /**
     * Call when loading ends. The favicon appears only if both the ImageView drawable and the
     * stored bitmap are set.
     */
    public void updateFaviconVisibility() {
        spinner.setVisibility(GONE);
        if (faviconView.getDrawable() == null || favicon == null) {
            faviconView.setVisibility(GONE);
        } else {
            faviconView.setVisibility(VISIBLE);
        }
    }

    public void showLoading() {
        clearFavicon();
        spinner.setVisibility(VISIBLE);
    }

    /**
     * A null bitmap clears the slot instead of storing anything.
     */
    public void setFavicon(Bitmap favicon) {
        if (favicon == null) {
            clearFavicon();
            return;
        }
        this.favicon = Bitmap.createBitmap(favicon);
        faviconView.setImageBitmap(this.favicon);
        // While the spinner is showing, the favicon stays hidden until updateFaviconVisibility
        // runs.
        if (!spinner.isShown()) {
            faviconView.setVisibility(VISIBLE);
        }
    }

    public void setOnTabCloseButtonClickListener(OnTabCloseListener listener) {
        closeListener = listener;
    }

    public void setSpinnerProgress(int progress) {
        spinner.setProgress(progress);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
