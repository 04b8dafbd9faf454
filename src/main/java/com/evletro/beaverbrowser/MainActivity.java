/*
 * Runs the browser's main screen: a pager of BrowserFragment tabs backed by TabPagerAdapter, a
 * toolbar whose custom view switches between a tab strip title and an address bar, and a side
 * drawer whose buttons act on the current tab. onCreate creates the adapter, then calls
 * setupToolbarAndPager and setupDrawer, which need it, and opens a start page unless saved state
 * exists, in which case onRestoreInstanceState rebuilds the tabs. The static authenticated flag is
 * set by onUnlocked, the last step of saving or restoring the tab session. It controls the vault
 * drawer entries and ends AuthWaitTask's blocking spinner. Lifecycle callbacks report to
 * AdSdkInitializer and keep AppExitHelper.mainScreenVisible up to date for onStop.
 */
package com.evletro.beaverbrowser;

import app.ads.AdHelper;
import app.ads.AdSdkInitializer;
import app.database.AppExitHelper;
import app.database.AppRater;
import app.database.ExternalIntentHandler;
import app.database.PlayStoreLinks;
import app.database.StartUrlHelper;
import app.database.VersionChecker;
import app.model.BookmarkRecord;
import app.settings.ArrayIds;
import app.settings.DrawableIds;
import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evletro.beaverbrowser.helper.KillNotificationsService;
import com.evletro.beaverbrowser.ui.AddressBarView;
import com.evletro.beaverbrowser.ui.FrostViewPager;
import com.evletro.beaverbrowser.ui.PagerSlidingTabStrip;
import com.evletro.beaverbrowser.wizardpager.PasswordWizardActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy. The service connection in
     * createNotificationChannels uses it as the context for its pending intent and notification
     * builder, so it is null while no activity instance is alive.
     */
    public static MainActivity mainInstance = null;
    /**
     * Process-wide unlock state. onUnlocked sets it true, and the notification extra checked in
     * onCreate and onNewIntent sets it false before the app is killed. AuthWaitTask polls it from
     * a background thread, and the drawer listener and onRestart read it to show vault entries and
     * resume suggestions.
     */
    public static boolean authenticated = false;

    /**
     * Time in milliseconds of the last back press that neither navigated nor closed a tab.
     * onKeyDown compares the current time against it with a 1600 ms window. Zero makes any next
     * press count as a first press.
     */
    private long lastBackPressTime = 0;

    /**
     * Decides whether a URL can be opened by another app. The drawer shows openInAppButton only
     * when canHandleExternally accepts the current URL, and onOpenInAppButton passes the URL to
     * launchExternal.
     */
    private ExternalIntentHandler externalLinkHandler = new ExternalIntentHandler(this);

    /**
     * The most recent "press back again" snackbar from onKeyDown. It is kept so that a later press
     * can dismiss it before showing a new one or closing the tab.
     */
    private Snackbar exitSnackbar;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance from the drawer
     * layout.
     */
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Maintained by drawerListener. The drawer entries are refreshed only on a slide that opens
     * further while this is true, so each opening refreshes them once.
     */
    public boolean drawerClosed = true;
    private View titleView;
    public PagerSlidingTabStrip tabStrip;
    private AddressBarView addressBar;
    private Toolbar toolbar;
    public FrostViewPager viewPager;

    /**
     * Owns the list of BrowserFragment tabs. It stays null until onCreate creates it after
     * super.onCreate, and onAttachFragment relies on that null to tell fragments re-created by the
     * manager from new tabs.
     */
    public TabPagerAdapter tabAdapter;

    /**
     * Holds fragments attached before tabAdapter existed. onRestoreInstanceState removes each of
     * them and then empties the list.
     */
    private List<Fragment> restoredFragments = new ArrayList<>();

    /**
     * Created in onCreate only once the tutorial has been dismissed, so it may be null. onDestroy
     * releases it when present.
     */
    private AdSdkInitializer adSdkInitializer;

    /**
     * Registers two channels with lights, vibration and sound turned off and public lock screen
     * visibility, then binds KillNotificationsService. When the connection is made, the service is
     * also started and the binding dropped, and a "vault unlocked" notification is posted. Tapping
     * that notification relaunches MainActivity with a boolean extra, and onCreate and onNewIntent
     * answer that extra by clearing authenticated and killing the app.
     */
    private void createNotificationChannels() {
        NotificationChannel notificationChannelUnlocked = new NotificationChannel("vault_unlocked", "Vault Unlocked", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannelUnlocked.enableLights(false);
        notificationChannelUnlocked.enableVibration(false);
        notificationChannelUnlocked.setSound(null, null);
        notificationChannelUnlocked.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationChannel notificationChannelDownload = new NotificationChannel("vault_download", "Vault Downloads", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannelDownload.enableLights(false);
        notificationChannelDownload.enableVibration(false);
        notificationChannelDownload.setSound(null, null);
        notificationChannelDownload.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m.createNotificationChannel(notificationChannelUnlocked);
        m.createNotificationChannel(notificationChannelDownload);
        ServiceConnection mConnection = new ServiceConnection() {
            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder service) {
                KillNotificationsService mService = ((KillNotificationsService.LocalBinder) service).service;
                // Starting the bound service as a started service as well keeps it running after
                // this connection ends, so the connection is released at once.
                Intent serviceIntent = new Intent(MainActivity.this, KillNotificationsService.class);
                mService.startService(serviceIntent);
                unbindService(this);
                // The extra set here is the same key that onCreate and onNewIntent test, so
                // tapping the notification ends the unlocked session instead of simply bringing
                // the screen forward.
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                resultIntent.putExtra("b4453f286ece46e4b7da6d1a46f26b57", true);
                // The service's notification id serves both as the pending intent's request code
                // and, below, as the id of the posted notification. An explicit mutability flag is
                // required for pending intents from Android 12 on.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(mainInstance, KillNotificationsService.notificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);

                TypedValue typedValue = new TypedValue();
                TypedArray a = obtainStyledAttributes(typedValue.data, new int[] { androidx.appcompat.R.attr.colorAccent });
                // The theme's accent colour tints the notification. getColor returns 0 when the
                // attribute cannot be resolved.
                int color = a.getColor(0, 0);
                a.recycle();

                // Auto-cancel together with setOngoing(false) lets the user swipe the notification
                // away, and it disappears once tapped. The channel id is passed both to the
                // constructor and to setChannelId.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mainInstance, "vault_unlocked")
                                .setSmallIcon(DrawableIds.notificationIcon)
                                .setContentTitle(getString(StringIds.vaultUnlockedNotification))
                                .setContentIntent(resultPendingIntent)
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setColor(color)
                                .setChannelId("vault_unlocked");
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(KillNotificationsService.notificationId, mBuilder.build());
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.

            }
        };
        Intent i = new Intent(this, KillNotificationsService.class);
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * From Android 13 on, posting notifications needs the runtime POST_NOTIFICATIONS permission,
     * so Dexter requests it and the channels and unlock notification are set up only if it is
     * granted. On older versions they are set up directly. A rationale request simply continues
     * the system prompt, and a denial leaves the notification setup undone.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.POST_NOTIFICATIONS
                    ).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            // check if all permissions are granted or not
                            if (multiplePermissionsReport.areAllPermissionsGranted()) {

                                createNotificationChannels();
                            }

                            // check for permanent denial of any permission
                            if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();

                        }
                    })
                    .onSameThread()
                    .check();
        } else {
            createNotificationChannels();
        }
    }

    /**
     * Shows MainApplication.initError in a dialog whose only button kills the app. A null or empty
     * message shows nothing, so normal start-up continues.
     */
    private void showMessageDialog() {
        String message = MainApplication.initError;
        if (message != null && !message.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.initErrorTitle)
                    .setMessage(message)
                    .setPositiveButton(StringIds.initErrorExit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppExitHelper.killApp(true);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Last step of both session paths, saveOpenTabs and restoreTabs. It sets authenticated, which
     * also lets any running AuthWaitTask finish, shows an accent-highlighted snackbar, asks for
     * the notification permission, and resumes address bar suggestions when the bar already
     * exists.
     */
    private void onUnlocked() {
        MainActivity.authenticated = true;
        Snackbar snackbar = createSnackbar(getString(StringIds.vaultUnlocked), Snackbar.LENGTH_SHORT, true);
        snackbar.show();
        requestNotificationPermission();
        if (addressBar != null) {
            addressBar.resumeSuggestions();
        }
    }

    /**
     * Replaces the stored session with the current tabs. The session is cleared first, then each
     * tab writes its original URL and user agent, keyed by the fragment's hashCode, inside one
     * transaction. The finally block always ends the transaction. If a write throws,
     * markTransactionSuccessful and onUnlocked are not reached.
     */
    private void saveOpenTabs() {
        MainApplication.database.clearSession();

        MainApplication.database.beginTransaction();
        try {
            for (BrowserFragment fragment : this.tabAdapter.tabs) {
                // A tab whose WebView has not been created yet is skipped and so is left out of
                // the stored session.
                if (fragment.webView == null) {
                    continue;
                }

                // The hashCode string is a tag that ties the session row to this fragment
                // instance. restoreTabs writes the same kind of tag for the fragments it creates,
                // so later updates find the rows.
                MainApplication.database.updateTabSession(Integer.toString(fragment.hashCode()),
                        fragment.webView.getOriginalUrl(), fragment.webView.getSettings().getUserAgentString());
            }
            MainApplication.database.markTransactionSuccessful();
        } finally {
            MainApplication.database.endTransaction();
        }

        onUnlocked();
    }

    /**
     * Replaces the open tabs with the stored session. Every open tab is removed, one tab is added
     * for each stored row with that row's URL and user agent, and each row's tag is rewritten to
     * the new fragment's hashCode. When at least one row was read, the tab at index 0 is then
     * removed. onUnlocked runs whatever the cursor held.
     */
    private void restoreTabs() {
        int count = this.tabAdapter.getCount();

        // The count is read once beforehand because getCount shrinks with each removal. Removing
        // index 0 that many times empties the list from the front, for example three calls for
        // three tabs.
        for (int i = 0; i < count; i++) {
            this.tabAdapter.removeTab(0);
        }

        Cursor cursor = MainApplication.database.getSessionCache();

        // A null cursor, or one with no rows, skips the rebuild, the transaction and the final
        // removal at index 0.
        if ((cursor != null) && (cursor.moveToFirst())) {
            MainApplication.database.beginTransaction();
            try {
                do {
                    int newTabNumber = this.tabAdapter.addTabWithUserAgent(
                            cursor.getString(cursor.getColumnIndex("url")),
                            Boolean.valueOf(true),
                            cursor.getString(cursor.getColumnIndex("useragent")));
                    // The returned position is used as an index only when it lies inside the tab
                    // list. Otherwise the row keeps its old tag and the loop moves on.
                    if ((newTabNumber >= 0) && (newTabNumber < this.tabAdapter.getCount())) {
                        BrowserFragment newTab = this.tabAdapter.tabs.get(newTabNumber);
                        int newFragmentId = newTab.hashCode();
                        int dbId = cursor.getInt(cursor.getColumnIndex("_id"));
                        MainApplication.database.updateTabTag(dbId, Integer.toString(newFragmentId));
                    }
                } while (cursor.moveToNext());
                MainApplication.database.markTransactionSuccessful();
            } finally {
                MainApplication.database.endTransaction();
            }
            this.tabAdapter.removeTab(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        onUnlocked();
    }

    /**
     * The start drawer becomes openable by swipe and by the toggle, while the end drawer is locked
     * closed, so only the start-side menu can be reached.
     */
    private void unlockDrawers() {
        if (this.drawerLayout != null) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }
    }

    // Widens the drawer's edge drag area through the dragger's private "mEdgeSize" field.
    private void setDrawerEdgeSize(String draggerName) {
        if (this.drawerLayout != null) {
            try {
                Field draggerField =
                        this.drawerLayout.getClass().getDeclaredField(draggerName);
                draggerField.setAccessible(true);
                androidx.customview.widget.ViewDragHelper dragger = (androidx.customview.widget.ViewDragHelper)draggerField.get(this.drawerLayout);
                Field mEdgeSizeField = dragger.getClass().getDeclaredField("mEdgeSize");
                mEdgeSizeField.setAccessible(true);
                // menuHotspotPref is stored as a string with "80" as the default. The parsed
                // number is written unscaled into mEdgeSize, which ViewDragHelper treats as
                // pixels, so "80" gives an 80 px drag edge at any screen density.
                int setting = Integer.valueOf(
                        MainApplication.browserPrefs.getString("menuHotspotPref", "80")).intValue();
                mEdgeSizeField.setInt(dragger, setting);
            } catch (IllegalAccessException | NoSuchFieldException e) {
            }
        }
    }

    /**
     * Must run after setupToolbarAndPager, because the toggle is bound to the toolbar field set
     * there. The order is toggle, start edge size, lock modes, width measured from the menu
     * layout, shadows, and finally the listener that refreshes the menu entries when the drawer
     * starts opening.
     */
    private void setupDrawer() {
        this.drawerLayout = ((DrawerLayout)findViewById(ViewIds.drawerLayout));

        setupActionBarToggle();

        setupLeftDrawerEdge();

        ensureDrawersUnlocked();

        setupDrawerWidth();

        setupDrawerShadows();

        this.drawerListener = new DrawerLayout.DrawerListener() {
            // Offset from the previous slide event. Comparing against it tells an opening drag
            // (rising offset) from a closing one.
            float lastSlideOffset = 0.0f;

            public void onDrawerOpened(View drawerView) {
                drawerClosed = false;
                // The app bar is expanded whenever the menu opens, so the toolbar and address
                // title are on screen with it.
                setAppBarExpanded(Boolean.valueOf(true));
            }

            public void onDrawerClosed(View drawerView) {
                drawerClosed = true;
            }

            public void onDrawerStateChanged(int newState) {
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                setAppBarExpanded(Boolean.valueOf(true));
                // Only the first rising slide while drawerClosed is true refreshes the entries. It
                // flips drawerClosed, so later slide events of the same opening skip the refresh
                // until onDrawerClosed resets the flag.
                if ((slideOffset > this.lastSlideOffset) && (drawerClosed)) {
                    drawerClosed = false;
                    TypedValue outValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.disabledAlpha, outValue, true);
                    // The theme's disabledAlpha dims entries that cannot act at the moment, such
                    // as back with no history or close with only one tab. Such entries stay
                    // visible.
                    float disabledAlpha = outValue.getFloat();

                    invalidateOptionsMenu();

                    if (MainActivity.authenticated) {
                        drawerView.findViewById(ViewIds.bookmarksMenuButton).setVisibility(View.VISIBLE);
                        drawerView.findViewById(ViewIds.imageStashMenuButton).setVisibility(View.VISIBLE);
                        drawerView.findViewById(ViewIds.vaultMenuSection).setVisibility(View.VISIBLE);
                    } else {
                        drawerView.findViewById(ViewIds.bookmarksMenuButton).setVisibility(View.GONE);
                        drawerView.findViewById(ViewIds.imageStashMenuButton).setVisibility(View.GONE);
                        drawerView.findViewById(ViewIds.vaultMenuSection).setVisibility(View.GONE);
                    }

                    // Both bookmark buttons are hidden first. Only the authenticated branch
                    // further down shows one of them again, so while locked neither appears.
                    drawerView.findViewById(ViewIds.addBookmarkStashButton).setVisibility(View.GONE);
                    drawerView.findViewById(ViewIds.editBookmarkStashButton).setVisibility(View.GONE);

                    FrostWebView currentWebView = getCurrentWebView();
                    // The current WebView is reached through a weak reference that is cleared
                    // after the refresh. i keeps 100 when there is no WebView, which later selects
                    // the refresh button over the stop button.
                    WeakReference<FrostWebView> w = new WeakReference<>(currentWebView);
                    int i = 100;
                    if (w.get() != null) {
                        i = w.get().getProgress();
                        String u = w.get().getUrl();
                        // The second entry of the user agent array is the desktop one
                        if (w.get().getSettings().getUserAgentString().equals(getResources().getStringArray(ArrayIds.userAgents)[1])) {
                            drawerView.findViewById(ViewIds.loadDesktopMenuButton).setVisibility(View.GONE);
                            drawerView.findViewById(ViewIds.loadMobileMenuButton).setVisibility(View.VISIBLE);
                        } else {
                            drawerView.findViewById(ViewIds.loadMobileMenuButton).setVisibility(View.GONE);
                            drawerView.findViewById(ViewIds.loadDesktopMenuButton).setVisibility(View.VISIBLE);
                        }

                        TextView titleView = (TextView)drawerView.findViewById(ViewIds.drawerUrlText);
                        if (titleView != null) {
                            if ((u == null) || (u.isEmpty()) || u.equals("data:text/html,<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Blank</title></head><body></body></html>")) {
                                titleView.setText("");
                            } else {
                                titleView.setText(u.replace("https://", "").replace("http://", ""));
                            }

                            Shader textShader = titleView.getPaint().getShader();
                            // The gradient is created only while the paint has no shader, so it is
                            // built once and then reused. Its width is the view's width at that
                            // moment. At 400 px wide, the text keeps full colour up to 340 px
                            // (0.85) and fades to transparent at 400 px.
                            if(textShader == null) {
                                TypedValue typedValue = new TypedValue();
                                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                                TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary });
                                int color = a.getColor(0, Color.WHITE);
                                a.recycle();
                                // Fade out the end of long addresses
                                titleView.getPaint().setShader( new LinearGradient(0, 0, titleView.getWidth(), 0,
                                        new int[]{
                                                color,
                                                Color.TRANSPARENT
                                        },
                                        new float[]{0.85f, 1},
                                        Shader.TileMode.CLAMP));
                            }
                        }

                        // The open-in-app entry appears only for a non-empty URL that the external
                        // handler can open.
                        if ((u != null) && (!u.isEmpty()) && (externalLinkHandler.canHandleExternally(u))) {
                            drawerView.findViewById(ViewIds.openInAppButton).setVisibility(View.VISIBLE);
                        } else {
                            drawerView.findViewById(ViewIds.openInAppButton).setVisibility(View.GONE);
                        }

                        // Back and forward stay visible and only change opacity, so their
                        // positions in the menu never shift.
                        if (w.get().canGoBack()) {
                            drawerView.findViewById(ViewIds.backMenuButton).setAlpha(1.0F);
                        } else {
                            drawerView.findViewById(ViewIds.backMenuButton).setAlpha(disabledAlpha);
                        }

                        if (w.get().canGoForward()) {
                            drawerView.findViewById(ViewIds.forwardMenuButton).setAlpha(1.0F);
                        } else {
                            drawerView.findViewById(ViewIds.forwardMenuButton).setAlpha(disabledAlpha);
                        }

                        if (MainActivity.authenticated) {
                            // When unlocked, an existing bookmark for this URL shows the edit
                            // button and a missing one shows the add button. This is a database
                            // lookup on each opening.
                            if (MainApplication.database.hasBookmarkWithUrl(u)) {
                                drawerView.findViewById(ViewIds.addBookmarkStashButton).setVisibility(View.GONE);
                                drawerView.findViewById(ViewIds.editBookmarkStashButton).setVisibility(View.VISIBLE);
                            } else {
                                drawerView.findViewById(ViewIds.addBookmarkStashButton).setVisibility(View.VISIBLE);
                                drawerView.findViewById(ViewIds.editBookmarkStashButton).setVisibility(View.GONE);
                            }
                        }
                    }

                    w.clear();

                    // A progress value below 100 means a page is still loading, so the stop button
                    // replaces the refresh button.
                    if (i != 100) {
                        drawerView.findViewById(ViewIds.refreshMenuButton).setVisibility(View.GONE);
                        drawerView.findViewById(ViewIds.stopMenuButton).setVisibility(View.VISIBLE);
                    } else {
                        drawerView.findViewById(ViewIds.refreshMenuButton).setVisibility(View.VISIBLE);
                        drawerView.findViewById(ViewIds.stopMenuButton).setVisibility(View.GONE);
                    }

                    // The undo entry appears only while the adapter still holds closed tabs that
                    // can be brought back.
                    if (MainActivity.this.tabAdapter.isUndoQueueEmpty()) {
                        drawerView.findViewById(ViewIds.undoCloseTabMenuButton).setVisibility(View.GONE);
                    } else {
                        drawerView.findViewById(ViewIds.undoCloseTabMenuButton).setVisibility(View.VISIBLE);
                    }

                    // With a single tab the close entry is dimmed but stays visible and clickable.
                    if (MainActivity.this.tabAdapter.getCount() > 1) {
                        drawerView.findViewById(ViewIds.closeTabMenuButton).setAlpha(1.0F);
                    } else {
                        drawerView.findViewById(ViewIds.closeTabMenuButton).setAlpha(disabledAlpha);
                    }

                    drawerView.findViewById(ViewIds.alwaysShownMenuItem).setVisibility(View.VISIBLE);

                    // In the bottom bar layout the menu's scroll view is moved to the end, so its
                    // last entries are in view when it opens.
                    if (MainApplication.bottomBarEnabled) {
                        final ScrollView scrollView = drawerView.findViewById(ViewIds.drawerScrollView);
                        scrollView.scrollTo(0, scrollView.getHeight());
                    }
                } else if ((this.lastSlideOffset > slideOffset) && (slideOffset < 0.5F) && (drawerClosed)) {
                    drawerClosed = false;
                }
                this.lastSlideOffset = slideOffset;
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerListener);
    }

    private void setupDrawerShadows() {
        if (this.drawerLayout != null) {
            this.drawerLayout.setDrawerShadow(DrawableIds.drawerShadowStart, GravityCompat.START);
            this.drawerLayout.setDrawerShadow(DrawableIds.drawerShadowEnd, GravityCompat.END);
        }
    }

    /**
     * The menu layout is inflated on its own and measured with both specs at 0, which means
     * UNSPECIFIED mode. The drawer is then set exactly as wide as the widest content of that
     * layout.
     */
    private void setupDrawerWidth() {
        LayoutInflater minflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View testView = minflater.inflate(LayoutIds.drawerMenuContent, null, false);
        testView.measure(0, 0);
        int menuWidth = testView.getMeasuredWidth();

        View view = findViewById(ViewIds.drawerMenu);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)view.getLayoutParams();
        params.width = menuWidth;
        view.setLayoutParams(params);
    }

    /**
     * Requires tabAdapter to exist. An offscreen limit of 35 keeps up to 35 pages on each side of
     * the current one alive, so tab WebViews are not destroyed when the user swipes away from
     * them. applyTabBarLayout must run before getSupportActionBar, because it is the call that
     * installs the toolbar as the action bar.
     */
    private void setupToolbarAndPager() {
        this.viewPager = ((FrostViewPager)findViewById(ViewIds.viewPager));
        this.viewPager.setOffscreenPageLimit(35);

        this.viewPager.setAdapter(this.tabAdapter);
        // tabswipePref defaults to true. onRestart applies it again, since it can change in the
        // settings screen.
        this.viewPager.setPagingEnabled(MainApplication.browserPrefs.getBoolean("tabswipePref", true));
        this.toolbar = ((Toolbar)findViewById(ViewIds.toolbar));
        applyTabBarLayout();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View customNav = layoutInflater.inflate(LayoutIds.actionBarCustomView, null);
        this.tabStrip = ((PagerSlidingTabStrip)customNav.findViewById(ViewIds.tabStrip));
        this.addressBar = ((AddressBarView)customNav.findViewById(ViewIds.addressBar));
        this.titleView = customNav.findViewById(ViewIds.titleView);
        // The custom view fills the action bar.
        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Pages get a 4 dp gap, e.g. 8 px at density 2.0.
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, getResources().getDisplayMetrics());
        // The tab strip is linked to the pager after the margin is set, so it follows page changes
        // and shows one tab per adapter page.
        this.viewPager.setPageMargin(pixels);

        this.tabStrip.setViewPager(this.viewPager);

        // Losing focus hides the address bar again, so tapping anywhere else returns to the title
        // view.
        this.addressBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideAddressBar();
                }
            }
        });
    }

    /**
     * Called on every onStart. It returns at once when there is no database or when app node 70617
     * exists. Otherwise it starts the password wizard, first marking the main screen as not
     * visible so that the following onStop treats the change as a move to another screen of the
     * app.
     */
    private void showPasswordWizardIfNeeded() {
        if (MainApplication.database == null || MainApplication.database.appNodeExists(70617)) {
            return;
        }
        // runBackgroundPref is copied to OLD_runBackgroundPref and then turned off before the
        // wizard starts. commit() writes synchronously, so both values are stored before the
        // switch. Request code 0 is not handled in onActivityResult. The copy is kept until the
        // wizard puts it back, so a wizard left without a password does not lose the user's value.
        if (!MainApplication.browserPrefs.contains("OLD_runBackgroundPref"))
            MainApplication.browserPrefs.edit().putBoolean("OLD_runBackgroundPref", MainApplication.browserPrefs.getBoolean("runBackgroundPref", false)).commit();
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref", false).commit();
        AppExitHelper.mainScreenVisible = false;
        startActivityForResult(new Intent(getApplicationContext(), PasswordWizardActivity.class), 0);
    }

    /**
     * Only creates the snackbar. Callers must call show() on the result, as every caller in this
     * class does.
     */
    public Snackbar showSnackbar(int resId, int duration, boolean highlight) {
        return createSnackbar(getString(resId), duration, highlight);
    }

    /**
     * The snackbar is attached to the snackbar container and fades in. With the bottom bar it is
     * anchored to the app bar, so it sits above the bar. highlight paints its background with the
     * theme's accent colour, which getColor replaces with 0 when unresolved.
     */
    public Snackbar createSnackbar(String text, int duration, boolean highlight) {
        Snackbar snackbar = Snackbar.make(findViewById(ViewIds.snackbarContainer), text, duration)
                .setAnimationMode(Snackbar.ANIMATION_MODE_FADE);

        if (MainApplication.bottomBarEnabled) {
            snackbar.setAnchorView(findViewById(ViewIds.appBarLayout));
        }

        if(highlight) {

            TypedValue typedValue = new TypedValue();

            TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{androidx.appcompat.R.attr.colorAccent});
            int color = a.getColor(0, 0);
            a.recycle();

            snackbar.getView().setBackgroundColor(color);
        }

        return snackbar;
    }

    /**
     * Does nothing without a current tab. Otherwise the current load is stopped first. doHistory
     * true goes through the fragment's loadUrl, while false calls the WebView's loadUrl directly
     * and does nothing if the WebView is missing. doHistory must not be null, because it is
     * unboxed.
     */
    public void changeUrl(String passedValue, Boolean doHistory) {
        BrowserFragment tab = getCurrentTab();
        if (tab != null) {
            WebView view = tab.webView;
            if (view != null) {
                view.stopLoading();
            }

            if (doHistory) {
                tab.loadUrl(passedValue);
            } else {
                FrostWebView webView = tab.webView;

                if (webView != null) {
                    webView.loadUrl(passedValue);
                }
            }
        }
    }

    /**
     * With a stored session the user must choose: restore replaces the open tabs with it, and
     * cancel overwrites it with the current tabs. The dialog cannot be dismissed without a choice.
     * Every path starts AuthWaitTask's blocking spinner first, and the session call that follows
     * reaches onUnlocked, which sets authenticated and ends the task's wait.
     */
    public void promptSessionAction() {
        if (!MainApplication.database.isSessionEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.restoreSessionTitle)
                    .setMessage(StringIds.restoreSessionMessage)
                    .setCancelable(false)
                    .setPositiveButton(StringIds.restoreSession, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AuthWaitTask().execute();
                            restoreTabs();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AuthWaitTask().execute();
                            saveOpenTabs();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            new AuthWaitTask().execute();
            saveOpenTabs();
        }
    }

    /**
     * Returns null instead of throwing when the pager position is outside the tab list, for
     * example position 0 with no tabs. getCurrentTabMetadata and getCurrentWebView build on it and
     * return null in the same case.
     */
    public BrowserFragment getCurrentTab() {
        BrowserFragment mPage;
        try {
            mPage = this.tabAdapter.tabs.get(viewPager.getCurrentItem());
        } catch (IndexOutOfBoundsException e) {
            mPage = null;
        }
        return mPage;
    }

    public FrostWebChromeClient getCurrentTabMetadata() {
        FrostWebChromeClient metadata = null;
        BrowserFragment mPage = getCurrentTab();
        if (mPage != null) {
            metadata = mPage.chromeClient;
        }
        return metadata;
    }

    public FrostWebView getCurrentWebView() {
        FrostWebView webview = null;
        BrowserFragment mPage = getCurrentTab();
        if (mPage != null) {
            webview = mPage.webView;
        }
        return webview;
    }

    /**
     * Reverses showAddressBar: the keyboard is hidden, the bar is replaced by the title view, and
     * the drawer indicator comes back.
     */
    public void hideAddressBar() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.addressBar.getWindowToken(), 0);

        this.addressBar.setVisibility(View.GONE);
        this.titleView.setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.drawerToggle.setDrawerIndicatorEnabled(true);
        // This runs only when the last tab is current. It is posted so the scroll happens after
        // the layout pass that follows the visibility swap.
        if (this.viewPager.getCurrentItem() == this.tabAdapter.tabs.size() - 1) {
            this.tabStrip.post(new Runnable() {
                @Override
                public void run() {
                    tabStrip.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    public void closeDrawer() {
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawers();
        }
    }

    /**
     * Picks the first tab's page. On first run it is the tutorial, and dismissedTutorial is stored
     * so the tutorial shows only once; that same flag lets onCreate start the ad SDK on later
     * launches. Otherwise, when VersionChecker reports a version change, it is the changelog URL
     * followed by "#" and the current version. Otherwise it is the given startPage.
     */
    public void openStartPage(String startPage) {
        VersionChecker vc = new VersionChecker(this);

        if (!MainApplication.browserPrefs.getBoolean("dismissedTutorial", false)) {
            startPage = getString(StringIds.tutorialUrl);

            final SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
            editor.putBoolean("dismissedTutorial", true);
            editor.apply();
        } else if (vc.isVersionChanged()) {
            startPage = getString(StringIds.changelogUrl) + "#" + vc.getCurrentVersion();
        }

        this.tabAdapter.addTab(startPage, Boolean.valueOf(false));
    }

    /**
     * The flag is cleared only when it is set, which avoids a needless setAttributes call.
     * onRestart calls this when the screen comes back.
     */
    public void clearFullscreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)  {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

    /**
     * Calls unlockDrawers unless both sides are already locked closed. Since unlockDrawers leaves
     * the start side unlocked, later calls still pass the check and run it again, which has no
     * further effect.
     */
    public void ensureDrawersUnlocked() {
        if (this.drawerLayout != null) {
            if ((this.drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) || (this.drawerLayout.getDrawerLockMode(GravityCompat.END) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)) {
                unlockDrawers();
            }
        }
    }

    public void setupLeftDrawerEdge() {
        setDrawerEdgeSize("mLeftDragger");
    }

    /**
     * Any earlier toggle is removed as a listener before the new one is added, so repeated calls
     * do not stack listeners. syncState sets the indicator to match the drawer's current open
     * state.
     */
    public void setupActionBarToggle() {
        if (this.drawerToggle != null) {
            this.drawerLayout.removeDrawerListener(this.drawerToggle);
        }

        this.drawerToggle = new ActionBarDrawerToggle(
                this,
                this.drawerLayout,
                this.toolbar,
                StringIds.drawerOpen,
                StringIds.drawerClose);
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        this.drawerToggle.syncState();
    }

    /**
     * Bottom bar with auto-hide off: the app bar gets a scrolling-view behaviour and the pager
     * gets a bottom margin of one action bar height, for example 168 px for a 56 dp bar at density
     * 3.0. Top bar: with auto-hide on, the toolbar scrolls away and comes back on any upward
     * scroll; with it off, the toolbar stays fixed. Every path ends by installing the toolbar as
     * the support action bar.
     */
    public void applyTabBarLayout() {
        if (MainApplication.bottomBarEnabled) {
            if (!MainApplication.browserPrefs.getBoolean("autohidetabsPref", true)) {
                View bottombar = findViewById(ViewIds.appBarLayout);
                CoordinatorLayout.LayoutParams mainparams = (CoordinatorLayout.LayoutParams) bottombar.getLayoutParams();
                mainparams.setBehavior(new AppBarLayout.ScrollingViewBehavior(bottombar.getContext(), null));

                View content = findViewById(ViewIds.viewPager);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) content.getLayoutParams();
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    params.setMargins(0,0,0,actionBarHeight);
                    content.requestLayout();
                }
            }
        } else {
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)this.toolbar.getLayoutParams();

            if (!MainApplication.browserPrefs.getBoolean("autohidetabsPref", true)) {
                layoutParams.setScrollFlags(0);
            } else {
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            }
        }
        setSupportActionBar(this.toolbar);
    }

    /**
     * In the bottom bar layout the bar is shown by resetting its translation, and expand is
     * ignored. In the top layout AppBarLayout expands or collapses as requested.
     */
    public void setAppBarExpanded(Boolean expand) {
        AppBarLayout appbar = (AppBarLayout)findViewById(ViewIds.appBarLayout);
        if (MainApplication.bottomBarEnabled) {
            appbar.setTranslationY(0);
        } else {
            appbar.setExpanded(expand.booleanValue());
        }
    }

    /**
     * Opens a dialog pre-filled with title and URL, plus a folder spinner over
     * getFolderListWithRoot. Flag 0 means the cursor adapter does not observe changes to the data.
     * The row chosen in the spinner supplies the folder _id stored with the new bookmark.
     */
    @SuppressWarnings("deprecation")
    public void showAddBookmarkDialog(String title, String url) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View fieldView = inflater.inflate(LayoutIds.bookmarkDialog, null);

        EditText field = fieldView.findViewById(ViewIds.bookmarkTitle);
        field.setText(title);
        field = fieldView.findViewById(ViewIds.bookmarkUrl);
        field.setText(url);

        Spinner mMenuSpinner = fieldView.findViewById(ViewIds.bookmarkFolder);
        SimpleCursorAdapter mFolderSpinnerAdapter = new SimpleCursorAdapter(
                this,
                android.R.layout.simple_spinner_item,
                MainApplication.database.getFolderListWithRoot(),
                new String[]{"description", "_id"},
                new int[]{android.R.id.text1},
                0);
        mFolderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMenuSpinner.setAdapter(mFolderSpinnerAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(fieldView)
                .setTitle(StringIds.addBookmarkTitle)
                .setPositiveButton(StringIds.addBookmark, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog mupdateDialog = (AlertDialog)dialog;
                        EditText mtitle = mupdateDialog.findViewById(ViewIds.bookmarkTitle);
                        EditText murl = mupdateDialog.findViewById(ViewIds.bookmarkUrl);
                        Spinner mfolder = mupdateDialog.findViewById(ViewIds.bookmarkFolder);
                        // A SimpleCursorAdapter item is its cursor moved to the chosen row, so its
                        // _id is read directly. The cursor is closed once the dialog button has
                        // been handled.
                        Cursor cr = (Cursor)mfolder.getSelectedItem();

                        if ((mtitle.getText() != null) && (murl.getText() != null)) {
                            try {
                                MainApplication.database.insertBookmark(murl.getText().toString(), mtitle.getText().toString(),
                                        cr.getString(cr.getColumnIndex("_id")));
                                showSnackbar(StringIds.bookmarkAdded, Snackbar.LENGTH_SHORT, false).show();
                                addressBar.resumeSuggestions();
                            }
                            catch (StaleDataException ssde) {
                                showSnackbar(StringIds.bookmarkSaveFailed, Snackbar.LENGTH_SHORT, false).show();
                            }
                        }

                        cr.close();
                    }
                })
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The internal blank page data URL is shown as empty text. The title is made INVISIBLE,
     * keeping its space, while the bar takes focus and the keyboard is requested. The drawer
     * indicator and up button are turned off until hideAddressBar restores them.
     */
    public void showAddressBar(String displayUrl) {
        if (displayUrl != null
                && displayUrl.equals("data:text/html,<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Blank</title></head><body></body></html>")) {
            displayUrl = "";
        }

        setAppBarExpanded(Boolean.valueOf(true));

        this.titleView.setVisibility(View.INVISIBLE);

        this.addressBar.setVisibility(View.VISIBLE);
        this.addressBar.setText(displayUrl);
        this.addressBar.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.addressBar, InputMethodManager.SHOW_IMPLICIT);

        this.drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @SuppressWarnings("deprecation")
    public void showEditBookmarkDialog(String url) {
        // Looks the bookmark up by URL. If none exists, no dialog is shown. Updates and deletes
        // use the bookmark's id, so changing the URL field edits the same record rather than
        // creating a new one.
        final BookmarkRecord bookmark = MainApplication.database.getBookmarkByUrl(url);

        if (bookmark != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View fieldView = inflater.inflate(LayoutIds.bookmarkDialog, null);

            EditText field = fieldView.findViewById(ViewIds.bookmarkTitle);
            field.setText(bookmark.getTitle());
            field = fieldView.findViewById(ViewIds.bookmarkUrl);
            field.setText(bookmark.getUrl());

            Spinner mMenuSpinner = fieldView.findViewById(ViewIds.bookmarkFolder);
            SimpleCursorAdapter mFolderSpinnerAdapter = new SimpleCursorAdapter(
                    this,
                    android.R.layout.simple_spinner_item,
                    MainApplication.database.getFolderListWithRoot(),
                    new String[]{"description", "_id"},
                    new int[]{android.R.id.text1},
                    0);
            mFolderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mMenuSpinner.setAdapter(mFolderSpinnerAdapter);

            // Preselect the bookmark's current folder
            for (int i = 0; i < mFolderSpinnerAdapter.getCount(); i++) {
                long currentid = mFolderSpinnerAdapter.getItemId(i);
                // The bookmark stores its folder id as a string, so the adapter's numeric row id
                // is converted before comparing. When no folder matches, the spinner stays on its
                // first entry.
                if (Long.toString(currentid).equals(bookmark.getBookmarkFolder())) {
                    mMenuSpinner.setSelection(i);
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(fieldView).setTitle(StringIds.editBookmarkTitle).setPositiveButton(StringIds.updateBookmark, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog mupdateDialog = (AlertDialog)dialog;
                    EditText mtitle = mupdateDialog.findViewById(ViewIds.bookmarkTitle);
                    EditText murl = mupdateDialog.findViewById(ViewIds.bookmarkUrl);
                    Spinner mfolder = mupdateDialog.findViewById(ViewIds.bookmarkFolder);
                    Cursor cr = (Cursor)mfolder.getSelectedItem();

                    if ((mtitle.getText() != null) && (murl.getText() != null)) {
                        try {
                            MainApplication.database.updateBookmarkWithFolder(bookmark.getBookmarkId(), murl.getText().toString(), mtitle
                                    .getText().toString(), cr.getString(cr.getColumnIndex("_id")));
                            showSnackbar(StringIds.bookmarkUpdated, Snackbar.LENGTH_SHORT, false).show();
                            MainActivity.this.addressBar.resumeSuggestions();
                        }
                        catch (StaleDataException ssde) {
                            showSnackbar(StringIds.bookmarkSaveFailed, Snackbar.LENGTH_SHORT, false).show();
                        }

                    }

                    cr.close();
                }
            })
                    .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(StringIds.deleteBookmark, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting needs no confirmation beyond this button. Suggestions are
                            // resumed so the removed bookmark stops appearing in them.
                            MainApplication.database.deleteBookmark(bookmark.getBookmarkId());
                            showSnackbar(StringIds.bookmarkDeleted, Snackbar.LENGTH_SHORT, false).show();
                            MainActivity.this.addressBar.resumeSuggestions();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 666 is the request code used by the bookmarks and settings screens.
        // The first URL goes to a new tab or to the current one, per openNewTab (default true);
        // the rest always open new tabs. Example: three URLs with openNewTab false load one in
        // place and open two new tabs. With no current page yet, the first URL opens a new tab too.
        if ((requestCode == 666) && (resultCode == Activity.RESULT_OK) &&
                data != null) {
            ArrayList<String> urls = data.getStringArrayListExtra("url");

            if ((urls != null) && (!urls.isEmpty())) {
                if (data.getBooleanExtra("openNewTab", true) || getCurrentWebView() == null) {
                    this.tabAdapter.addTab(urls.get(0), Boolean.valueOf(false));
                } else {
                    getCurrentWebView().loadUrl(urls.get(0));
                }

                for (int i = 1; i < urls.size(); i++) {
                    this.tabAdapter.addTab(urls.get(i), Boolean.valueOf(false));
                }
            }
        }
    }

    /**
     * Fragments that the manager re-creates from saved state, detached ones included, attach in
     * super.onCreate, before tabAdapter is set. onRestoreInstanceState removes them.
     */
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (this.tabAdapter == null) {
            this.restoredFragments.add(fragment);
        }
    }

    /**
     * The drawer is closed before the dialog opens. Without a current WebView nothing else
     * happens.
     */
    public void onAddBookmarkStashButton(View view) {
        closeDrawer();
        if (getCurrentWebView() != null) {
            showAddBookmarkDialog(getCurrentWebView().getTitle(), getCurrentWebView().getUrl());
        }
    }

    public void onBackMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().goBack();
        }
        closeDrawer();
    }

    /**
     * Request code 666 sends the URLs picked in the bookmark screen back through onActivityResult.
     */
    public void onBookmarksMenuButton(View view) {
        AppExitHelper.mainScreenVisible = false;
        startActivityForResult(new Intent(getApplicationContext(), BookmarkStashActivity.class), 666);
        closeDrawer();
    }

    /**
     * Closes the tab at the pager's current position. The adapter decides which page becomes
     * current afterwards.
     */
    public void onCloseTabMenuButton(View view) {
        this.tabAdapter.removeTab(this.viewPager.getCurrentItem());
        closeDrawer();
    }

    /**
     * The drawer is closed before the new configuration is applied.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        closeDrawer();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The notification extra clears authenticated and kills the app before any setup. The layout
     * file depends on bottomBarEnabled, and the setup that follows looks up views by id in it. Ads
     * start only if the tutorial was dismissed on an earlier run, because openStartPage sets that
     * flag later in this method.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("b4453f286ece46e4b7da6d1a46f26b57", false)) {
            MainActivity.authenticated = false;
            AppExitHelper.killApp(true);
        }
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        mainInstance = this;

        if (MainApplication.bottomBarEnabled) {
            setContentView(LayoutIds.activityMainBottomBar);
        } else {
            setContentView(LayoutIds.activityMain);
        }

        showMessageDialog();

        if (MainApplication.browserPrefs.getBoolean("dismissedTutorial", false)) {
            adSdkInitializer = new AdSdkInitializer(this);
        }

        // Created after super.onCreate, so fragments re-created during super.onCreate reach
        // onAttachFragment while this field is still null.
        this.tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);

        setupToolbarAndPager();
        setupDrawer();

        String startPage = null;
        // A launch from the recent apps list carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. Its old
        // data URL is ignored so that the same link does not open again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            startPage = getIntent().getDataString();
        }

        if (startPage == null) {
            String startPageSetting = MainApplication.browserPrefs.getString("homepagePref", getString(StringIds.defaultHomepage));

            startPage = StartUrlHelper.nonBlankUrl(startPageSetting);
        }

        // When the activity is re-created from saved state, onRestoreInstanceState rebuilds the
        // tabs instead, so no start page is added.
        if (savedInstanceState == null) {
            openStartPage(startPage);
        }

        AppRater.maybeShow(this);
    }

    /**
     * Ad resources are released before super.onDestroy. The drawer listener is removed and
     * mainInstance cleared after it, and AppExitHelper.exitApp is called last.
     */
    public void onDestroy() {
        if (this.adSdkInitializer != null) {
            this.adSdkInitializer.release();
        }
        this.adSdkInitializer = null;

        AdHelper.destroyAdView();

        super.onDestroy();

        AdSdkInitializer.onActivityDestroyed(this);

        this.drawerLayout.removeDrawerListener(this.drawerListener);
        this.drawerListener = null;

        mainInstance = null;
        AppExitHelper.exitApp(this);
    }

    public void onEditBookmarkStashButton(View view) {
        closeDrawer();
        if (getCurrentWebView() != null) {
            showEditBookmarkDialog(getCurrentWebView().getUrl());
        }
    }

    /**
     * Kills the app directly, whatever the runBackgroundPref setting.
     */
    public void onExitMenuButton(View view) {
        AppExitHelper.killApp(true);
    }

    public void onFindInPageMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().showFindDialog();
        }
        closeDrawer();
    }

    public void onForwardMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().goForward();
        }
        closeDrawer();
    }

    public void onHomeMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().loadHomepage();
        }
        closeDrawer();
    }

    /**
     * Opened with startActivity, not for a result, so nothing comes back from that screen.
     */
    public void onImageStashMenuButton(View view) {
        AppExitHelper.mainScreenVisible = false;
        startActivity(new Intent(getApplicationContext(), ImageStashFolderActivity.class));
        closeDrawer();
    }

    /**
     * Back key order: if there is no current tab, or exitCustomView returns true, the press is
     * consumed. Then an open drawer is closed, a visible address bar is hidden, and otherwise the
     * press navigates back or uses the two-press close. Example: a press at 0 ms with no history
     * shows the snackbar and stores the time. A press at 1000 ms is within 1600 ms and closes the
     * tab. A press at 2000 ms counts as a new first press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((getCurrentTabMetadata() == null) || (getCurrentTabMetadata().exitCustomView())) {
                return true;
            }

            if ((this.drawerLayout.isDrawerOpen(GravityCompat.START)) || (this.drawerLayout.isDrawerOpen(GravityCompat.END))) {
                closeDrawer();
            } else if (this.addressBar.getVisibility() == View.VISIBLE) {
                hideAddressBar();
            } else if (System.currentTimeMillis() - this.lastBackPressTime > 1600L) {
                // A page with history goes back, and that press does not start the two-press
                // window.
                if ((getCurrentWebView() != null) && (getCurrentWebView().canGoBack()) ) {
                    getCurrentWebView().goBack();
                } else {
                    this.lastBackPressTime = System.currentTimeMillis();

                    if (this.exitSnackbar != null) {
                        this.exitSnackbar.dismiss();
                    }

                    if (this.tabStrip.getTabCount() > 1) {
                        this.exitSnackbar = showSnackbar(StringIds.pressBackAgainToCloseTab, Snackbar.LENGTH_SHORT, false);
                        this.exitSnackbar.show();
                    } else {
                        // With one tab and running in the background turned off, the default back
                        // handling runs. Otherwise a dialog asks whether to exit.
                        if (!MainApplication.browserPrefs.getBoolean("runBackgroundPref", false)) {
                            return super.onKeyDown(keyCode, event);
                        }
                        new AlertDialog.Builder(this)
                                .setTitle("Confirm Exit")
                                .setMessage(StringIds.confirmExitMessage)
                                .setPositiveButton(StringIds.exitApp, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppExitHelper.killApp(true);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(StringIds.stayInApp, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                // Second back press in quick succession closes the current tab
                if (getCurrentWebView() != null) {
                    getCurrentWebView().stopLoading();
                }

                if (this.exitSnackbar != null) {
                    this.exitSnackbar.dismiss();
                }

                // With one tab the second press only stops loading and dismisses the snackbar.
                // Resetting the time to 0 after a close makes the next press start a fresh window,
                // so one quick double press never closes two tabs.
                if (this.tabStrip.getTabCount() > 1) {
                    this.tabAdapter.removeTab(this.viewPager.getCurrentItem());
                    this.lastBackPressTime = 0L;
                }
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onLoadDesktopMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().setDesktopUserAgent();
        }
        closeDrawer();
    }

    public void onLoadMobileMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().resetUserAgent();
        }
        closeDrawer();
    }

    public void onNavigateMenuButton(View view) {
        if (getCurrentWebView() != null) {
            showAddressBar(getCurrentWebView().getUrl());
        }
        closeDrawer();
    }

    /**
     * Applies the same lock-and-kill extra check as onCreate. Any data URL opens in a new tab, and
     * here it is taken whether or not the launch came from history.
     */
    protected void onNewIntent(Intent intent) {
        if (intent.getBooleanExtra("b4453f286ece46e4b7da6d1a46f26b57", false)) {
            MainActivity.authenticated = false;
            AppExitHelper.killApp(true);
        }
        String appLinkAction = intent.getDataString();
        if (appLinkAction != null) {
            this.tabAdapter.addTab(appLinkAction, Boolean.valueOf(false));
        }

        super.onNewIntent(intent);
    }

    /**
     * Uses the same homepage fallback as onCreate. With navbaronnewtabPref (default true) the
     * address bar opens with the new tab's URL. A returned position outside the tab list is caught
     * and the bar is simply not shown.
     */
    public void onNewTabMenuButton(View view) {
        String startPage = MainApplication.browserPrefs.getString("homepagePref", getString(StringIds.defaultHomepage));
        startPage = StartUrlHelper.nonBlankUrl(startPage);

        int newTabNumber = this.tabAdapter.addTab(startPage, Boolean.valueOf(false));
        closeDrawer();
        if (MainApplication.browserPrefs.getBoolean("navbaronnewtabPref", true)) {
            try {
                BrowserFragment newTab = this.tabAdapter.tabs.get(newTabNumber);
                if (newTab != null) {
                    WebView newWebView = newTab.webView;
                    if (newWebView != null) {
                        showAddressBar(newWebView.getUrl());
                    }
                }
            } catch (IndexOutOfBoundsException e) {}
        }
    }

    /**
     * Hands only non-empty URLs to the external handler. The drawer is closed in every case.
     */
    public void onOpenInAppButton(View view) {
        if (getCurrentWebView() != null) {
            String currentURL = getCurrentWebView().getUrl();
            if ((currentURL != null) && (!currentURL.isEmpty())) {
                this.externalLinkHandler.launchExternal(currentURL);
            }
        }
        closeDrawer();
    }

    protected void onPause() {
        super.onPause();
        AdSdkInitializer.onActivityPaused(this);
    }

    public void onRefreshMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().reloadPage();
        }
        closeDrawer();
    }

    /**
     * Builds the dialog text as HTML: the intro, then five points each marked with a check mark
     * and indented by three non-breaking spaces on each side, then the outro. Buy opens the store
     * listing and shows a snackbar when no app can handle the link.
     */
    public void onRemoveAdsMenuButton(View view) {
        closeDrawer();
        LayoutInflater inflater = LayoutInflater.from(this);

        final View fieldView = inflater.inflate(LayoutIds.removeAdsDialog, null);
        final TextView tvPlainBox = fieldView.findViewById(ViewIds.removeAdsText);

        tvPlainBox.setText(Html.fromHtml(getString(StringIds.removeAdsIntro) +
                "<br><br>&nbsp;&nbsp;&nbsp;&#10003;&nbsp;&nbsp;&nbsp;" + getString(StringIds.removeAdsFirstPoint) +
                "<br>&nbsp;&nbsp;&nbsp;&#10003;&nbsp;&nbsp;&nbsp;" + getString(StringIds.removeAdsSecondPoint) +
                "<br>&nbsp;&nbsp;&nbsp;&#10003;&nbsp;&nbsp;&nbsp;" + getString(StringIds.removeAdsThirdPoint) +
                "<br>&nbsp;&nbsp;&nbsp;&#10003;&nbsp;&nbsp;&nbsp;" + getString(StringIds.removeAdsFourthPoint) +
                "<br>&nbsp;&nbsp;&nbsp;&#10003;&nbsp;&nbsp;&nbsp;" + getString(StringIds.removeAdsFifthPoint) +
                "<br><br>" + getString(StringIds.removeAdsOutro)));
        AlertDialog.Builder adbuilder = new AlertDialog.Builder(this);
        adbuilder.setView(fieldView)
                .setPositiveButton(StringIds.removeAdsBuy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse(PlayStoreLinks.playStoreUrl(Boolean.TRUE)));
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException ex) {
                            MainActivity.this.showSnackbar(StringIds.playStoreNotFound, Snackbar.LENGTH_SHORT, false).show();
                        }
                    }
                })
                .setNeutralButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog aboutDialog = adbuilder.create();

        aboutDialog.show();
    }

    /**
     * Applies again settings that may have changed while away. Suggestions are paused and resumed
     * only when unlocked; tab swiping, the drawer edge size, each tab's web settings and the
     * fullscreen flag are refreshed too.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.addressBar != null) {
            this.addressBar.pauseSuggestions();
            if (MainActivity.authenticated) {
                this.addressBar.resumeSuggestions();
            }
        }

        this.viewPager.setPagingEnabled(MainApplication.browserPrefs.getBoolean("tabswipePref", true));

        setDrawerEdgeSize("mLeftDragger");

        // getCount and the tabs list are read separately. An index missing from the list is caught
        // and skipped.
        for (int i = 0; i < this.tabAdapter.getCount(); i++) {
            try {
                this.tabAdapter.tabs.get(i).configureWebSettings();
            } catch (IndexOutOfBoundsException e) { }
        }

        clearFullscreenFlag();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Fragments the manager re-created from saved state are removed first; a detached one is
        // attached before, so that it has its view when it is destroyed. Tabs are then rebuilt
        // from the saved list, with getLabel passed as the URL and getValue as the user agent.
        for (Fragment fragment : this.restoredFragments) {
            getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        this.restoredFragments.clear();

        ArrayList<MainActivityBundleModel> states = savedInstanceState.getParcelableArrayList("mainActivityBundleModel");
        for (MainActivityBundleModel state : states) {
            this.tabAdapter.addTabWithUserAgent(state.getLabel(), Boolean.valueOf(true), state.getValue());
        }

        // getInt returns 0 when the key is missing. The index is applied only when that many tabs
        // exist, otherwise the adapter's own current page stays.
        int lastSelectedTab = savedInstanceState.getInt("lastSelectedTab");
        if (this.tabAdapter.tabs.size() > lastSelectedTab) {
            this.viewPager.setCurrentItem(lastSelectedTab);
        }

        // A session that was unlocked when the state was saved is written back at once.
        // saveOpenTabs ends in onUnlocked, which sets authenticated again.
        if (savedInstanceState.getBoolean("isAuthenticated")) {
            saveOpenTabs();
        }
    }

    protected void onResume() {
        super.onResume();
        AdSdkInitializer.onActivityResumed(this);
        // mainScreenVisible is true while this activity is in front. Every launch of another
        // screen or the share chooser from here sets it to false first, and onStop passes it to
        // AppExitHelper.onHomeKey together with runBackgroundPref.
        AppExitHelper.mainScreenVisible = true;

        // secureFlagPref defaults to true. FLAG_SECURE blocks screenshots and hides the content in
        // the recent apps view.
        if (MainApplication.browserPrefs.getBoolean("secureFlagPref", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Saves the three keys that onRestoreInstanceState reads back: the unlock state, the per-tab
     * URL and user agent list, and the current page.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isAuthenticated", MainActivity.authenticated);
        savedInstanceState.putParcelableArrayList("mainActivityBundleModel", this.tabAdapter.getTabStates());
        savedInstanceState.putInt("lastSelectedTab", this.viewPager.getCurrentItem());
    }

    /**
     * Request code 666 lets URLs returned from the settings screen open through onActivityResult.
     */
    public void onSettingsMenuButton(View view) {
        AppExitHelper.mainScreenVisible = false;
        startActivityForResult(new Intent(getApplicationContext(), BrowserPreferenceActivity.class), 666);
        closeDrawer();
    }

    /**
     * Shares the current URL as plain text, with the page title in the subject. Nothing is shared
     * without a current WebView, and the drawer closes either way.
     */
    public void onShareAddressMenuButton(View view) {
        if (getCurrentWebView() != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing: " +
                    getCurrentWebView().getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, getCurrentWebView().getUrl());
            AppExitHelper.mainScreenVisible = false;
            startActivity(Intent.createChooser(sendIntent, "Share Link"));
        }
        closeDrawer();
    }

    /**
     * Reports the start to the ad SDK and marks the screen visible before the wizard check, which
     * may immediately mark it hidden again and start the wizard.
     */
    public void onStart() {
        super.onStart();
        AdSdkInitializer.onActivityStarted(this);
        AppExitHelper.mainScreenVisible = true;

        showPasswordWizardIfNeeded();
    }

    /**
     * runBackgroundPref is read from the preferences file named "BrowserPreferences" rather than
     * through MainApplication.browserPrefs. Its default here is false.
     */
    public void onStop() {
        super.onStop();
        AdSdkInitializer.onActivityStopped(this);

        SharedPreferences browserPrefs =
                getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE);

        AppExitHelper.onHomeKey(AppExitHelper.mainScreenVisible,
                browserPrefs.getBoolean("runBackgroundPref", false));
    }

    public void onStopMenuButton(View view) {
        if (getCurrentTab() != null) {
            getCurrentTab().stopPageLoad();
        }
        closeDrawer();
    }

    /**
     * The adapter restores the most recently closed tab. The drawer hides this entry while the
     * undo queue is empty.
     */
    public void onUndoCloseTabMenuButton(View view) {
        this.tabAdapter.undoCloseTab();
        closeDrawer();
    }

    // Shows a blocking progress dialog until the user has authenticated.
    private class AuthWaitTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;

        AuthWaitTask() {
        }

        /**
         * Polls authenticated every 100 ms on the background thread. An interrupt is ignored and
         * the loop keeps waiting, and the returned value is 0 in every case.
         */
        protected Integer waitForAuthentication(Void... voids) {
            int result = 0;

            while (!MainActivity.authenticated) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            return result;
        }

        /**
         * The result is not used. The dialog reference is cleared after dismissal.
         */
        protected void dismissWaitDialog(Integer result) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        /**
         * AsyncTask runs this off the UI thread, so the wait does not freeze the screen while the
         * spinner is shown.
         */
        protected Integer doInBackground(Void[] params) {
            return waitForAuthentication(params);
        }

        /**
         * Runs on the UI thread once the poll sees authenticated and removes the spinner.
         */
        protected void onPostExecute(Integer result) {
            dismissWaitDialog(result);
        }

        /**
         * Runs on the UI thread before the background wait starts. The dialog cannot be cancelled,
         * so it blocks the screen until authentication completes.
         */
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(MainActivity.this);
            this.progressDialog.setTitle(StringIds.unlockWaitTitle);
            this.progressDialog.setMessage(MainActivity.this.getString(StringIds.unlockWaitMessage));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }
}
