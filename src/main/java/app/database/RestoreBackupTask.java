/*
 * Restores app data from a zip backup chosen by Uri in three background phases: scanBackup checks
 * the archive, deleteOldFiles clears the app folder, and extractBackup writes the entries into it.
 * Each phase creates and shows its own ProgressDialog through runOnUiThread, and publishProgress
 * feeds updateProgress, which updates whichever dialog is showing. doInBackground returns 0 on
 * success, 1 when extraction fails and 2 when the scan rejects the archive. onPostExecute turns
 * that code into a result dialog, and on success its OK button closes the app.
 */
package app.database;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.StringIds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * AsyncTask that validates and restores a backup.
 * Steps: scan zip -> delete old files -> extract new files -> close app.
 */
public class RestoreBackupTask extends AsyncTask {

    /**
     * The activity must outlive the task: every phase uses activityRef.get() without a null check.
     */
    public WeakReference<AppCompatActivity> activityRef;
    private final int bufferSize = 4096;
    /**
     * Each dialog is assigned on the UI thread some time after its phase starts, so code reading
     * these fields checks for null first.
     */
    public ProgressDialog scanDialog;
    public ProgressDialog extractDialog;
    public ProgressDialog cleanupDialog;

    public RestoreBackupTask(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }


    private int deleteOldFiles() {
        File[] listOfFiles = StorageHelper.listAppFiles(this.activityRef.get(), false);
        final int totalFiles = listOfFiles.length;
        this.activityRef.get().runOnUiThread(new Runnable() {
            public void run() {
                cleanupDialog = new ProgressDialog(activityRef.get());
                cleanupDialog.setTitle(activityRef.get().getString(StringIds.cleanupTitle));
                cleanupDialog.setMessage(activityRef.get().getString(StringIds.waitMessage));
                cleanupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                cleanupDialog.setCancelable(false);
                cleanupDialog.setIndeterminate(false);
                cleanupDialog.setProgressNumberFormat("%1d"+" / "+"%2d");
                cleanupDialog.setMax(totalFiles);
                cleanupDialog.show();
            }
        });
        if (listOfFiles.length > 0) {
            int indexOfFiles = 0;
            for (File entry : listOfFiles) {
                // Directories and the file named beaverbrowser, the entry scanBackup requires, are
                // kept; every other file in the listing is deleted.
                if (!entry.isDirectory() && !entry.getName().equals("beaverbrowser")) {
                    entry.delete();
                }
                // Progress counts every listed entry, kept or deleted, starting at 0, so the bar
                // stops one short of the total: 5 entries end at 4.
                publishProgress(new Integer[]{indexOfFiles, totalFiles});
                indexOfFiles++;
            }
        }
        this.activityRef.get().runOnUiThread(new Runnable() {
            public void run() {
                cleanupDialog.dismiss();
            }
        });
        return 0;
    }

    /**
     * Copies the current zip entry until read returns -1, which marks the end of that entry, not
     * of the archive; the output file is closed even on failure, and the zip stream is left open.
     */
    private void copyEntry(ZipInputStream zipStream, File target) throws IOException {
        BufferedOutputStream bufferStream = new BufferedOutputStream(new FileOutputStream(target));
        byte[] chunk = new byte[bufferSize];
        int len;
        try {
            while (true) {
                len = zipStream.read(chunk);
                if (len == -1) {
                    break;
                }
                bufferStream.write(chunk, 0, len);
            }
        } finally {
            bufferStream.close();
        }
    }

