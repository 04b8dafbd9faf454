/*
 * Finds the app's storage folder and lists its files. The folder is the parent of the app's
 * external files directory on the secondary volume when a specifically named entry exists beside
 * it, and otherwise on the primary volume. The listing filters drop .nomedia, cache and the
 * filter-list files, and the backup filter also drops the journal file. ensureAppFolder adds a
 * .nomedia file so the media scanner skips the folder.
 */
package app.database;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public abstract class StorageHelper {
    public static boolean createNoMediaFile(File parent) {
        File nomediaPath = new File(parent, ".nomedia");

        try {
            // An existing file makes createNewFile return false, which is ignored, so that case
            // still reports true; only an IOException gives false.
            nomediaPath.createNewFile();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public static File[] listAppFiles(Context context, Boolean appBackup) {
        File appPath = getAppFolder(context);

        // The filters look at names only, so directories pass too; File.listFiles returns null if
        // the folder cannot be read.
        if (appBackup) return appPath.listFiles((file, s) -> acceptsBackupFile(file, s));
        else
            return appPath.listFiles((file, s) -> acceptsExportFile(file, s));
    }

    public static File getAppFolder(Context activity) {
        // Index 1 is the first secondary volume, and its entry can be null when that volume is
        // unavailable; the parent of the files directory is the app's own directory on that
        // volume.
        if (activity.getExternalFilesDirs(null).length > 1 && activity.getExternalFilesDirs(null)[1] != null && (new File(activity.getExternalFilesDirs(null)[1].getParentFile().getAbsolutePath() + "/" + "beaverbrowser")).exists()) {
            return activity.getExternalFilesDirs(null)[1].getParentFile();
        } else {
            return activity.getExternalFilesDir(null).getParentFile();
        }
    }

    public static Boolean hasSecondaryStorage(Context activity) {
        // At least two non-null entries are required, so a listed but unavailable secondary volume
        // does not count.
        if (activity.getExternalFilesDirs(null).length > 1) {
            int externalDirsCount = 0;
            File[] externalDirs = activity.getExternalFilesDirs(null);

            for (File item : externalDirs) {
                if (item != null) {
                    externalDirsCount += 1;
                }
            }

            if (externalDirsCount > 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static Boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    public static Boolean isDefaultAppFolder(Context activity) {
        // True when the folder resolved to the primary volume rather than a secondary one.
        return getAppFolder(activity).getAbsolutePath().equals(activity.getExternalFilesDir(null).getParentFile().getAbsolutePath());
    }


    /**
     * Unlike the export filter, this one also leaves out the journal file.
     */
    private static boolean acceptsBackupFile(File file, String s) {
        return !Objects.equals(s, ".nomedia")
                && !Objects.equals(s, "cache")
                && !Objects.equals(s, "adfilter.txt")
                && !Objects.equals(s, "adfilter.tmp")
                && !Objects.equals(s, "beaverbrowser-journal");
    }

    private static boolean acceptsExportFile(File file, String s) {
        return !Objects.equals(s, ".nomedia")
                && !Objects.equals(s, "cache")
                && !Objects.equals(s, "adfilter.txt")
                && !Objects.equals(s, "adfilter.tmp");
    }

    public static File ensureAppFolder(Context activity) {
        File element = getAppFolder(activity);
        createNoMediaFile(element);
        return element;
    }
}
