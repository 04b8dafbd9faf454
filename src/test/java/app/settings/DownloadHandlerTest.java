/*
 * Checks how the browser handles a page's download request, with a local HTTP server standing in
 * for the remote site. The server answers every path with headers only: paths not ending in ".mp4"
 * carry a Content-Disposition naming report.pdf, so the file name can come either from that header
 * or from the URL. Each test starts a fresh main activity and calls the current WebView's download
 * listener directly. It then waits for the dialog shown once the name fetch ends and presses its
 * buttons. Results are read from the shadow DownloadManager's queued requests, started intents and
 * toasts.
 */
package app.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evletro.beaverbrowser.MainActivity;
import com.karumi.dexter.DexterActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port; tests build their URLs from
        // server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith(".mp4")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            }
            // A length of -1 means no response body, so only the status and headers are sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    @After
    public void stop() {
        // Stop delay 0 closes the server at once, so the next test can bind a new one.
        server.stop(0);
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s), idling the main looper each time so results
     * posted from the background name fetch get delivered.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The page starts a download; returns the dialog shown once the name is fetched. */
    private AlertDialog download(String url, String mimeType, long length) throws InterruptedException {
        // Arguments are url, user agent, content disposition (null here, so the name comes from
        // the server or the URL), mime type and length.
        shadowOf(activity.getCurrentWebView()).getDownloadListener().onDownloadStart(url, "ua", null, mimeType, length);
        // The dialog shows only after the name fetch ends, so this waits until it is on screen.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Dialog buttons deliver their click through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Reads the newest request, the one the last button press enqueued.
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1)); // ids count from 0 here
    }

    @Test
    public void downloadAsksThroughDexterThenEnqueuesTheNamedFile() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7";
        // 2,500,000 bytes is the size behind the "2.5 MB" label checked below, which is 2,500,000
        // / 1,000,000.
        shadowOf(activity.getCurrentWebView()).getDownloadListener().onDownloadStart(url, "ua", null, "application/pdf", 2500000);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Not granted (as on API 33+): Dexter asks in its own activity, the answer is no, and
        // the dialog is still shown.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[1]);
        // -1 is PackageManager.PERMISSION_DENIED, so both requested permissions are refused.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name comes from the server's Content-Disposition header, not from the URL path
        // "/get".
        assertEquals("report.pdf", text(dialog, ViewIds.downloadFileName));
        assertEquals("2.5 MB", text(dialog, ViewIds.downloadFileSize));
        // Neutral is the download button: it queues a request titled with the fetched name, with
        // the page URL as description and the public Download folder as destination.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals("report.pdf", request.getTitle());
        assertEquals(url, request.getDescription());
        assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));
    }

    @Test
    public void viewOpensTheFileElseOffersToDownloadIt() throws Exception {
        // Granted up front, so no Dexter screen comes between the listener call and the dialog.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without Content-Disposition the name comes from the URL; the size is unknown.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/clip.mp4";
        AlertDialog dialog = download(url, "application/octet-stream", -1);
        assertEquals("clip.mp4", text(dialog, ViewIds.downloadFileName));
        assertEquals("unknown file size", text(dialog, ViewIds.downloadFileSize));
        // Positive is the view button: it starts ACTION_VIEW on the URL itself, with the type
        // taken from the name's extension rather than the page's octet-stream type.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertEquals("video/mp4", view.getType());
        // The flags must match exactly, so the viewer leaves no entry in recents or history.
        assertEquals(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());

        // The name fetch fails (closed port): the name is guessed. No app opens the type, so
        // the no-viewer dialog offers the download instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        press(download("http://127.0.0.1:9/media/clip.mp4", "video/mp4", -1), DialogInterface.BUTTON_POSITIVE);
        AlertDialog noViewer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(noViewer, ViewIds.noViewerMessage).contains("video/mp4"));
        // Positive on the no-viewer dialog downloads instead, keeping the name guessed from the
        // URL.
        press(noViewer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("clip.mp4", lastRequest().getTitle());
    }

    @Test
    public void imagesShowInlineAndAnUndownloadableUrlToasts() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The blob: prefix is dropped and the quote in the URL is escaped as &quot;, so it cannot
        // end the src attribute; the upper-case "image/PNG" is still treated as an image and shown
        // inline, without any dialog.
        shadowOf(activity.getCurrentWebView()).getDownloadListener()
                .onDownloadStart("blob:https://example.org/a\".png", "ua", null, "image/PNG", 10);
        assertEquals("<html><body><img src=\"https://example.org/a&quot;.png\"/></body></html>",
                shadowOf(activity.getCurrentWebView()).getLastLoadDataWithBaseURL().data);

        // A data: URL gets the dialog, but the download step fails and shows the error toast.
        AlertDialog dialog = download("data:text/plain;base64,SGk=", "text/plain", 2);
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Error Downloading File", ShadowToast.getTextOfLatestToast());
        // Pressed once the activity is collected: the error has nowhere to show, and no crash.
        dialog = download("data:text/plain;base64,SGk=", "text/plain", 2);
        ((DownloadHandler) shadowOf(activity.getCurrentWebView()).getDownloadListener()).activityRef.clear();
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        // The count stays at 1: only the first failure made a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