    /**
     * totalEntries comes from scanBackup and is only the dialog maximum; the loop runs until
     * getNextEntry returns null.
     */
    private int extractBackup(Uri backupFile, int totalEntries) {
        // show extraction dialog
        this.activityRef.get().runOnUiThread(new Runnable() {
            public void run() {
                extractDialog = new ProgressDialog(activityRef.get());
                extractDialog.setTitle(activityRef.get().getString(StringIds.restoreTitle));
                extractDialog.setMessage(activityRef.get().getString(StringIds.waitMessage));
                extractDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                extractDialog.setCancelable(false);
                extractDialog.setIndeterminate(false);
                extractDialog.setProgressNumberFormat("%1d"+" / "+"%2d");
                extractDialog.setMax(totalEntries);
                extractDialog.show();
            }
        });
        File appFolder = StorageHelper.getAppFolder(this.activityRef.get());
        ZipInputStream zipStream = null;
        try {
            // The Uri is opened again because the scan already consumed its own one-pass stream.
            zipStream = new ZipInputStream(this.activityRef.get().getContentResolver().openInputStream(backupFile));
            int entryIndex = 0;
            while (true) {
                try {
                    ZipEntry zipEntry = zipStream.getNextEntry();
                    if (zipEntry == null) {
                        break;
                    }
                    File outFile = new File(appFolder, zipEntry.getName());
                    try {
                        // reject entries that would land outside the app folder
                        if (!outFile.getCanonicalPath().startsWith(appFolder.getCanonicalPath() + File.separator)) {
                            return 1;
                        }
                        // Directory entries and the backup_complete marker are not written but are
                        // still counted in the progress.
                        if (!(zipEntry.isDirectory() || zipEntry.getName().equals("backup_complete"))) {
                            try {
                                copyEntry(zipStream, outFile);
                            } catch (IOException e) {
                                return 1;
                            }
                        }
                        try {
                            zipStream.closeEntry();
                            publishProgress(new Integer[]{entryIndex, totalEntries});
                            entryIndex++;
                        } catch (IOException e) {
                            return 1;
                        }
                    } catch (IOException e) {
                        return 1;
                    }
                } catch (IOException e) {
                    return 1;
                }
            }
            try {
                zipStream.close();
                // 0 is returned only after every entry was handled; any IOException on the way
                // returns 1.
                return 0;
            } catch (IOException e) {
                return 1;
            }
        } catch (FileNotFoundException e) {
            return 1;
        } finally {
            if (zipStream != null) try { zipStream.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Returns the number of entries, directories included, or 0 when the archive cannot be opened
     * or read or lacks either a beaverbrowser file or a backup_complete file.
     */
    private int scanBackup(Uri backupFile) {
        // show indeterminate scanning dialog
        this.activityRef.get().runOnUiThread(new Runnable() {
            public void run() {
                scanDialog = new ProgressDialog(activityRef.get());
                scanDialog.setMessage(activityRef.get().getString(StringIds.waitMessage));
                scanDialog.setTitle(activityRef.get().getString(StringIds.scanTitle));
                scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                scanDialog.setCancelable(false);
                scanDialog.setIndeterminate(true);
                scanDialog.setProgressNumberFormat("%1d"+" / "+"%2d"+" blocks restored");
                scanDialog.show();
            }
        });
        File appFolder = StorageHelper.getAppFolder(this.activityRef.get());
        ZipInputStream zipStream;
        int totalEntries = 0;
        boolean hasCompleteMarker = false;
        boolean hasDatabaseFile = false;
        try {
            zipStream = new ZipInputStream(this.activityRef.get().getContentResolver().openInputStream(backupFile));
        } catch (FileNotFoundException e) {
            // 0 here, as for any invalid archive, makes doInBackground report code 2.
            return 0;
        }
        try {
            ZipEntry zipEntry = zipStream.getNextEntry();
            while (true) {
                if (zipEntry != null) {
                    File file = new File(appFolder, zipEntry.getName());
                    if (!zipEntry.isDirectory()) {
                        if (zipEntry.getName().equals("beaverbrowser")) {
                            hasDatabaseFile = true;
                        } else if (zipEntry.getName().equals("backup_complete")) {
                            hasCompleteMarker = true;
                        }
                    }
                    totalEntries++;
                    try {
                        zipStream.closeEntry();
                        zipEntry = zipStream.getNextEntry();
                    } catch (IOException e) {
                        return 0;
                    }
                    // The scan dialog shows only progress[0], the running count.
                    publishProgress(new Integer[]{totalEntries, totalEntries});
                } else {
                    try {
                        zipStream.close();
                        break;
                    } catch (IOException e) {
                        return 0;
                    }
                }
            }
            this.activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    scanDialog.dismiss();
                }
            });
            // Both marker files must be present: an archive with a beaverbrowser file but no
            // backup_complete entry returns 0.
            if (hasDatabaseFile && hasCompleteMarker) {
                return totalEntries;
            }
            return 0;
        } catch (IOException e) {
            return 0;
        } finally {
            try { zipStream.close(); } catch (IOException ignored) { }
        }
    }


    protected Integer doInBackground(Object... backupFile) {
        // Only the first argument is used, and it must be a Uri.
        Uri backupURI = (Uri)backupFile[0];
        int totalToExtract = scanBackup(backupURI);
        // Dismisses the scan dialog when scanBackup returned before posting its own dismiss.
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        // A rejected archive returns 2 before anything in the app folder is deleted; deletion
        // starts only after a valid scan.
        if (totalToExtract == 0) {
            return 2;
        } else {
            deleteOldFiles();
            if (cleanupDialog != null && cleanupDialog.isShowing()) {
                cleanupDialog.dismiss();
            }
            return extractBackup(backupURI, totalToExtract);
        }
    }


    /**
     * Runs on the UI thread with the code from doInBackground: 0 shows the completion and restart
     * message, 1 the restore failure, 2 the invalid backup message; other codes show nothing.
     */
    protected void onRestoreResult(Integer result) {
        if (extractDialog != null && extractDialog.isShowing()) {
            extractDialog.dismiss();
        }
        // show result dialog
        switch (result) {
            case 0:
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activityRef.get());
                CharSequence message = activityRef.get().getString(StringIds.restoreComplete)+" "+ activityRef.get().getString(StringIds.restartNotice);
                dialog.setMessage(message).setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // OK finishes the MainActivity task through killApp and then this activity's own
                // task.
                AppExitHelper.killApp(true);
                activityRef.get().finishAndRemoveTask();
            }
                }).create().show();
                return;
            case 1:
                DialogHelper.showTitledMessage(this.activityRef.get(), StringIds.errorTitle, this.activityRef.get().getString(StringIds.restoreFailed), false);
                return;
            case 2:
                DialogHelper.showTitledMessage(this.activityRef.get(), StringIds.errorTitle, this.activityRef.get().getString(StringIds.invalidBackup), false);
                return;
            default:
                return;
        }
    }


    protected void onPostExecute(Object result) {
        onRestoreResult((Integer) result);
    }


    /**
     * The cast holds because every publishProgress call here passes an Integer array, which
     * becomes the varargs array itself.
     */
    public void onProgressUpdate(Object[] progress) {
        updateProgress((Integer[]) progress);
    }


    /**
     * Checks the dialogs in scan, extract, cleanup order and updates only the first one showing.
     * The scan dialog is indeterminate, so it shows the count in its message instead of a bar.
     */
    public void updateProgress(Integer... progress) {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.setMessage(this.activityRef.get().getString(StringIds.scannedLabel)+" " + progress[0].toString() + "\n\n"+ this.activityRef.get().getString(StringIds.waitMessage));
        } else if (extractDialog != null && extractDialog.isShowing()) {
            extractDialog.setProgress(progress[0].intValue());
        } else if (cleanupDialog != null && cleanupDialog.isShowing()) {
            cleanupDialog.setProgress(progress[0].intValue());
        }
    }
}
