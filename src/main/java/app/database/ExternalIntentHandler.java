package app.database;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;
import java.util.List;

/** Decides when to hand a URL off to another app instead of loading it in the browser,
 * and does the actual dispatch. */
public class ExternalIntentHandler {

    private final AppCompatActivity activity;

    public ExternalIntentHandler(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Is there a specialized handler for this URL, i.e. an activity whose
     * intent filter names at least one data authority?
     */
    private boolean hasSpecializedHandler(String url) {
        Intent i;
        try {
            // URI_INTENT_SCHEME turns an intent: URI into its encoded intent. Any other URI
            // becomes a plain ACTION_VIEW intent on that data.
            i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // BROWSABLE limits matches to activities that accept links from a browser. Clearing the
        // component stops the URI from naming its own explicit target.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        // Drop any selector carried by the parsed URI
        i.setSelector(null);
        PackageManager pm = activity.getPackageManager();
        ResolveInfo info = pm.resolveActivity(i, 0);
        // When nothing resolves at all, the full filter query is skipped.
        if (info == null) return false;
        boolean result = false;
        List<ResolveInfo> list = pm.queryIntentActivities(i,
                PackageManager.GET_RESOLVED_FILTER);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo rInfo : list) {
                IntentFilter filter = rInfo.filter;
                if (filter == null) continue;
                // Filters that match a scheme with no host are skipped. Only a handler tied to at
                // least one authority makes the result true.
                if (filter.countDataAuthorities() == 0) continue;
                result = true;
                break;
            }
        }
        return result;
    }


    public boolean canHandleExternally(String url) {
        if (!hasSpecializedHandler(url)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * The intent is built the same way as in hasSpecializedHandler, so the launch matches what the
     * check saw. A bad URI returns without touching mainScreenVisible.
     */
    public void launchExternal(String url) {
        Intent i;
        try {
            i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return;
        }
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        // Drop any selector carried by the parsed URI
        i.setSelector(null);
        // The flag is reset for each attempt so it reflects only this launch.
        // startActivityIfNeeded returns false when this activity would itself be the handler, and
        // that case is counted as a failure.
        AppExitHelper.mainScreenVisible = false;
        if (!activity.startActivityIfNeeded(i, -1)) {
            AppExitHelper.mainScreenVisible = true;
        }
    }
}
