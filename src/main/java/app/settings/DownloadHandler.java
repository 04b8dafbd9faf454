/*
 * Receives WebView download events and routes them. JPEG, GIF and PNG images are shown inline in
 * the web view. Anything else goes through a file name lookup, a storage permission check and a
 * confirmation dialog before startDownload queues it with the system DownloadManager. Both
 * references are weak, so once the activity is gone, onDownloadStart returns without doing
 * anything. mimeTypeFromName and formatFileSize are helpers that the dialog listeners share.
 */
package app.settings;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.FileNameFetchTask;

import com.evletro.beaverbrowser.FrostWebView;

import java.lang.ref.WeakReference;

public class DownloadHandler implements DownloadListener {

    /**
     * Package-visible because the permission and dialog listeners reach the activity through this
     * reference.
     */
    WeakReference<AppCompatActivity> activityRef;
    private WeakReference<FrostWebView> webViewRef;

    public DownloadHandler(FrostWebView webView, AppCompatActivity activity) {
        this.webViewRef = new WeakReference<>(webView);
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Guesses a MIME type from the text after the last dot, ignoring case; for example, "clip.MP4"
     * gives "video/mp4". A name with no dot, or an unlisted extension such as "gz" from
     * "a.tar.gz", gives an empty string, which callers treat as no match.
     */
    static String mimeTypeFromName(String url) {

        if (url.lastIndexOf('.') == -1) {
            return "";
        }
        String ext = url.substring(url.lastIndexOf('.') + 1, url.length());

        if (ext.equalsIgnoreCase("mp3")) return "audio/mpeg";
        if (ext.equalsIgnoreCase("aac")) return "audio/aac";
        if (ext.equalsIgnoreCase("wav")) return "audio/wav";
        if (ext.equalsIgnoreCase("ogg")) return "audio/ogg";
        if (ext.equalsIgnoreCase("mid")) return "audio/midi";
        if (ext.equalsIgnoreCase("midi")) return "audio/midi";
        if (ext.equalsIgnoreCase("wma")) return "audio/x-ms-wma";

        if (ext.equalsIgnoreCase("mp4")) return "video/mp4";
        if (ext.equalsIgnoreCase("avi")) return "video/x-msvideo";
        if (ext.equalsIgnoreCase("wmv")) return "video/x-ms-wmv";
        if (ext.equalsIgnoreCase("3gp")) return "video/3gpp";
        if (ext.equalsIgnoreCase("mov")) return "video/quicktime";
        if (ext.equalsIgnoreCase("flv")) return "video/x-flv";
        if (ext.equalsIgnoreCase("ts")) return "video/MP2T";

        return "";
    }

    /**
     * Formats a byte count with one decimal, where exp is the largest power of the unit that fits.
     * For example, 1500 with si gives exp 1, prefix "k" and "1.5 kB", and 1536 without si gives
     * "1.5 KiB". Anything below the unit, such as 999, stays in plain bytes.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public void startDownload(String url, String contentDisposition, String mimeType, String fileName){
        try {
            // A null activity makes this line throw NullPointerException, which the first catch
            // handles; the toast is then skipped because the activity is gone.
            DownloadManager downloadManager = (DownloadManager) activityRef.get().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.setDescription(url);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Forwards the WebView's cookies for this URL, so the DownloadManager request carries
            // the same session as the page.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            // Saves the file under the public Downloads folder, using the resolved file name as
            // given.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            downloadManager.enqueue(request);
        }
        catch (NullPointerException | IllegalArgumentException ignored) {
            // IllegalArgumentException covers URIs that DownloadManager.Request rejects, such as
            // non-HTTP schemes.
            if (activityRef.get() != null)
                Toast.makeText(activityRef.get().getApplicationContext(), "Error Downloading File", Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException ignored) {
        }
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength)
    {
        // The later steps need the activity for dialogs and for DownloadManager, so nothing is
        // done once it is gone.
        if (activityRef.get() == null)
        {
            return;
        }

        String strippedUrl = url;
        if (url.startsWith("blob:")) {
            strippedUrl = url.replace("blob:","");
        }

        // Show images directly in the web view when it is still available
        if ((mimeType.equalsIgnoreCase("image/jpg") || mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/gif") || mimeType.equalsIgnoreCase("image/png"))
                && webViewRef.get() != null)
        {
            final FrostWebView webView = webViewRef.get();
            final String imageUrl = strippedUrl;
            // The URL is HTML-escaped so that quotes in it cannot end the src attribute early.
            final String header = "<html><body><img src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/></body></html>";
            webView.loadDataWithBaseURL("", header, "text/html", "UTF-8", null);
        } else
        {
            // contentLength rides along on the callback so the dialog can show the size later.
            new FileNameFetchTask(new DownloadFilenameCallback(this, strippedUrl, contentDisposition, mimeType, contentLength)).execute(strippedUrl);
        }


    }
}
