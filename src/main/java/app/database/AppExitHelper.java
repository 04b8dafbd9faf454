/*
 * Keeps process-wide screen and lifecycle flags as static booleans and offers static shutdown
 * helpers. exitApp closes the shared database, empties the cache directory, cancels every
 * notification of the app and ends the process. killApp only finishes the task of the current
 * MainActivity instance, and onHomeKey forwards to killApp when the home key flag is set.
 */
package app.database;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

import java.io.File;

/**
 * App shutdown and process-kill helpers.
 */
public abstract class AppExitHelper {


    /**
     * These flags are process-wide and shared between classes.
     * ExternalIntentHandler.launchExternal writes mainScreenVisible.
     */
    public static boolean mainScreenVisible = false;
    public static boolean homeKeyPressed = false;
    public static boolean exitOnHomeKey = false;
    public static boolean restartPending = false;
    public static boolean inBackground = false;
    public static boolean dialogShown = false;
    public static boolean reloadPending = false;
    /**
     * One "leaving this screen leaves the app" flag per screen: set when the screen starts,
     * cleared before it opens another screen of the app or a system picker.
     */
    public static boolean bookmarkScreenVisible = false;
    public static boolean folderScreenVisible = false;
    public static boolean galleryScreenVisible = false;
    public static boolean viewerScreenVisible = false;
    public static boolean settingsScreenVisible = false;

    /**
     * Does nothing unless isHomeKeyPressed is true; killApp then finishes the task only when the
     * second argument is also true.
     */
    public static void onHomeKey(boolean isHomeKeyPressed, boolean exitOnHomeKeyPressed) {
        if (isHomeKeyPressed) {
            killApp(exitOnHomeKeyPressed);
        }
    }

    /**
     * Deletes the contents of f depth-first but leaves f itself in place. A null or non-directory
     * argument does nothing, and any exception is swallowed, including the one a null listFiles
     * result causes.
     */
    public static void deleteRecursively(File f) {
        if (f != null && f.isDirectory()) {
            try {
                for (File child : f.listFiles()) {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    child.delete();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The database is closed and the cache emptied before System.exit ends the process; a null
     * context skips the cache and notification steps.
     */
    public static void exitApp(Context context) {
        if (MainApplication.database != null) {
                MainApplication.database.close();
        }
        if (context != null) {
            deleteRecursively(context.getCacheDir());

            NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
        System.exit(0);
    }

    public static void killApp(boolean killit) {
        if (killit == true) {
            Activity mainInstance = MainActivity.mainInstance;
            if (mainInstance != null)
                mainInstance.finishAndRemoveTask();
        }
    }

}
