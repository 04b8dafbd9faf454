/*
 * Robolectric tests of DownloadTask, which fetches an image, stores it in the vault and reports
 * progress in a notification. A local HTTP server serves the bytes placed in files and records the
 * Referer and User-Agent headers it receives. Images are saved either through a long press on the
 * page's WebView followed by the context menu, or by calling the task directly. Stored images are
 * read back as the database header joined to the rest of the file in the app folder. Their size
 * and JPEG signature are then checked, along with the thumbnail and any notification or toast left
 * behind.
 */
package app.database;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import app.settings.StringIds;

import com.evletro.beaverbrowser.FrostWebView;
import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTaskTest.WebEngine.class)
public class DownloadTaskTest {

    /** The web engine's part of a long press: it answers requestFocusNodeHref (no link here). */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            hrefMsg.sendToTarget();
        }
    }

    /**
     * Plain HTTP on a random loopback port; the port is only known after start.
     */
    private HttpServer server;
    /**
     * Response bodies keyed by request path without its leading slash; any other path gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Headers of the most recent request, overwritten on every request.
     */
    private String referer, userAgent;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // "/photo.png" becomes "photo.png", the key used in files.
            String name = exchange.getRequestURI().getPath().substring(1);
            referer = exchange.getRequestHeaders().getFirst("Referer");
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = files.get(name);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The content type follows the file extension: .gif files are sent as image/gif
                // and everything else as image/png, including the HTML body used in the failure
                // test.
                exchange.getResponseHeaders().add("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marks the session as unlocked, so vault actions run without a password prompt.
        MainActivity.authenticated = true;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * A solid-colour PNG of the given size; PNG is lossless, so the quality argument of 0 has no
     * effect on the result.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    /**
     * Ids come in ascending order here, so the last row is the newest image; -1 means none was
     * stored.
     */
    private int lastImageId() {
        Cursor ids = MainApplication.database.getImageIds();
        int id = ids.moveToLast() ? ids.getInt(0) : -1;
        ids.close();
        return id;
    }

    /** The stored image: its header from the database followed by the rest from the app folder. */
    private byte[] stored(int id) throws Exception {
        Cursor row = MainApplication.database.getImage(id);
        row.moveToFirst();
        byte[] header = row.getBlob(row.getColumnIndex("image"));
        row.close();
        byte[] rest = Files.readAllBytes(new File(StorageHelper.getAppFolder(activity), "" + id).toPath());
        byte[] all = Arrays.copyOf(header, header.length + rest.length);
        System.arraycopy(rest, 0, all, header.length, rest.length);
        return all;
    }

    /**
     * Decodes only the bounds, not the pixels, and treats the leading bytes 0xFF 0xD8 as the JPEG
     * signature.
     */
    private static String size(byte[] image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        boolean jpeg = (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        return bounds.outWidth + "x" + bounds.outHeight + (jpeg ? " image/jpeg" : " not JPEG");
    }

    /**
     * Notification id 7 on the "vault_download" channel, with the activity as context.
     */
    private DownloadTask task() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        return new DownloadTask(manager, new NotificationCompat.Builder(activity, "vault_download"), 7, activity);
    }

    /**
     * Waits up to 400 times 25 ms (10 seconds), idling the main looper each time so the task's
     * main-thread steps, including cancelling the notification, can run.
     */
    private void awaitNoNotification() throws InterruptedException {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (int i = 0; i < 400 && !shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Long press on an image of the page, then "Save image to vault" in the menu. */
    private void saveFromPage(String imageUrl) {
        FrostWebView webView = activity.getCurrentWebView();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1); // View image, Save image to vault
    }

    @Test
    public void longPressSavesTheImageScaledAsJpegIntoTheDownloadFolder() throws Exception {
        // 3000x1000 is expected to come out halved at 1500x500, while 2800 wide is kept (see the
        // cases below), so a ratio of 1.46 to 2048 rounds to sample 2 and 1.37 to sample 1.
        files.put("photo.png", png(3000, 1000));
        // The download folder preference holds the new folder id as a string, and the count below
        // is taken for that folder.
        MainApplication.galleryPrefs.edit().putString("downfolderPref", "" + MainApplication.database.insertFolder("Web")).commit();
        saveFromPage(url("photo.png"));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification saving = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("vault_download", saving.getChannelId());
        // While the task runs, the notification is on the vault channel with the "saving image"
        // title.
        assertEquals(activity.getString(StringIds.savingImage), shadowOf(saving).getContentTitle());
        awaitNoNotification();

        // The request carries the current page as Referer and the app's own user agent string.
        assertEquals(activity.getCurrentWebView().getUrl(), referer);
        assertEquals(activity.getString(StringIds.userAgent), userAgent);
        int id = lastImageId();
        assertEquals(1, MainApplication.database.countImagesInFolder(MainApplication.galleryPrefs.getString("downfolderPref", "")));
        assertEquals("1500x500 image/jpeg", size(stored(id)));
        // The thumbnail is a quarter of 1500x500, putting its shorter edge, 125, near 120.
        assertEquals("375x125 image/jpeg", size(MainApplication.database.getImageThumbnail(id)));
    }

    @Test
    public void scalingKeepsTheNearestPowerOfTwoAndThumbnailsFollowTheShorterEdge() throws Exception {
        // 120dp at the test's density is 120 px: the thumbnail's shorter edge lands near it.
        String[][] cases = {
                {"2048", "1000", "2048x1000", "256x125"}, // not over 2048: kept as it is
                {"2800", "600", "2800x600", "700x150"},   // 2800/2048 rounds to sample 1: kept
                {"600", "600", "600x600", "150x150"},     // square: the thumbnail is scaled too
        };
        // Thumbnail factors are powers of two that bring the shorter edge near 120: 1000/8=125,
        // 600/4=150.
        for (String[] c : cases) {
            byte[] image = png(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            // A return value of 0 is expected for every case.
            assertEquals(0, task().saveScaledImage(new java.io.ByteArrayInputStream(image), "1", image.length));
            int id = lastImageId();
            assertEquals(c[2] + " image/jpeg", size(stored(id)));
            assertEquals(c[3] + " image/jpeg", size(MainApplication.database.getImageThumbnail(id)));
        }
    }

    @Test
    public void aGifIsStoredAsItIsUpToTheNativeDecoder() throws Exception {
        // A "GIF89a" signature followed by filler bytes: enough to be taken as a GIF, but not a
        // decodable image.
        byte[] gif = new byte[3000];
        System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
        Arrays.fill(gif, 6, gif.length, (byte) 7);
        files.put("anim.gif", gif);
        DownloadTask task = task();
        task.execute(url("anim.gif"), null);
        try {
            // get waits for the background work; the expected failure comes after the image bytes
            // are stored.
            task.get();
        } catch (java.util.concurrent.ExecutionException decoderMissing) {
            // The thumbnail needs android-gif-drawable's native decoder, which the JVM cannot load.
        }
        // The GIF is stored byte for byte, with no scaling or JPEG conversion.
        assertArrayEquals(gif, stored(lastImageId()));
    }

    @Test
    public void failuresShowTheirErrorAndClearTheNotification() throws Exception {
        // An HTML body served as image/png, to show that content which does not decode is
        // rejected.
        files.put("page.png", "<html>not an image</html>".getBytes());
        String error = activity.getString(StringIds.errorTitle) + ": ";
        String[][] cases = {
                {url("missing.png"), error + activity.getString(StringIds.downloadFailed)},
                {url("page.png"), error + activity.getString(StringIds.downloadFailed)},
                {"http://127.0.0.1:9/refused.png", error + "IOException"},
        };
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String[] c : cases) {
            saveFromPage(c[0]);
            awaitNoNotification();
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }

        // Folder id 999 was never created, so the save ends in an error dialog rather than a
        // toast.
        MainApplication.galleryPrefs.edit().putString("downfolderPref", "999").commit();
        saveFromPage(url("photo.png"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringIds.saveErrorMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
