/*
 * Counts app launches in the private "apprater" preferences and asks the user to rate the app once
 * there have been at least 7 launches and a week has passed since the first one. Until the
 * "dontshowagain" flag is set, every call to maybeShow updates the count and, on the first call,
 * the first-launch date. The rate and never buttons set that flag through the same editor. The
 * later button only dismisses the dialog, so the prompt comes back on the next call.
 */
package app.database;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evletro.beaverbrowser.MainActivity;

import app.settings.StringIds;

public abstract class AppRater {
    /**
     * Each call counts as one launch; once the flag is set, calls do nothing at all.
     */
    public static void maybeShow(final MainActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // The count is read, incremented and written back, so the fifth call stores 5.
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            Long date_firstLaunch = Long.valueOf(prefs.getLong("date_firstlaunch", 0));
            // 0 means no date was recorded, so the first call stores the current time as the start
            // of the week.
            if (date_firstLaunch.longValue() == 0) {
                date_firstLaunch = Long.valueOf(System.currentTimeMillis());
                editor.putLong("date_firstlaunch", date_firstLaunch.longValue());
            }
            // Ask after at least 7 launches and 7 days since the first launch
            if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch.longValue() + DateUtils.WEEK_IN_MILLIS) {
                // The dialog is handed the same editor; the count written above is applied right
                // after, whichever button is pressed later.
                showRateDialog(editor, activity);
            }
            editor.apply();
        }
    }

    private static void showRateDialog(final SharedPreferences.Editor editor, final MainActivity activity) {
        new AlertDialog.Builder(activity).setTitle(activity.getString(StringIds.rateDialogTitle) + " " + activity.getString(StringIds.appName))
                .setMessage(activity.getString(StringIds.rateDialogMessage) + " " + activity.getString(StringIds.appName) + activity.getString(StringIds.rateDialogMessageEnd))
                .setPositiveButton(StringIds.rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // Setting the flag stops both counting and prompting for good.
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the store page with an ACTION_VIEW intent; the flag is already
                        // saved, so the prompt never returns even if no app can open it.
                        browserIntent.setData(Uri.parse(PlayStoreLinks.playStoreUrl(Boolean.valueOf(false))));
                        try {
                            activity.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            // No activity can handle the intent, so the user only sees a short
                            // toast.
                            Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.storeNotFound), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(StringIds.laterButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is saved here; the count stays at 7 or more and the date stays
                        // old, so the next call prompts again.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(StringIds.neverButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
