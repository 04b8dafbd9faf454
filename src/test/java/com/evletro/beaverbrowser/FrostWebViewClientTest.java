/*
 * Checks the browser's WebViewClient through the first tab of a freshly started MainActivity.
 * Engine events are imitated by calling the client's callbacks in the order the engine would.
 * Dialogs are answered by pressing their buttons and draining the looper. Each test then inspects
 * the tab chip, history, started intents, tabs and the handlers' recorded answers. Preference
 * changes use commit so that the next callback already sees them.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.ViewIds;

import com.evletro.beaverbrowser.ui.BrowserTab;
import com.evletro.beaverbrowser.ui.CircleProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class FrostWebViewClientTest {
    /**
     * Records the client's answer as "user:password" or "cancel" instead of reaching a real
     * engine.
     */
    static class Auth extends HttpAuthHandler {
        String answer;
        @Override public void proceed(String user, String password) { answer = user + ":" + password; }
        @Override public void cancel() { answer = "cancel"; }
    }

    /**
     * Records "proceed" or "cancel"; null means no answer has been given yet.
     */
    static class Ssl extends SslErrorHandler {
        String answer;
        @Override public void proceed() { answer = "proceed"; }
        @Override public void cancel() { answer = "cancel"; }
    }

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BrowserFragment tab = activity.getCurrentTab();
    /**
     * Tab and client are those of the first tab at construction; tests that open tabs keep acting
     * on this one unless they fetch another.
     */
    private final WebViewClient client = shadowOf(tab.webView).getWebViewClient();

    /**
     * Presses a button on the newest dialog and drains the looper so the button's posted work
     * runs; the dialog is returned so later checks can compare identity.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pageLoadShowsUrlSpinnerProgressIconTitleAndRecordsHistory() {
        MainActivity.authenticated = true;
        WebChromeClient chrome = shadowOf(tab.webView).getWebChromeClient();
        BrowserTab chip = (BrowserTab) activity.tabStrip.getTab(activity.viewPager.getCurrentItem());
        TextView title = chip.findViewById(ViewIds.tabTitle);
        CircleProgress spinner = chip.findViewById(ViewIds.tabSpinner);

        tab.loadUrl("http://www.pages.test/a");
        client.onPageStarted(tab.webView, "http://www.pages.test/a", null);
        assertEquals("pages.test/a", title.getText().toString());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        chrome.onProgressChanged(tab.webView, 40);
        assertEquals(40, spinner.getProgress());
        chrome.onReceivedIcon(tab.webView, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // The page title replaces the address in the chip once it arrives.
        chrome.onReceivedTitle(tab.webView, "Pages test");
        assertEquals("Pages test", title.getText().toString());
        // Finishing hides the spinner and shows the favicon received earlier.
        client.onPageFinished(tab.webView, "http://www.pages.test/a");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, chip.findViewById(ViewIds.tabFavicon).getVisibility());

        // History keeps the page under the title from onReceivedTitle, found by searching
        // "pages.test" with at most 10 rows.
        Cursor history = MainApplication.database.searchSuggestions("pages.test", 10);
        assertTrue(history.moveToFirst());
        assertEquals("Pages test", history.getString(history.getColumnIndexOrThrow("title")));
        history.close();
    }

    @Test
    public void linksGoToMailIntentAndImageTabsAndAdsGetAnEmptyAnswer() throws Exception {
        // True means the web view does not load the link; mailto becomes ACTION_SEND with the
        // address as the first EXTRA_EMAIL entry.
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, "mailto:me@pages.test?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@pages.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, "intent://scan/#Intent;scheme=zxing;package=app.scanner.test;end"));
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());

        // By default an image link loads in place; with "imglnkPref" set to "2" it opens in a new
        // tab at index 1 while the current tab stays.
        assertFalse(client.shouldOverrideUrlLoading(tab.webView, "https://pages.test/cat.png"));
        MainApplication.browserPrefs.edit().putString("imglnkPref", "2").commit();
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, "https://pages.test/cat.png"));
        assertSame(tab, activity.getCurrentTab());
        assertEquals("https://pages.test/cat.png", activity.tabAdapter.tabs.get(1).url);

        // The ad filter fills in the background, so this waits up to 100 rounds of 50 ms, about 5
        // seconds, until a known ad host is recognised.
        for (int i = 0; i < 100 && !MainApplication.adFilter.isUrlAd("https://doubleclick.net/"); i++) Thread.sleep(50);
        // A request to a subdomain of a listed host is answered with an empty stream (the first
        // read is -1), while null for other hosts lets the engine load normally.
        assertEquals(-1, client.shouldInterceptRequest(tab.webView, request("https://ad.doubleclick.net/x.js")).getData().read());
        assertNull(client.shouldInterceptRequest(tab.webView, request("https://pages.test/x.js")));
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is answered; every other method returns null, which would fail if the client
        // called one returning a primitive.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void authDialogHandsTheTypedCredentialsOnOrCancels() {
        Auth handler = new Auth();
        // The auth dialog's two fields feed proceed when the positive button is pressed.
        client.onReceivedHttpAuthRequest(tab.webView, handler, "pages.test", "realm");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.authUsername)).setText("ann");
        ((EditText) dialog.findViewById(ViewIds.authPassword)).setText("secret");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ann:secret", handler.answer);

        client.onReceivedHttpAuthRequest(tab.webView, handler, "pages.test", "realm");
        // The neutral button cancels the request.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("cancel", handler.answer);
    }

    @Test
    public void sslErrorsAskWhileTheSettingWarnsElseProceed() {
        // An untrusted error with no certificate; only its type and URL matter here.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://self-signed.test/");
        Ssl handler = new Ssl();
        client.onReceivedSslError(tab.webView, handler, error);
        // With the warning setting on, the client waits for the dialog instead of answering.
        assertNull(handler.answer);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", handler.answer);

        client.onReceivedSslError(tab.webView, handler, error);
        // Proceeding is remembered for the tab: the next error on it proceeds at once without a
        // new dialog.
        AlertDialog shown = click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("proceed", handler.answer);
        Ssl later = new Ssl();
        client.onReceivedSslError(tab.webView, later, error);
        assertEquals("proceed", later.answer);

        // With "certErrorPref" off, a tab added afterwards proceeds silently; addTab returns the
        // new tab's index.
        MainApplication.browserPrefs.edit().putBoolean("certErrorPref", false).commit();
        BrowserFragment quiet = activity.tabAdapter.tabs.get(activity.tabAdapter.addTab("https://b.test/", true));
        Ssl silent = new Ssl();
        shadowOf(quiet.webView).getWebViewClient().onReceivedSslError(quiet.webView, silent, error);
        assertEquals("proceed", silent.answer);
        // No dialog has appeared since the neutral click, for the remembered case or the silent
        // one.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
