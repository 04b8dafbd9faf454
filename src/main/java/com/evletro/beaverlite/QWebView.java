package com.evletro.beaverlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class QWebView extends WebView {

	public QWebView(Context context) {
		super(context);
	}

	public QWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	PageEventListener pageListener;
	LoadEventListener loadListener;

	/**
	 * Ids given to the menu items; ContextMenuItemListener tells the chosen action apart by them.
	 */
	final int viewImageItem = 10;
	final int openLinkTabItem = 20;
	final int saveImageItem = 30;
	final int openImageTabItem = 40;
	final int openLinkBgTabItem = 50;
	final int openImageBgTabItem = 60;
	final int saveLinkImageItem = 70;
	final int spareItemH = 80;
	final int spareItemI = 90;
	final int spareItemJ = 100;

	/**
	 * While false, onTouchEvent leaves the zoom settings as they are.
	 */
	public Boolean zoomEnabled = false;

	/**
	 * Reset to null before LinkUrlFetcher starts and polled until it is non-null; it is public so
	 * the fetcher can write it.
	 */
	public String linkUrl = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Zoom is only switched on while more than one pointer is down
		if ((event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)
				&& (zoomEnabled)) {
			// Two or more pointers turn zoom and its controls on; a single pointer turns them off,
			// so a one-finger drag never zooms.
			if (event.getPointerCount() > 1) {
				getSettings().setSupportZoom(true);
				getSettings().setBuiltInZoomControls(true);
			} else {
				getSettings().setSupportZoom(false);
				getSettings().setBuiltInZoomControls(false);
			}
		}
		return super.onTouchEvent(event);
	}

	public final void setPageListener(PageEventListener pageListener) {
		this.pageListener = pageListener;
	}

	public final void disableOverScroll() {

		Method method;

		try {
			// getMethod throws NoSuchMethodException where the method is absent, and that is
			// ignored; an exception thrown inside the call is rethrown unchecked with its cause.
			method = WebView.class.getMethod("setOverScrollMode", int.class);
			if (method != null) {
				try {
					method.invoke(this, OVER_SCROLL_NEVER);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
				}
			}
		} catch (NoSuchMethodException e) {
		}

	}

	public final void applyPluginState(String state) {

		// PluginState may be missing on the running platform
		try {
			// "2" maps to ON_DEMAND, "1" to ON and "0" to OFF; any other value leaves the setting
			// unchanged, and a null state throws.
			if (state.equals("2")) {
				getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			} else {
				if (state.equals("1")) {
					getSettings().setPluginState(WebSettings.PluginState.ON);
				} else {
					if (state.equals("0")) {
						getSettings()
								.setPluginState(WebSettings.PluginState.OFF);
					}
				}
			}
		} catch (NoClassDefFoundError e) {
		}

	}

	public final void setLoadListener(LoadEventListener listener) {
		loadListener = listener;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {

		super.onCreateContextMenu(menu);

		final WebView myWebView = this;

		HitTestResult result = getHitTestResult();

		final ContextMenuItemListener handler = new ContextMenuItemListener(
				this, result);

		// The header shows the hit-test extra, such as the image or link URL.
		menu.setHeaderTitle(result.getExtra());

		if (result.getType() == HitTestResult.IMAGE_ANCHOR_TYPE) {

			menu.add(0, openImageTabItem, 0,
					myWebView.getContext().getString(R.string.opennewtab))
					.setOnMenuItemClickListener(handler);
			menu.add(0, openImageBgTabItem, 0,
					myWebView.getContext().getString(R.string.opennewtabbg))
					.setOnMenuItemClickListener(handler);
			menu.add(0, viewImageItem, 0,
					myWebView.getContext().getString(R.string.viewimg))
					.setOnMenuItemClickListener(handler);
			// Save options are added only when session persistence is enabled.
			if (TabManager.persistenceEnabled) {
				
				linkUrl = null;
				
				Thread t = new Thread(new LinkUrlFetcher(this));
				t.start();
				
				// Wait until the fetcher thread has set the link URL
				while (linkUrl == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				
				String linkSrc = linkUrl;
				// Case-insensitive extension test: ".../photo.JPG" adds the save-link-image item,
				// ".../photo.gif" does not.
				if ((linkSrc != null) && (linkSrc.toLowerCase().endsWith(".jpg") || linkSrc.toLowerCase().endsWith(".png") || linkSrc.toLowerCase().endsWith(".jpeg"))){
					menu.add(0, saveLinkImageItem, 0, myWebView.getContext().getString(R.string.savelinkimg)).setOnMenuItemClickListener(handler);
				}
				menu.add(0, saveImageItem, 0,
						myWebView.getContext().getString(R.string.saveimg))
						.setOnMenuItemClickListener(handler);
			}
		
		} else {
			// Both plain and image-source anchors get the two open-in-tab items.
			if (result.getType() == HitTestResult.ANCHOR_TYPE
					|| result.getType() == HitTestResult.SRC_ANCHOR_TYPE) {

				menu.add(0, openLinkTabItem, 0,
						myWebView.getContext().getString(R.string.opennewtab))
						.setOnMenuItemClickListener(handler);
				menu.add(0, openLinkBgTabItem, 0,
						myWebView.getContext().getString(R.string.opennewtabbg))
						.setOnMenuItemClickListener(handler);

			} else {
				// Plain images get view and, with persistence, save; any other hit type adds
				// nothing beyond super's items.
				if (result.getType() == HitTestResult.IMAGE_TYPE) {

					menu.add(0, viewImageItem, 0,
							myWebView.getContext().getString(R.string.viewimg))
							.setOnMenuItemClickListener(handler);
					if (TabManager.persistenceEnabled) {
						menu.add(
								0,
								saveImageItem,
								0,
								myWebView.getContext().getString(
										R.string.saveimg))
								.setOnMenuItemClickListener(handler);
					}

				}
			}
		}
	}

	public final void selectText() {

		// Tries selectText, then emulateShiftHeld, then a synthetic left-shift key-down; the toast
		// is shown whichever path ran, and it needs TabManager.instance to be set.
		try {
			Method method = WebView.class.getMethod("selectText");
			method.invoke(this);
		} catch (Exception e) {
			try {
				Method method = WebView.class.getMethod("emulateShiftHeld");
				method.invoke(this);
			} catch (Exception ex) {
				KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
				shiftPressEvent.dispatch(this);
			}
		}

		Toast.makeText(getContext(),
				TabManager.instance.getString(R.string.selecttextdone),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	public void loadUrl(String url) {

		if (url != null) {

			if ((url.indexOf("http") != 0) && (url.indexOf("file:") != 0)
					&& (url.indexOf("javascript:") != 0)
					&& (url.indexOf("data:") != 0)
					&& (url.indexOf("about:") != 0)
					&& (url.indexOf("content:") != 0)
					&& (url.indexOf("rtsp:") != 0)) {

				url = "http://" + url;

			}

			super.loadUrl(url);

		}

	}

}
