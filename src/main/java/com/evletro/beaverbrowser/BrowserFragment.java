/*
 * Runs one browser tab: the fragment owns a FrostWebView, configures it from the app's
 * preferences, and relays the view's requests to MainActivity. Those requests are opening links as
 * tabs through tabAdapter, expanding the app bar and toggling pager swiping. It also answers page
 * file choosers, saves images through a DownloadTask tracked by a notification, and drives the
 * find-in-page bar. Instances come from newInstance, whose arguments onCreate reads back. The
 * WebView is built and wired in onCreateView, and onDestroy tears it down. The public navigation
 * methods act only while the fragment is added.
 */
package com.evletro.beaverbrowser;

import app.settings.ArrayIds;
import app.settings.DownloadHandler;
import app.settings.DrawableIds;
import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import app.database.DownloadTask;
import app.database.StartUrlHelper;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class BrowserFragment extends Fragment {

    /**
     * hashCode of the tab that opened this one, or null; TabPagerAdapter uses it to place later
     * child tabs and rewrites it when that parent tab closes.
     */
    public Integer parentTabId;
    public FrostWebView webView;
    public FrostWebChromeClient chromeClient;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set TRUE only by loadUrl and reset to FALSE by every other navigation method here; volatile
     * so a write on one thread is seen by readers on another.
     */
    public volatile Boolean loading;
    /**
     * Both read from the arguments in onCreate; url is loaded once in onCreateView, and a non-null
     * userAgent overrides the mobileDesktopPref preference and is copied into child tabs opened
     * from this one.
     */
    public String url;
    public String userAgent;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    {
        this.loading = FALSE;

        // Registered in the instance initializer, so registration happens during construction,
        // before the fragment reaches the created state, as AndroidX requires of
        // registerForActivityResult.
        this.fileChooserLauncher = registerForActivityResult(
                new StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleResult(result);
                    }

                    // Delivers the chooser result to the pending filePathCallback exactly once,
                    // then clears it so a late second result cannot answer the same request. A
                    // cancelled or empty result still delivers null so the page's chooser
                    // completes. Clip data (several files) takes precedence over a single data string.
                    public void handleResult(ActivityResult result) {
                        Uri[] uris = null;
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            // With no pending callback a successful result has nobody to answer
                            // and is dropped; for other result codes the null check further down
                            // does the same job.
                            if (filePathCallback == null) return;
                            if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
                                // No data received.
                            } else {
                                String dataString = intent.getDataString();
                                ClipData clipData = intent.getClipData();
                                // The single data string is used only when there is no clip data;
                                // when both are present the clip items are used instead.
                                if (dataString != null && clipData == null) {
                                    uris = new Uri[]{Uri.parse(dataString)};
                                } else if (clipData != null) {
                                    // Each clip item's URI fills one slot, so picking three files
                                    // gives a three-element array in clip order.
                                    final int numSelectedFiles = clipData.getItemCount();
                                    uris = new Uri[numSelectedFiles];
                                    for (int i = 0; i < numSelectedFiles; i++) {
                                        uris[i] = clipData.getItemAt(i).getUri();
                                    }
                                }
                            }
                        }
                        // Also reached for cancelled results, with uris still null, so the page
                        // learns the chooser has ended.
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(uris);
                        }
                        filePathCallback = null;
                    }
                });
    }

    /**
     * Passing this fragment as parent makes the new tab sit after this tab's existing children and
     * inherit its userAgent; focus is inverted into openInBackground, so focus TRUE brings the tab
     * to the front.
     */
    private FrostWebView.OpenLinkNewWindowListener openLinkListener = new FrostWebView.OpenLinkNewWindowListener() {
        @Override
        public void onOpenLinkNewWindow(String url, Boolean focus) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).tabAdapter.addNewTab(url, !focus, BrowserFragment.this, null);
            }
        }
    };

    private FrostWebView.ShowActionBarListener actionBarListener = new FrostWebView.ShowActionBarListener() {
        @Override
        public void onShowActionBar(Boolean show) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setAppBarExpanded(show);
            }
        }
    };

    private FrostWebView.ChangeViewPagerListener pagingListener = new FrostWebView.ChangeViewPagerListener() {
        @Override
        public void onChangeViewPager(Boolean enable) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).viewPager.setPagingEnabled(enable);
            }
        }
    };

    private FrostWebView.SaveImageListener saveImageListener = new FrostWebView.SaveImageListener() {
        @Override
        public void onSaveImage(String url, String suggestedFilename) {
            // When the folder named by downfolderPref (default "1") does not exist in the
            // database, or the fragment is detached, the error dialog is shown and nothing is
            // started.
            if (!MainApplication.database.folderExists(MainApplication.galleryPrefs.
                    getString("downfolderPref", "1")) || getActivity() == null) {
                showErrorDialog();
                return;
            }
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    getActivity(), "vault_download");
            int icon = android.R.drawable.stat_sys_download;
            // setProgress(1, 0, true) shows an indeterminate bar, and auto-cancel is off so a tap
            // does not clear the notification; FLAG_IMMUTABLE satisfies the Android 12 rule that
            // every PendingIntent declare its mutability.
            notificationBuilder
                    .setContentTitle(getString(StringIds.savingImage))
                    .setSmallIcon(icon)
                    .setAutoCancel(false)
                    .setContentIntent(
                            PendingIntent.getActivity(getActivity(), 0, new Intent(),
                                    PendingIntent.FLAG_IMMUTABLE))
                    .setGroup("vault_download")
                    .setProgress(1, 0, true)
                    .setChannelId("vault_download");
            // Uptime in milliseconds, cast to int, gives an id that differs between saves started
            // at different times; the cast keeps only the low 32 bits.
            int notificationId = (int) SystemClock.uptimeMillis();
            notificationManager.notify(notificationId,
                    notificationBuilder.build());
            // The task receives the manager, builder and id used above and runs on the shared
            // thread pool with url and suggestedFilename as its parameters.
            DownloadTask downloadTask = new DownloadTask(
                    notificationManager, notificationBuilder, notificationId,
                    requireContext());
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, suggestedFilename);
        }
    };

    /**
     * The arguments are read back in onCreate. A null userAgent makes configureWebSettings fall back to
     * the mobileDesktopPref preference.
     */
    public static BrowserFragment newInstance(String url, String userAgent) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("userAgent", userAgent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Clears the download, image, link, action bar, paging and find listeners set in
        // onCreateView and unregisters the context menu before the WebView is stopped, emptied and
        // destroyed; after destroy the WebView must not be used.
        this.webView.setDownloadListener(null);
        this.webView.setOnSaveImage(null);
        this.webView.setOnOpenLinkNewWindow(null);
        this.webView.setOnShowActionBar(null);
        this.webView.setOnChangeViewPagerEnabled(null);
        this.webView.setFindListener(null);
        this.unregisterForContextMenu(this.webView);
        this.openLinkListener = null;
        this.webView.stopLoading();
        this.webView.removeAllViews();
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the find bar for query, wires its buttons and starts the search; without a view the
     * search still runs but no bar appears.
     */
    public void findInPage(String query) {
        if (webView == null) {
            return;
        }
        if (getView() != null) {
            // With the bottom bar enabled the find bar gets a different background drawable;
            // otherwise the layout's own background stays.
            if (MainApplication.bottomBarEnabled) {
                getView().findViewById(ViewIds.findBar).setBackgroundResource(DrawableIds.findBarBackground);
            }

            getView().findViewById(ViewIds.findBar).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(ViewIds.findQuery)).setText("'" + query + '\'');

            // Tapping the quoted query reopens the find dialog so a new term can be entered.
            getView().findViewById(ViewIds.findQuery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFindDialog();
                }
            });
            ((TextView) getView().findViewById(ViewIds.findCount)).setText("0 / 0");
            getView().findViewById(ViewIds.findClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close clears highlighted matches and hides the bar, each step checking its
                    // own reference first.
                    if (webView != null) {
                        webView.clearMatches();
                    }
                    if (getView() != null) {
                        getView().findViewById(ViewIds.findBar).setVisibility(View.GONE);
                    }
                }
            });
            getView().findViewById(ViewIds.findNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView != null) {
                        // TRUE steps to the next match, FALSE (below) to the previous one.
                        webView.findNext(TRUE);
                    }
                }
            });
            getView().findViewById(ViewIds.findPrevious).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView != null) {
                        webView.findNext(FALSE);
                    }
                }
            });
        }

        // Asynchronous: counts arrive through the FindListener set in onCreateView, not as a
        // return value.
        webView.findAllAsync(query);
    }

    public void goBack() {
        if (isAdded()) {
            this.loading = FALSE;
            this.webView.goBack();
        }
    }

    public void goForward() {
        if (isAdded()) {
            this.loading = FALSE;
            this.webView.goForward();
        }
    }

    public void loadHomepage() {
        if (isAdded()) {
            this.loading = FALSE;
            if (getActivity() != null) {
                SharedPreferences prefs = getActivity().getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE);
                // Reads homepagePref from the BrowserPreferences file, falling back to the
                // defaultHomepage string, and loads it after passing it through
                // StartUrlHelper.nonBlankUrl.
                String homepage = prefs.getString("homepagePref", getString(StringIds.defaultHomepage));
                String nonBlankUrl = StartUrlHelper.nonBlankUrl(homepage);
                this.webView.loadUrl(nonBlankUrl);
            }
        }
    }

    public void setDesktopUserAgent() {
        if (isAdded()) {
            this.loading = FALSE;
            // Takes the second entry of the userAgents array and keeps it in userAgent, so later
            // configureWebSettings calls and child tabs reuse it; the reload applies it to the
            // current page.
            this.userAgent = getResources().getStringArray(ArrayIds.userAgents)[1];
            this.webView.getSettings().setUserAgentString(userAgent);
            this.webView.reload();
        }
    }

    public void resetUserAgent() {
        if (isAdded()) {
            this.loading = FALSE;
            // An empty string is non-null, so configureWebSettings keeps it instead of falling
            // back to mobileDesktopPref, and child tabs inherit it too.
            this.userAgent = "";
            this.webView.getSettings().setUserAgentString(userAgent);
            this.webView.reload();
        }
    }

    /**
     * Unlike the other navigation methods this does not check isAdded and marks a load as in
     * progress instead of clearing the flag.
     */
    public void loadUrl(String url) {
        this.loading = TRUE;
        this.webView.loadUrl(url);
    }

    public void reloadPage() {
        if (isAdded()) {
            this.loading = FALSE;
            this.webView.reload();
        }
    }

    public synchronized void configureWebSettings() {
        // Changes nothing until the WebView, browserPrefs and the activity all exist, which is why
        // onCreateView assigns webView before calling this; synchronized so two calls cannot
        // interleave writes to the same settings.
        if (this.webView == null || MainApplication.browserPrefs == null || getActivity() == null) {
            return;
        }

        WebSettings websettings = this.webView.getSettings();
        websettings.setJavaScriptEnabled(TRUE);
        websettings.setJavaScriptCanOpenWindowsAutomatically(TRUE);
        websettings.setSupportMultipleWindows(MainApplication.browserPrefs.getBoolean("multipleWindowPref", TRUE));

        // A userAgent from the arguments or from setDesktopUserAgent or resetUserAgent wins; only
        // null falls back to the preference.
        if (userAgent == null) {
            websettings.setUserAgentString(MainApplication.browserPrefs.getString("mobileDesktopPref", ""));
        } else {
            websettings.setUserAgentString(userAgent);
        }

        websettings.setBuiltInZoomControls(TRUE);
        websettings.setSupportZoom(TRUE);
        websettings.setLoadWithOverviewMode(MainApplication.browserPrefs.getBoolean("overviewModePref", TRUE));
        websettings.setUseWideViewPort(MainApplication.browserPrefs.getBoolean("wideViewportPref", TRUE));
        websettings.setDisplayZoomControls(FALSE);
        websettings.setSaveFormData(MainApplication.browserPrefs.getBoolean("saveformdataPref", FALSE));
        websettings.setNeedInitialFocus(FALSE);

        // With textReflowPref on, NARROW_COLUMNS is set first; if setting TEXT_AUTOSIZING throws,
        // the catch leaves NARROW_COLUMNS in place.
        if (MainApplication.browserPrefs.getBoolean("textReflowPref", FALSE)) {
            websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            try {
                websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } catch (Exception ignored) {
            }
        } else {
            websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        websettings.setGeolocationEnabled(FALSE);
        websettings.setDatabaseEnabled(TRUE);
        websettings.setDomStorageEnabled(TRUE);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setDefaultTextEncodingName("utf-8");
        websettings.setAllowFileAccess(TRUE);
        websettings.setAllowContentAccess(TRUE);
        websettings.setMediaPlaybackRequiresUserGesture(TRUE);
        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Masking uiMode keeps only the night bits; in day mode no darkening setting is touched
        // here.
        int nightMask = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        if (nightMask == Configuration.UI_MODE_NIGHT_YES) {
            // Algorithmic darkening is preferred when supported but applied only from Android Q,
            // so an older release with that feature gets nothing; without it, force dark is
            // enabled and told to prefer the page's own dark theme, each only where supported.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(websettings, true);
                }
            } else {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(websettings, WebSettingsCompat.FORCE_DARK_ON);
                }
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                    WebSettingsCompat.setForceDarkStrategy(websettings,
                            WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING);
                }
            }
        }
    }

    public void showFindDialog() {
        View dialogView = LayoutInflater
                .from(requireContext())
                .inflate(LayoutIds.findDialog, null);
        AlertDialog findDialog = (new AlertDialog.Builder(requireContext()))
                .setTitle(getString(StringIds.findInPage))
                .setView(dialogView)
                .setPositiveButton(getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                EditText editText = alertDialog.findViewById(ViewIds.findInput);
                                String query = editText.getText().toString();
                                // An empty term closes the dialog without searching.
                                if (query == null || query.isEmpty()) {
                                    return;
                                }

                                findInPage(query);
                            }
                        }).setNegativeButton(getString(StringIds.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        findDialog.show();
        // The soft keyboard is forced open only if the input field accepted focus.
        if (findDialog.findViewById(ViewIds.findInput).requestFocus()) {
            findDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public void showErrorDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(StringIds.saveErrorTitle))
                .setMessage(getString(StringIds.saveErrorMessage))
                .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public void stopPageLoad() {
        if (isAdded()) {
            this.loading = FALSE;
            this.webView.stopLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment came from newInstance, which writes these two keys.
        Bundle args = getArguments();
        this.url = args.getString("url");
        this.userAgent = args.getString("userAgent");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is FALSE because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutIds.browserFragment, container, FALSE);
        webView = view.findViewById(ViewIds.webView);
        // Listeners, settings and clients are all in place before the URL is loaded at the end, so
        // the first page load already sees them.
        webView.setOnOpenLinkNewWindow(openLinkListener);
        webView.setOnSaveImage(saveImageListener);
        webView.setOnShowActionBar(actionBarListener);
        webView.setOnChangeViewPagerEnabled(pagingListener);
        configureWebSettings();
        chromeClient = new FrostWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        // certErrorPref (default TRUE) is read once here; later changes do not reach this tab's
        // client until its view is rebuilt.
        FrostWebViewClient client = new FrostWebViewClient(this,
                MainApplication.browserPrefs.getBoolean("certErrorPref", TRUE));
        webView.setWebViewClient(client);
        DownloadHandler downloadHandler = new DownloadHandler(webView, (MainActivity) getActivity());
        webView.setDownloadListener(downloadHandler);
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // activeMatchOrdinal is zero-based, so the first of five matches shows "1 / 5";
                // with no matches the bar keeps "0 / 0".
                if (getView() != null && numberOfMatches > 0) {
                    ((TextView) getView().findViewById(ViewIds.findCount)).
                            setText(activeMatchOrdinal + 1 + " / " + numberOfMatches);
                }
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        webView.setHapticFeedbackEnabled(TRUE);
        webView.setDrawingCacheEnabled(TRUE);
        webView.setWillNotCacheDrawing(FALSE);
        webView.setScrollbarFadingEnabled(TRUE);
        webView.setSaveEnabled(TRUE);

        CookieManager cookieManager = CookieManager.getInstance();

        // Third-party cookies are set per WebView and stay off unless thirdpartycookiesPref is
        // set.
        cookieManager.setAcceptThirdPartyCookies(
                webView, MainApplication.browserPrefs.getBoolean("thirdpartycookiesPref", FALSE));

        // Long-presses on the page raise the context menu; onDestroy unregisters it.
        registerForContextMenu(webView);

        // With a null url the page stays blank until a navigation method is called.
        if (url != null) {
            webView.loadUrl(url);
        }

        return view;
    }
}
