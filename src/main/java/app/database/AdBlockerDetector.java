/*
 * Checks whether ad blocking is active on the device with three independent probes: installed
 * packages from a fixed list, DNS answers for ad-serving hosts that come back as wildcard,
 * link-local or loopback addresses, and ad keywords in a readable hosts file. detect runs all
 * three in that order against one shared DetectionResult, and each probe overwrites it on a hit.
 * The result therefore describes the last probe that matched, while the returned boolean is true
 * if any probe matched. detectAsync runs detect on an AsyncTask background thread and hands the
 * outcome to a listener on the main thread.
 */
package app.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

public class AdBlockerDetector {
    /**
     * NONE is what detect writes before probing; each other value names the probe that last filled
     * the result.
     */
    private enum DetectionType {
        NONE, BY_HOSTS_FILE, BY_APP_NAME, BY_HOST_RESOLUTION, BY_LOCAL_PROXY
    }

    /**
     * matchedValue holds a package name, a host name or a hosts-file path depending on the probe;
     * resolvedAddress holds the resolved IP or the matching hosts-file line, and stays empty for a
     * package match.
     */
    public static class DetectionResult {
        public DetectionType type;
        public String matchedValue;
        public String resolvedAddress;
    }

    /**
     * Called from onPostExecute, so on the main thread, with the shared result object that detect
     * filled.
     */
    public interface DetectionListener {
        void onDetectionResult(boolean isDetected, DetectionResult result);
    }

    /**
     * Compared exactly through PackageManager; the first installed package in this order stops the
     * scan.
     */
    private static final String[] adBlockerPackages = {
            "com.adguard.android",
            "com.atejapps.advanish",
            "com.atejapps.advanishlite",
            "com.bigtincan.android.adfree",
            "com.jrummy.apps.ad.blocker",
            "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity",
            "com.savageorgiev.blockthis",
            "com.seven.adclear",
            "de.resolution.blockit",
            "de.ub0r.android.adBlock",
            "eu.faircode.netguard",
            "net.xdevelop.adblocker",
            "net.xdevelop.adblocker_t",
            "org.adaway",
            "org.adblockplus.android",
            "org.czzsunset.adblock",
            "org.jak_linux.dns66",
            "pl.adblocker.free",
            "tw.fatminmin.xposed.minminguard"
    };

    /**
     * Resolved one at a time in this order; the first one whose answer is a local address counts
     * as a hit.
     */
    private static final String[] adHosts = {
            "a.admob.com",
            "mm.admob.com",
            "p.admob.com",
            "r.admob.com",
            "mmv.admob.com",
            "aax-fe-sin.amazon-adsystem.com",
            "rcm-na.amazon-adsystem.com",
            "aax-us-east.amazon-adsystem.com",
            "ir-na.amazon-adsystem.com",
            "aax-eu.amazon-adsystem.com"
    };

    /**
     * Only the first readable path in this list is scanned; later ones are ignored even if they
     * exist.
     */
    private static final String[] hostsFiles = {
            "/etc/hosts",
            "/system/etc/hosts",
            "/data/data/hosts"
    };

    /**
     * Plain substring tests, so a keyword anywhere in a line matches, including subdomains and
     * longer names.
     */
    private static final String[] adKeywords = {
            "admob",
            "amazon-adsystem"
    };

    /**
     * Weak, so a collected context makes isAppInstalled report false and the package probe finds
     * nothing.
     */
    private WeakReference<Context> contextRef;

    public AdBlockerDetector(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private boolean isAppInstalled(String packageName) {
        // getPackageInfo throws when the package is absent; every exception is mapped to false, so
        // absence and errors look the same.
        try {
            Context context = contextRef.get();
            return context != null && context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean checkAppNames(DetectionResult result) {
        if (contextRef == null) return false;
        for (String packageName : adBlockerPackages) {
            if (isAppInstalled(packageName)) {
                if (result != null) {
                    result.type = DetectionType.BY_APP_NAME;
                    result.matchedValue = packageName;
                }
                return true;
            }
        }
        return false;
    }

    private String resolveHost(String hostName) {
        try {
            // getByName does a blocking DNS lookup, which is why detect is run off the main thread
            // by detectAsync; unknown hosts and network errors land in the empty catch and give
            // null.
            InetAddress address = InetAddress.getByName(hostName);
            if (address != null && (address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress())) {
                return address.getHostAddress();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private boolean checkHostName(DetectionResult result) {
        for (String hostName : adHosts) {
            String resolvedAddr = resolveHost(hostName);
            if (resolvedAddr != null) {
                if (result != null) {
                    result.type = DetectionType.BY_HOST_RESOLUTION;
                    result.matchedValue = hostName;
                    result.resolvedAddress = resolvedAddr;
                }
                return true;
            }
        }
        return false;
    }

    private boolean checkHostsFile(DetectionResult result) {
        // Only the first readable hosts file is scanned
        File hostsFile = null;
        for (String path : hostsFiles) {
            hostsFile = new File(path);
            if (hostsFile.canRead()) {
                break;
            }
            hostsFile = null;
        }
        if (hostsFile == null || !hostsFile.canRead()) return false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(hostsFile));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so blank lines and lines whose first non-space
                // character is '#' are skipped; a keyword in a trailing comment still matches.
                if (line.length() <= 0 || line.charAt(0) == '#') continue;
                for (String keyword : adKeywords) {
                    if (line.contains(keyword)) {
                        if (result != null) {
                            result.type = DetectionType.BY_HOSTS_FILE;
                            result.matchedValue = hostsFile.getAbsolutePath();
                            // The whole trimmed line, not just an address, is stored as the
                            // evidence.
                            result.resolvedAddress = line;
                        }
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // A read error reports no match, even if earlier lines were already scanned.
            return false;
        } finally {
            // Runs on every exit, including the early return on a match, so the file is always
            // released once opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Clears the fields first so a reused result object never keeps a match from an earlier call.
     */
    public boolean detect(DetectionResult result) {
        if (result != null) {
            result.type = DetectionType.NONE;
            result.matchedValue = "";
            result.resolvedAddress = "";
        }
        // The three calls are stored separately, so every probe runs even after an earlier hit;
        // the DNS lookups always happen, and a later hit replaces the earlier details.
        boolean appNames = checkAppNames(result);
        boolean hostName = checkHostName(result);
        boolean hostsFile = checkHostsFile(result);
        return appNames || hostName || hostsFile;
    }

    /**
     * Inner class, so it calls detect on the enclosing detector and keeps it reachable while
     * running.
     */
    private class DetectionTask extends AsyncTask {
        private DetectionResult result;
        private WeakReference<DetectionListener> listenerRef;

        DetectionTask(DetectionListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        /**
         * Catches Throwable so any failure, including a runtime error inside a probe, is reported
         * as not detected.
         */
        protected Boolean runDetection(Void... arg0) {
            try {
                this.result = new DetectionResult();
                return AdBlockerDetector.this.detect(this.result);
            } catch (Throwable e) {
                return false;
            }
        }

        protected void notifyListener(Boolean detected) {
            DetectionListener listener = this.listenerRef.get();
            // If the listener was collected while the task ran, the outcome is dropped silently.
            if (listener != null && detected != null) {
                listener.onDetectionResult(detected, this.result);
            }
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return runDetection((Void[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyListener((Boolean) result);
        }
    }

    public void detectAsync(DetectionListener listener) {
        // Each call starts a new task; results from concurrent calls are delivered independently.
        new DetectionTask(listener).execute(new Void[0]);
    }
}
