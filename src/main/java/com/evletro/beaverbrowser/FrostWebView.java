/*
 * Extends WebView with a long-press menu for links and images, nested vertical scrolling, https
 * prefixing for bare addresses, and a JavaScript bridge that ends fullscreen video. Every touch
 * goes through onTouchEvent, which adjusts the event for nested scrolling and then feeds it to a
 * GestureDetector. A long press asks WebView for the pressed node's href, which comes back as a
 * message to LongPressHandler and opens showLongPressMenu. Menu choices and overscrolls reach host
 * code through the listener interfaces registered by the setOn methods. The bridge object is
 * registered on the first loadUrl call, and setWebChromeClient keeps a FrostWebChromeClient so the
 * bridge can hide its custom view.
 */
package com.evletro.beaverbrowser;

import app.settings.LayoutIds;
import app.settings.StringIds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class FrostWebView extends WebView {
	
	/**
	 * Told false when a touch lands on loaded content and true on an overscroll, so the host can
	 * hold off page swiping until the content reaches an edge.
	 */
	private ChangeViewPagerListener changeViewPagerListener;
	private OpenLinkNewWindowListener openLinkNewWindowListener;
	private SaveImageListener saveImageListener;
	/**
	 * Guards ensureVideoInterface so the bridge object is added only once per view.
	 */
	private boolean videoInterfaceAdded;
	/**
	 * Set only by setWebChromeClient when the client is a FrostWebChromeClient; read by the
	 * bridge's notifyVideoEnd.
	 */
	private FrostWebChromeClient videoChromeClient;
	public ShowActionBarListener showActionBarListener;

	/**
	 * Receives gestures from the detector fed in onTouchEvent; on a long press it sends an empty
	 * message that WebView fills with the pressed node's details.
	 */
	private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // requestFocusNodeHref puts the url, title and src of the pressed anchor or image into
            // the message's data under those keys and sends it to its target, so the menu opens on
            // the handler's thread once that data is known.
            Message msg = longPressHandler.obtainMessage();
            if (msg != null) {
            	msg.setTarget(longPressHandler);
            	requestFocusNodeHref(msg);
            }
        }
    }	

	private GestureDetector gestureDetector;
	private final LongPressHandler longPressHandler;
	
	/**
	 * Static with a weak reference so queued messages do not keep the view alive; a message that
	 * arrives after the view is collected is dropped.
	 */
	private static class LongPressHandler extends Handler {
		
		private final WeakReference<FrostWebView> viewRef;

		public LongPressHandler(FrostWebView view) {
			viewRef = new WeakReference<FrostWebView>(view);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Key filled by requestFocusNodeHref; it holds the anchor href and may be null or
			// empty when no anchor was pressed.
			String url = msg.getData().getString("url");
			FrostWebView view = viewRef.get();
			if (view != null) {
				try {
					view.showLongPressMenu(url);
				}
				catch (NullPointerException e) {
				}
			}
		}
	}
	
	/**
	 * Builds the menu from the latest hit test result: getExtra is the image source for image
	 * types and the link for SRC_ANCHOR_TYPE, while urlString is the anchor href from the message.
	 * It returns without a dialog when both are null. Other hit types add no items, leaving a
	 * dialog with only the title.
	 */
	private void showLongPressMenu(final String urlString)  {
		HitTestResult result = getHitTestResult();		
		if (result.getExtra() == null && urlString == null) {
			return;
		}
		final ArrayList<String> items = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), LayoutIds.longPressMenuItem);
		if (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            items.add(getContext().getString(StringIds.openLinkInBackground));
            items.add(getContext().getString(StringIds.openLinkInForeground));
            items.add(getContext().getString(StringIds.viewImage));
            items.add(getContext().getString(StringIds.copyLink));
			if (MainActivity.authenticated) {
	            items.add(getContext().getString(StringIds.saveImageToVault));
	            // Example: a thumbnail thumb.png inside a link to full.jpg gives extra thumb.png
	            // and urlString full.jpg, so both save items appear; a link to the same image adds
	            // only the first.
	            if (!java.util.Objects.equals(urlString, result.getExtra()) && isImageUrl(urlString)) {
	                items.add(getContext().getString(StringIds.saveLinkedImageToVault));	            
	            }
			}
		} 
		else if (result.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
            items.add(getContext().getString(StringIds.openLinkInBackground));
            items.add(getContext().getString(StringIds.openLinkInForeground));
            items.add(getContext().getString(StringIds.copyLink));
			if (MainActivity.authenticated && isImageUrl(result.getExtra())) {
	            items.add(getContext().getString(StringIds.saveLinkedImageToVault));		
			}
		}
		else if (result.getType() == HitTestResult.IMAGE_TYPE) {
            items.add(getContext().getString(StringIds.viewImage));
	        if (MainActivity.authenticated) {
	            items.add(getContext().getString(StringIds.saveImageToVault));
	        }
		}
		adapter.addAll(items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// need to make a copy for onClick 
        final HitTestResult hitTestResult = result;
        final String url = urlString;
		AppCompatTextView textView = new AppCompatTextView(getContext());
		textView.setMaxLines(3);
		textView.setText(hitTestResult.getExtra());
		textView.setVerticalScrollBarEnabled(true);
		textView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
		// Converts 16dp to pixels, rounding to nearest: at density 2.0, 32 + 0.5 truncates to 32;
		// at 2.75, 44.5 truncates to 44.
		int padding = (int) (getResources().getDisplayMetrics().density * 16F + 0.5F);
		textView.setPadding(padding, padding, padding, 0);
		textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		textView.setMovementMethod(new ScrollingMovementMethod());
		builder.setCustomTitle(textView);
		// The click matches the chosen label text against each localized string, so the labels
		// must differ. For an image inside a link, the open items use the anchor href in url; for
		// a plain link they use the hit test extra.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String selectedItem = items.get(which);
                if (selectedItem.equals(getContext().getString(StringIds.openLinkInBackground)) && openLinkNewWindowListener != null) {
                    if (hitTestResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        openLinkNewWindowListener.onOpenLinkNewWindow(url, false);
                    }
                    else if (hitTestResult.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                    	openLinkNewWindowListener.onOpenLinkNewWindow(hitTestResult.getExtra(), false);
                    }
                }
                else if (selectedItem.equals(getContext().getString(StringIds.openLinkInForeground)) && openLinkNewWindowListener != null) {
                    if (hitTestResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        openLinkNewWindowListener.onOpenLinkNewWindow(url, true);
                    }
                    else if (hitTestResult.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                        openLinkNewWindowListener.onOpenLinkNewWindow(hitTestResult.getExtra(), true);
                    }
                }
                else if (selectedItem.equals(getContext().getString(StringIds.copyLink))) {
                	ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",  hitTestResult.getExtra());
                    clipboard.setPrimaryClip(clip);
                }
                else if (selectedItem.equals(getContext().getString(StringIds.viewImage)) && openLinkNewWindowListener != null) {
                    openLinkNewWindowListener.onOpenLinkNewWindow(hitTestResult.getExtra(), false);
                }
                else if (selectedItem.equals(getContext().getString(StringIds.saveImageToVault))) {
                    // A directly pressed image is saved with the current page URL as its embedding
                    // page; a linked image below is saved with no page.
                    saveImageListener.onSaveImage(hitTestResult.getExtra(), getUrl());
                }
                else if (selectedItem.equals(getContext().getString(StringIds.saveLinkedImageToVault))) {
                    saveImageListener.onSaveImage(url, null);
                }
			}
		});
		builder.show();
	}

	/**
	 * Case-insensitive check of the final suffix only: photo.JPG gives true, while
	 * photo.jpg?size=2 or null give false.
	 */
	public Boolean isImageUrl(String urlString) {
		if (urlString == null) {
			return false;
		}
		return (urlString.toLowerCase().endsWith(".jpg") || (urlString.toLowerCase().endsWith(".png") || (urlString.toLowerCase().endsWith(".jpeg") ||  (urlString.toLowerCase().endsWith(".gif")))));
	}

    // state for nested scrolling in onTouchEvent
    private int lastTouchY;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total shift applied during one gesture, reset on each ACTION_DOWN and added to every event's
     * y before WebView sees it.
     */
    private int nestedOffsetY;

	@SuppressWarnings("deprecation")
	public FrostWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Lets onTouchEvent offer vertical drags to a scrolling parent before and after WebView
		// handles them.
		setNestedScrollingEnabled(true);
		longPressHandler = new LongPressHandler(this);
		gestureDetector = new GestureDetector(context, new LongPressListener());
		videoInterfaceAdded = false;
	}

	public FrostWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
        longPressHandler = new LongPressHandler(this);
        gestureDetector = new GestureDetector(context, new LongPressListener());
		videoInterfaceAdded = false;
	}
	
	@Override
	public void loadUrl(String url) {
		if (url == null) {
			return;
		}
		String prependHttps = (url.indexOf("http") != 0 && url.indexOf("file:") != 0 && url.indexOf("javascript:") != 0 && url.indexOf("data:") != 0 && url.indexOf("rtsp:") != 0 && url.indexOf("about:") != 0 && url.indexOf("content:") != 0 && url.indexOf("intent:") != 0) ? "https://" + url : url;
		ensureVideoInterface();
		super.loadUrl(prependHttps);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		// Unlike the one-argument form, this passes url through without the null check or https
		// prefixing.
		ensureVideoInterface();
		super.loadUrl(url, additionalHttpHeaders);
	}

	private void ensureVideoInterface() {
		if (! videoInterfaceAdded) {
			// Page script reaches the bridge as the global _VideoEnabledWebView.
			addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
			videoInterfaceAdded = true;
		}
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection != null && outAttrs != null) {
			// Asks the keyboard not to learn from or store what is typed into pages; left alone
			// when no connection is made.
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
		}
		return connection;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // only when tabswipe is true
		if (MainApplication.browserPrefs.getBoolean("tabswipePref", true)) {
			if (changeViewPagerListener != null) {
				changeViewPagerListener.onChangeViewPager(true);
			}
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		boolean intercepted = false;
		// Works on a copy so the offsets below do not alter the caller's event; the copy is
		// recycled before returning.
		MotionEvent ev = MotionEvent.obtain(event);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		// y is read before the offset is applied, so lastTouchY tracks the raw finger position in
		// the view.
		final int y = (int) ev.getY();
		ev.offsetLocation(0, nestedOffsetY);		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Blocks page swiping as soon as a touch lands on loaded content; onOverScrolled
			// allows it again.
			if (getContentHeight() > 0) {
				if (changeViewPagerListener != null) {
					changeViewPagerListener.onChangeViewPager(false);
				}
			}
            intercepted = super.onTouchEvent(ev);
			lastTouchY = y;
			startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up. Example: lastTouchY 500 and y 480 give deltaY 20;
			// if the parent consumes 12 first, lastTouchY becomes 468, the event moves up by 12
			// and nestedOffsetY grows by 12.
			int deltaY = lastTouchY - y;
			if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
				deltaY -= scrollOffset[1];
				lastTouchY = y - scrollConsumed[1];
				ev.offsetLocation(0, -scrollConsumed[1]);
				nestedOffsetY += scrollConsumed[1];
			}
            intercepted = super.onTouchEvent(ev);
			// The last argument receives the view's shift in its window, so after this call
			// scrollConsumed[1] holds that shift, which is then applied to the event,
			// nestedOffsetY and lastTouchY.
			if (dispatchNestedScroll(0, scrollConsumed[1], 0, deltaY, scrollConsumed)) {
				ev.offsetLocation(0, scrollConsumed[1]);
				nestedOffsetY += scrollConsumed[1];
				lastTouchY -= scrollConsumed[1];
			}
			break;
		default:
            // Every action other than down and move, including up, cancel and extra pointers, ends
            // the nested scroll.
            intercepted = super.onTouchEvent(ev);
			stopNestedScroll();
			break;
		}		
		// The detector gets the same adjusted event that WebView received.
		gestureDetector.onTouchEvent(ev);
		ev.recycle();
		return intercepted;
	}
	

	/**
	 * Inner class so its method can reach this view's videoChromeClient; only methods marked with
	 * the annotation are callable from page script.
	 */
	public class JavascriptInterface {

        @android.webkit.JavascriptInterface
		public void notifyVideoEnd() {
			
	        // This code is not executed in the UI thread, so we must force that to happen:
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (videoChromeClient != null) {
						videoChromeClient.onHideCustomView();
					}
				}

			});
		}
	}
	
	public void setOnChangeViewPagerEnabled(ChangeViewPagerListener listener) {
		changeViewPagerListener = listener;
	}
	
	public void setOnOpenLinkNewWindow(OpenLinkNewWindowListener listener) {
		openLinkNewWindowListener = listener;
	}

	public void setOnSaveImage(SaveImageListener listener) {
		saveImageListener = listener;
	}

	public void setOnShowActionBar(ShowActionBarListener listener) {
		showActionBarListener = listener;
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// JavaScript is switched on whenever a client is set. A client of another type leaves any
		// earlier FrostWebChromeClient in place for the bridge.
		getSettings().setJavaScriptEnabled(true);
		if (client instanceof FrostWebChromeClient) {
			videoChromeClient = (FrostWebChromeClient) client;
		}
		super.setWebChromeClient(client);
	}
	
    public interface OpenLinkNewWindowListener 
    {
        /**
         * focus is true for the foreground item and false for the background and view image items.
         */
        public void onOpenLinkNewWindow(String url, Boolean focus);
    }
    
    public interface ChangeViewPagerListener 
    {
        public void onChangeViewPager(Boolean enabled);
    }

    public interface ShowActionBarListener
    {
        public void onShowActionBar(Boolean show);
    }

    public interface SaveImageListener
    {
        /**
         * embedPageUrl is the current page for a pressed image and null for an image reached
         * through a link.
         */
        public void onSaveImage(String url, String embedPageUrl);
    }  
    
}
