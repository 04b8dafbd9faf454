/*
 * Refreshes the downloaded filter list when the stored timestamp is more than 30 days old. The
 * constructor checks the age, removes a leftover temp file and enqueues an OkHttp request for the
 * URL from preferences, falling back to a string resource. The callback writes the body to
 * adfilter.tmp, deletes the old adfilter.txt, renames the temp file into place and only then
 * records the new timestamp. Any failed step leaves the timestamp as it was, so the next
 * construction tries again. AdFilter reads the new file only on its next load.
 */
package app.database;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.StringIds;

import com.evletro.beaverbrowser.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

public class AdFilterUpdater {
    /**
     * 2592000000 ms is 30 × 24 × 3600 × 1000; a stored "0" always passes the check, so a reset
     * timestamp forces a download.
     */
    public AdFilterUpdater(Context context) {
        // Refresh the filter list once the last download is older than 30 days
        if (getLastUpdate() + 2592000000L < Calendar.getInstance().getTimeInMillis()) {
            try {
                // Downloads only when no temp file is left or it was deleted; a failed delete
                // skips this attempt.
                if (deleteTempFilter(context)) downloadFilter(context);
            } catch (Exception ignored) {
            }
        }
    }

    private boolean deleteOldFilter(Context context) {
        File testFile = new File(StorageHelper.getAppFolder(context).getAbsolutePath() + "/adfilter.txt");
        // Also true when there is nothing to delete, so a missing list never blocks the swap.
        return testFile.exists() && !testFile.isDirectory() ? testFile.delete() : true;
    }

    private boolean deleteTempFilter(Context context) {
        File testFile = new File(StorageHelper.getAppFolder(context).getAbsolutePath() + "/adfilter.tmp");
        return testFile.exists() && !testFile.isDirectory() ? testFile.delete() : true;
    }

    private void downloadFilter(final Context context) {
        // Only the modern and compatible TLS specs are allowed, with no cleartext spec, so the
        // list URL must use HTTPS.
        final OkHttpClient client = new OkHttpClient().newBuilder().connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)).build();
        client.newCall(new Request.Builder().url(MainApplication.browserPrefs.getString("adfilterurl", context.getString(StringIds.adFilterUrl)))
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Only logged; the timestamp stays old, so the next check retries.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status ends the callback before any file is touched.
                        if (!response.isSuccessful()) throw new IOException("Failed to download file: " + response);
                        File appFolder = StorageHelper.ensureAppFolder(context);
                        // If the folder is missing or not writable, nothing is saved and the
                        // timestamp is left unchanged.
                        if (appFolder != null && appFolder.canWrite()) {
                            File tempFile = new File(appFolder, "adfilter.tmp");
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            try {
                                // The whole body is loaded into memory before it is written.
                                fos.write(response.body().bytes());
                            } finally {
                                fos.close();
                            }
                            // The timestamp is saved only after the old list is gone and the
                            // rename succeeded, so an incomplete swap is retried later.
                            if (deleteOldFilter(context) && tempFile.renameTo(new File(appFolder, "adfilter.txt"))) {
                                saveUpdateTimestamp();
                            }
                        }
                    }
                });
    }

    private long saveUpdateTimestamp() {
        long currTime = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
        editor.putString("adfiltertstamp", Long.toString(currTime));
        editor.apply();
        return currTime;
    }

    private long getLastUpdate() {
        // Stored as a string; the default "0" means the list was never updated.
        return Long.valueOf(MainApplication.browserPrefs.getString("adfiltertstamp", "0")).longValue();
    }
}
