/*
 * Looks up a download file name for one URL on a background thread and passes it to an optional
 * callback on the UI thread. The name comes from the Content-Disposition header of an HTTP request
 * to the first URL, or from URLUtil.guessFileName when that header is absent.
 */
package app.database;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileNameFetchTask extends AsyncTask<String, Void, String> {

    public interface FileNameCallback {
        void onFileNameReady(String fileName);
    }

    private final FileNameCallback callback;

    public FileNameFetchTask(FileNameCallback callback) {
        this.callback = callback;
    }

    protected String fetchFileName(String... urls) {
        String fileName = null;
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            conn.setInstanceFollowRedirects(false);
            String disposition = conn.getHeaderField("Content-Disposition");
            conn.disconnect();
            if (disposition != null) {
                // Keeps the text after the last filename=, without quotes: attachment;
                // filename="a.pdf" gives a.pdf. A header without filename= does not match and is
                // returned whole.
                fileName = disposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1" );
            } else {
                fileName = URLUtil.guessFileName(urls[0], null, null);
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        }
        catch (IOException ioe) {}
        return fileName;
    }

    protected void deliverResult(String fileName) {
        super.onPostExecute(fileName);
        if (callback != null) {
            callback.onFileNameReady(fileName);
        }
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override protected String doInBackground(String[] urls) {
        return fetchFileName(urls);
    }

    @Override protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
