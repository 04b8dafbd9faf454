/*
 * One browser tab as an activity, built in code rather than from XML: a hidden horizontal progress
 * bar at the top with a QWebView laid out below it. The "tabId" extra identifies the tab to
 * TabManager, and an optional "startURL" extra is loaded at once. Web settings come from the
 * "BrowserPreferences" file through applyWebSettings, which is public and can be run again on a
 * live tab. The back key first calls TabManager.slidingMenu.f() when slidingMenu.g() is true, then
 * goes back in history. With no history, one press shows a warning and a second press within 1600
 * ms closes the tab. The lifecycle methods pause, blank and finally unhook and destroy the web
 * view.
 */
package com.evletro.beaverlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BrowserTab extends Activity {

	public QWebView webView; 
	SharedPreferences preferences;
	public ProgressDialog progressDialog;
	public String tabId; // tab id, passed in the intent extras
	/**
	 * Set true only by loadUrl; reload, stopLoading, goForward and goHome reset it to false.
	 */
	Boolean loading = false;
	private Toast toast;

	String searchText;
	ProgressBar progressBar;
	private TabWebViewClient webViewClient;
	private TabChromeClient chromeClient;
	/**
	 * Time of the last warning press; starting at 0 makes the first back press always count as a
	 * first press.
	 */
	private long lastBackPressTime = 0;


	/**
	 * Created with the activity, given to the web view in onCreate, and detached and nulled in
	 * onDestroy.
	 */
	private PageEventListener stateListener = new TabPageEventListener(this);
	private LoadEventListener loadListener = new TabLoadEventListener(this); 

	public static TabManager getTabManager() {
		return TabManager.instance;
	}

	public final BrowserTab getBrowserTab() {
		return this;
	}

	@Override
	public void onCreate(Bundle bundle) {

		Intent tabIntent = getIntent();
		Bundle extras = tabIntent.getExtras();
		// The extras bundle must be present; it is read before super.onCreate and again for
		// "startURL".
		tabId = extras.getString("tabId");

		super.onCreate(bundle);
		preferences = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);

		int progressbarheight = getResources().getDimensionPixelSize(R.dimen.progressbar_height);

		RelativeLayout windowRoot = new RelativeLayout(this);
		windowRoot.setGravity(Gravity.FILL);
		windowRoot.setId(934759);
		windowRoot.setBackgroundColor(Color.parseColor("#000000"));

		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressbarheight);

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMinimumHeight(progressbarheight);
		progressBar.setMinimumWidth(progressbarheight);
		// The views need ids because the web view's layout rule below refers to the progress bar
		// by its id.
		progressBar.setId(0x2A6);
		progressBar.setMax(100);
		progressBar.setBackgroundColor(Color.parseColor("#696969"));
		progressBar.setVisibility(View.GONE);

		Drawable d = getResources().getDrawable(R.drawable.beaver_progress);
		progressBar.setProgressDrawable(d);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		windowRoot.addView(progressBar, progressBarLayoutParams); 

		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The web view is created with TabManager.instance as its context, not with this activity.
		webView = new QWebView(TabManager.instance);
		webView.setId(0x2A7);
		webView.disableOverScroll();

		// Places the web view under the progress bar and lets it fill the rest of the window.
		webViewLayout.addRule(RelativeLayout.BELOW, progressBar.getId());
		windowRoot.addView(webView, webViewLayout);

		setContentView(windowRoot); 

		webView.setPageListener(stateListener);
		webView.setLoadListener(loadListener);
		// Settings are applied after the listeners are set and before the chrome and view clients
		// are attached.
		applyWebSettings();

		chromeClient = new TabChromeClient(this, (byte) 0);
		webView.setWebChromeClient(chromeClient);

		webViewClient = new TabWebViewClient(this, (byte) 0);
		webView.setWebViewClient(webViewClient); 

		//Set DownloadListener
		webView.setDownloadListener(new TabDownloadListener(this));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		registerForContextMenu(webView);

		// A missing "startURL", or the value "beaver:popup", leaves the web view empty.
		if (extras.getString("startURL") != null && !extras.getString("startURL").equals("beaver:popup")) {
			webView.loadUrl(extras.getString("startURL"));
		}
	}

	@SuppressLint("NewApi")
	public final void applyWebSettings() {
		// Defaults when a key is missing: JavaScript on, plugin state "1", an empty user-agent
		// string, and saved passwords and form data off.
		webView.getSettings().setJavaScriptEnabled(preferences.getBoolean("javascriptPref", true));
		webView.applyPluginState(preferences.getString("pluginPref", "1"));
		webView.getSettings().setUserAgentString(preferences.getString("userAgentPref", ""));
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSavePassword(preferences.getBoolean("savepasswordPref", false));
		webView.getSettings().setSaveFormData(preferences.getBoolean("saveformdataPref", false));

		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setDomStorageEnabled(true);

		// From Honeycomb on, zoomPref true hides the on-screen zoom controls and sets zoomEnabled
		// to false. On older versions zoomEnabled simply copies zoomPref, so true there gives
		// zoomEnabled = true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setDisplayZoomControls(!preferences.getBoolean("zoomPref", true));
			webView.zoomEnabled = false;
		}
		else
		{
			webView.zoomEnabled = preferences.getBoolean("zoomPref", true);
		}
	}

	/**
	 * Looks up a public method with no arguments by name on QWebView and calls it. If the web view
	 * is null, or the method is absent or fails, nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = QWebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	public final void showFolderNotFoundDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.warning))
		.setMessage(getString(R.string.errfoldernotfound))
		.setPositiveButton(R.string.ok, new FolderNotFoundDialogListener(this))
		.create()
		.show();
	}

	public final boolean isProgressBarVisible() {
		return progressBar.getVisibility() == View.VISIBLE;
	}

	public final void reload() {
		this.loading = false;
		webView.reload();
	}

	public final void stopLoading() {
		this.loading = false;
		webView.stopLoading();
	}

	public final void goForward() {
		this.loading = false;
		webView.goForward();
	} 

	public final void goHome() {
		this.loading = false;
		SharedPreferences settings = getSharedPreferences("BrowserPreferences", MODE_PRIVATE);
		// The homepage falls back to the homepage string resource when "homepagePref" is not set.
		webView.loadUrl(settings.getString("homepagePref", getString(R.string.homepage)));
	} 

	public final void loadUrl(String url) {
		this.loading = true;
		webView.loadUrl(url); 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as consumed; other keys go to the superclass.
		boolean eventConsumed = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (TabManager.slidingMenu.g()) {
				TabManager.slidingMenu.f();
			} else if (System.currentTimeMillis() - lastBackPressTime > 1600) { 
				if (webView.canGoBack()) webView.goBack();
				else {
					// double back to close the tab
					lastBackPressTime = System.currentTimeMillis();
					if (toast != null)
						toast.cancel();
					// The toast text depends on how many tabs are open: more than one gives the
					// close-tab message, otherwise the exit-app message.
					if (TabManager.tabHost.getTabWidget().getTabCount() > 1) {
						toast = Toast.makeText(this, getString(R.string.closetabs), Toast.LENGTH_SHORT);
						toast.show();
					} else {
						toast = Toast.makeText(this, getString(R.string.exitapp), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} else {
				// second back press within the interval closes the tab
				webView.stopLoading();
				if (toast != null)
					toast.cancel();

				// The tab is closed through the tab manager using the id this activity received.
				TabManager.instance.closeTab(tabId);
			}
		} else
			eventConsumed = super.onKeyDown(keyCode, event);
		return eventConsumed;
	}


	@Override
	public boolean onSearchRequested() {
		float dp = 46f;
		// Converts 46 dp to pixels for the current screen: at density 2.0 that is 92 px, scrolled
		// before the search UI opens.
		float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		int pixels = (int) fpixels;
		webView.scrollBy(0, pixels);
		// Records this tab as the one the search result should go to, then opens search prefilled
		// with searchText and with the text selected.
		TabManager.pendingTabTag = tabId; 
		startSearch(searchText, true, null, false);
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The web view is hidden and paused whenever the activity pauses. On a final pause it also
		// loads a blank page, and the content view is replaced so the web view leaves the window.
		webView.setVisibility(View.GONE);
		invokeWebViewMethod("onPause");
		if(isFinishing())
		{
			webView.loadUrl("about:blank");

			setContentView(new FrameLayout(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: the web view is shown again and its "onResume" is called reflectively.
		webView.setVisibility(View.VISIBLE);
		invokeWebViewMethod("onResume");
	}

	@Override
	public void onStop() {
		if (toast != null)
			toast.cancel();
		super.onStop();
	}


	@Override
	protected void onDestroy() {

		// Listeners are detached and the chrome client is passed to TabChromeClient.access$300
		// before loading stops. destroy() comes last because the web view is unusable afterwards.
		webView.setDownloadListener(null);
		webView.setLoadListener(null);
		webView.setPageListener(null);
		stateListener = null;
		loadListener = null;
		TabChromeClient.access$300(chromeClient);
		webView.stopLoading();
		webView.removeAllViews();
		webView.destroy();
		super.onDestroy(); 
	}
}
