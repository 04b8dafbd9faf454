/*
 * Shows single-button alert dialogs with a message and an optional title. Pressing OK dismisses
 * the dialog and, when finish is true, also finishes the activity. The variants differ only in the
 * title: a string resource id, none, or a plain string. showMessage is the resource-title form
 * that never finishes the activity.
 */
package app.database;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.StringIds;

public abstract class DialogHelper {
    public static void showMessage(final AppCompatActivity activity, final int title, String message) {
        showTitledMessage(activity, title, message, false);
    }

    /**
     * finish is unboxed only when OK is pressed, not when the dialog is built.
     */
    public static void showTitledMessage(final AppCompatActivity activity, final int title, String message, final Boolean finish) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish.booleanValue()) {
                            activity.finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Same as the titled forms but without a title bar text.
     */
    public static void showMessageThenFinish(final AppCompatActivity activity, String message, final Boolean finish) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish.booleanValue()) {
                            activity.finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Takes the title as a ready string instead of a resource id; BackupTask calls it with a null
     * title and finish set to false.
     */
    public static void showTitledMessageThenFinish(final AppCompatActivity activity, String title, String message, final Boolean finish) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish.booleanValue()) {
                            activity.finish();
                        }
                    }
                })
                .create()
                .show();
    }
}
