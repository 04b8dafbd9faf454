/*
 * Launches the browser under Robolectric the way the launcher would, optionally hands it a link as
 * a later VIEW intent, then reports the tab count, the current URL and the titles, and saves a
 * picture of the window. Everything runs on Robolectric's paused main looper, so the looper is
 * drained once after setup and the optional intent. Only then are the activity's state and its
 * drawn window read.
 */
package com.evletro.beaverbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host's part only. Robolectric starts the app and MainActivity as
 * the launcher does (MountedStorage marks external storage mounted first). With -Durl=... the link
 * then comes as another app sends it: a VIEW intent to the running MainActivity (a clean install
 * shows the tutorial in the first tab whatever the launch intent holds). It prints what the screen
 * holds and writes target/browser-start.png. Named so that the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowserStart {
    @Test
    public void start() throws Exception {
        // A missing or empty url property skips the VIEW intent, leaving only the launcher start.
        String url = System.getProperty("url");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        if (url != null && !url.isEmpty()) {
            // newIntent delivers to the already-created activity, like a link from another app
            // reaching a running browser, rather than starting a fresh one.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Drains work posted during setup and by the new intent so the tab, URL and title reads
        // below see its result.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        WebView webView = activity.getCurrentWebView();
        System.out.println("Tabs: " + activity.tabAdapter.getCount());
        // The URL is what Robolectric's shadow recorded as last passed to loadUrl; no page is
        // actually fetched.
        System.out.println("Current URL: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("Title: " + activity.getTitle()
                + (webView == null ? "" : ", page title: " + webView.getTitle()));

        View decor = activity.getWindow().getDecorView();
        // Sized to the decor's laid-out size; the qualifiers give a 360 by 640 dp screen at xhdpi
        // (2 px per dp), so at most 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if the target folder does not
        // exist.
        File png = new File("target/browser-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
