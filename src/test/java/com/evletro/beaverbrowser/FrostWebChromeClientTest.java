/*
 * Checks the browser's WebChromeClient in a freshly started MainActivity. It drives the client's
 * callbacks directly and drains the main looper to deliver posted work. It then asserts on tabs,
 * views, window flags and intents. The client is always fetched from the current web view, since
 * opening a pop-up tab changes which view is current.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.*;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings.StringIds;
import app.settings.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrostWebChromeClientTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with its own created and
     * resumed activity and one tab.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private WebChromeClient chrome() {
        // Read anew on each call because a pop-up tab becomes the current web view.
        return shadowOf(activity.getCurrentWebView()).getWebChromeClient();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals the given
        // text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Asks for a pop-up as the engine does; answers the transport, or null when nothing was sent back. */
    private WebView popup(boolean gesture) {
        List<Message> sent = new ArrayList<>();
        // Records messages in place of the web engine; the client sending the result message back
        // is what marks a pop-up as accepted.
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { sent.add(msg); }
        };
        WebView.WebViewTransport transport = activity.getCurrentWebView().new WebViewTransport();
        // onCreateWindow answers true whether or not the pop-up is then allowed; the difference
        // shows only in whether the message is sent.
        assertTrue(chrome().onCreateWindow(activity.getCurrentWebView(), false, gesture, Message.obtain(engine, 0, transport)));
        // The result message is delivered through the looper, so it must be drained before
        // checking sent.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.isEmpty() ? null : transport.getWebView();
    }

    @Test
    public void popupsOpenInANewTabOnAGestureOrWhenAllowedElseAreBlocked() {
        // With a user gesture the pop-up opens a second tab, which becomes current, and its view
        // is the one placed in the transport.
        WebView first = popup(true);
        assertEquals(2, activity.tabAdapter.getCount());
        assertSame(activity.getCurrentWebView(), first);

        // Without a gesture and with the default setting, no message is sent back, no tab is added
        // and a pop-up-blocked notice is shown.
        assertNull(popup(false));
        assertEquals(2, activity.tabAdapter.getCount());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(StringIds.popupBlocked)));

        // commit writes at once, so the next call already sees the block switched off and the
        // third tab opens without a gesture.
        MainApplication.browserPrefs.edit().putBoolean("popupblockPref2", false).commit();
        WebView allowed = popup(false);
        assertSame(activity.getCurrentWebView(), allowed);
        assertEquals(3, activity.tabAdapter.getCount());
    }

    @Test
    public void fullscreenVideoCoversTheScreenUntilBackOrTheVideoEnds() {
        View main = activity.findViewById(ViewIds.mainContent);
        ViewGroup container = activity.findViewById(ViewIds.fullscreenContainer);
        // One flag per custom view records whether its hide callback ran.
        boolean[] hidden = {false, false};

        FrameLayout video = new FrameLayout(activity);
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, main.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        // Showing a custom view hides the main content, puts the video first in the fullscreen
        // container and keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Back is consumed while a video is fullscreen; the hide runs through the looper.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Second round: the page reporting the end of its video through the "_VideoEnabledWebView"
        // JavaScript interface leaves fullscreen too.
        chrome().onShowCustomView(new FrameLayout(activity), () -> hidden[1] = true);
        ((FrostWebView.JavascriptInterface) shadowOf(activity.getCurrentWebView()).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden[1]);
        assertEquals(View.VISIBLE, main.getVisibility());
    }

    @Test
    public void fileChooserHandsBackEveryPickedFile() {
        List<Uri[]> picked = new ArrayList<>();
        // Every delivery to the callback is collected, so the test can check it fires once; the
        // chooser params are null.
        assertTrue(chrome().onShowFileChooser(activity.getCurrentWebView(), (ValueCallback<Uri[]>) picked::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The system chooser wraps an inner intent that allows picking several files.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent result = new Intent();
        ClipData files = ClipData.newRawUri("", Uri.parse("content://files.test/1"));
        files.addItem(new ClipData.Item(Uri.parse("content://files.test/2")));
        result.setClipData(files);
        // Delivered through the activity's result handling as the chooser would return it, with
        // both files in ClipData.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // A single callback carries both Uris in the ClipData's order, so the second file sits at
        // index 1.
        assertEquals(1, picked.size());
        assertEquals(2, picked.get(0).length);
        assertEquals("content://files.test/2", picked.get(0)[1].toString());
    }
}
