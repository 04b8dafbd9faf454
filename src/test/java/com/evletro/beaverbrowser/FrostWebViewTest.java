/*
 * Checks FrostWebView's long-press menu and its loadUrl address handling in a freshly started
 * MainActivity. A long-press is imitated by setting the shadow's hit-test result and then sending
 * the "url" reply message to the view's private handler. After the looper is drained, the newest
 * dialog is the menu. Menu items are checked by label before being clicked, and results are read
 * from tabs, the clipboard and notifications.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView.HitTestResult;

import androidx.appcompat.app.AlertDialog;

import app.settings.StringIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrostWebViewTest {
    private static final String IMAGE = "https://a.test/pic.png";
    /**
     * Also the expected result of loading "a.test/page" without a scheme.
     */
    private static final String LINK = "https://a.test/page";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Long-presses a node: the engine's part of requestFocusNodeHref hands the node's href back. */
    private static AlertDialog longPress(FrostWebView view, int type, String extra, String href) throws Exception {
        // Set before the reply so the handler sees the node type and its extra, the image source
        // here.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // The handler is private, so it is reached by reflection; its message carries the href in
        // a "url" bundle entry.
        Field field = FrostWebView.class.getDeclaredField("longPressHandler");
        field.setAccessible(true);
        Message msg = ((Handler) field.get(view)).obtainMessage();
        Bundle data = new Bundle();
        data.putString("url", href);
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(AlertDialog menu, int item, int label) {
        // The label is checked first, so a reordered menu fails here instead of clicking the wrong
        // entry.
        assertEquals(activity.getString(label), menu.getListView().getAdapter().getItem(item));
        menu.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkMenuOpensBehindOrInFrontViewsImageAndCopiesLink() throws Exception {
        MainActivity.authenticated = false;
        FrostWebView view = activity.getCurrentWebView();
        AlertDialog menu = longPress(view, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, IMAGE, LINK);
        // While locked, an image link's menu has four entries; item 0 opens the link in a
        // background tab at index 1 and tab 0 stays current.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        pick(menu, 0, StringIds.openLinkInBackground);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(LINK, activity.tabAdapter.tabs.get(1).url);

        // Item 2 on an image link opens the image itself in another background tab, index 2.
        pick(longPress(view, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, IMAGE, LINK), 2, StringIds.viewImage);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(IMAGE, activity.tabAdapter.tabs.get(2).url);

        // For a plain link, item 2 copies the link to the clipboard.
        pick(longPress(view, HitTestResult.SRC_ANCHOR_TYPE, LINK, LINK), 2, StringIds.copyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 1 opens the link in a fourth tab and makes it current.
        pick(longPress(view, HitTestResult.SRC_ANCHOR_TYPE, LINK, LINK), 1, StringIds.openLinkInForeground);
        assertEquals(4, activity.tabAdapter.getCount());
        assertEquals(LINK, activity.getCurrentTab().url);
    }

    @Test
    public void unlockedMenuSavesTheImageToTheStash() throws Exception {
        // Unlocked, the image link's menu gains the vault entries at positions 4 and 5.
        MainActivity.authenticated = true;
        // The save is held back, so its failure cannot dismiss the notification before it is read.
        List<Runnable> saves = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        AlertDialog menu = longPress(activity.getCurrentWebView(), HitTestResult.SRC_IMAGE_ANCHOR_TYPE, IMAGE, "https://a.test/big.jpg");
        assertEquals(activity.getString(StringIds.saveLinkedImageToVault), menu.getListView().getAdapter().getItem(5));
        pick(menu, 4, StringIds.saveImageToVault);
        // Exactly one save task is queued and never run, while the "saving image" notification is
        // already posted.
        assertEquals(1, saves.size());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(StringIds.savingImage),
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void loadUrlPrefixesHttpsOnlyToAddressesWithoutAScheme() {
        FrostWebView view = activity.getCurrentWebView();
        // Addresses that already carry a scheme are passed through unchanged.
        for (String url : new String[] {"about:blank", "content://files.test/page.html", "intent:#Intent;end"}) {
            view.loadUrl(url);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
        view.loadUrl("a.test/page");
        assertEquals(LINK, shadowOf(view).getLastLoadedUrl());
    }
}
