package app.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.evletro.beaverbrowser.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdFilter {
    /**
     * Filled by the loader thread and read by isUrlAd; entries are exact host strings with no
     * wildcards.
     */
    private final Set<String> blockedHosts = new HashSet<>();
    private boolean loaded = false;
    /**
     * Never cleared; it only receives answers computed after loading, so a cached entry always
     * reflects the full list.
     */
    private final Map<String, Boolean> matchCache = new HashMap<>();

    public AdFilter(Context context) {
        // loaded is always false on a new instance, so every construction starts a load.
        if (!loaded) loadFilterListAsync(context);
    }

    private InputStream openFilterStream(Context context) throws IOException {
        File testFile = new File(StorageHelper.getAppFolder(context).getAbsolutePath() + "/adfilter.txt");
        if (testFile.exists() && !testFile.isDirectory()) return Files.newInputStream(testFile.toPath());
        // Resetting the stored timestamp to "0" when falling back to the bundled asset makes
        // AdFilterUpdater treat the list as overdue and fetch a fresh copy.
        SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
        editor.putString("adfiltertstamp", "0");
        editor.apply();
        return context.getAssets().open("adfilter.txt");
    }

    private String normalizeHost(String url) throws URISyntaxException {
        String host = new URI(url).getHost();
        if (host == null) return url;
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Walks from the full host toward its parents and stops at the last two labels:
     * "a.b.example.com" checks itself, "b.example.com" and "example.com", never "com". A name with
     * no dot is looked up as it stands.
     */
    private boolean isHostBlocked(String hostName) {
        if (hostName.isEmpty()) return false;
        int start = hostName.indexOf(".");
        int index = start + 1;
        if (index < hostName.length() && hostName.indexOf(".", index) == -1) {
            return blockedHosts.contains(hostName);
        }
        if (start < 0) return false;
        return blockedHosts.contains(hostName) || (index < hostName.length() && isHostBlocked(hostName.substring(index)));
    }

    private void loadFilterListAsync(final Context context) {
        if (loaded) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream inputStream = AdFilter.this.openFilterStream(context);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Lines are kept verbatim without trimming, so an entry with stray spaces will
                    // never equal a normalized host.
                    for (String strLine = bufferedReader.readLine(); strLine != null; strLine = bufferedReader.readLine()) {
                        if (!strLine.isEmpty() && !strLine.startsWith("#")) {
                            AdFilter.this.blockedHosts.add(strLine);
                        }
                    }
                    bufferedReader.close();
                    // Set only after the whole list was read; an IOException leaves it false, so
                    // isUrlAd keeps returning false.
                    AdFilter.this.loaded = true;
                    // Runs on this background thread after each successful load; the updater
                    // decides for itself whether a download is due.
                    new AdFilterUpdater(context);
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    public boolean isUrlAd(String url) {
        String hostName;
        // The preference defaults to enabled when it was never set.
        if (!MainApplication.browserPrefs.getBoolean("adBlockPref", true) || !loaded) return false;
        try {
            hostName = normalizeHost(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!matchCache.containsKey(hostName)) {
            boolean matches = isHostBlocked(hostName);
            matchCache.put(hostName, Boolean.valueOf(matches));
            return matches;
        }
        return Boolean.TRUE.equals(matchCache.get(hostName));
    }
}
