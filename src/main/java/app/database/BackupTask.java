/*
 * Zips the app folder's files into a document URI chosen by the caller and shows a horizontal
 * progress dialog while it works. doInBackground takes the Uri as its first parameter and lists
 * files with the backup filter. It posts the dialog's creation to the UI thread, writes each
 * non-directory file as a flat entry and adds an empty "backup_complete" marker. It then closes
 * the stream and returns 0 on success or 1 on any failure. onPostExecute dismisses the dialog and
 * shows a done or error message.
 */
package app.database;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.StringIds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupTask extends AsyncTask {

    /**
     * Created on the UI thread from doInBackground, so it may still be null when the first
     * progress update arrives; updateProgress checks for that.
     */
    public ProgressDialog progressDialog;
    public WeakReference<AppCompatActivity> activityRef;
    /**
     * Files are copied in 4 KB chunks.
     */
    private final int bufferSize = 4096;

    public BackupTask(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * The entry is named by the file name alone, so the archive is flat; bis is closed in finally,
     * and the entry is closed only after a complete copy.
     */
    private void addFileToZip(File file, ZipOutputStream zos) throws IOException {
        ZipEntry entry = new ZipEntry(file.getName());
        zos.putNextEntry(entry);

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[bufferSize];
        int bytesRead;

        try {
            while ((bytesRead = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, bytesRead);
            }
        } finally {
            bis.close();
        }
        zos.closeEntry();
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The caller must pass the destination Uri as the first execute argument.
        Uri backupUri = (Uri) params[0];

        // The backup filter leaves out .nomedia, cache, both filter-list files and the journal
        // file.
        File[] filesToBackup = StorageHelper.listAppFiles(activityRef.get(), true);
        // Dialogs must be built on the UI thread; runOnUiThread posts the work, and zipping starts
        // without waiting for the dialog to appear.
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setTitle(activityRef.get().getString(StringIds.backupTitle));
                progressDialog.setMessage(activityRef.get().getString(StringIds.backupInProgress));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(filesToBackup.length);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressNumberFormat("%1d / %2d");

                progressDialog.show();
            }
        });

        ZipOutputStream zos;
        try {
            // An output stream that cannot be opened for the URI ends the task with code 1 before
            // anything is written.
            zos = new ZipOutputStream(activityRef.get().getContentResolver().openOutputStream(backupUri));
        } catch (FileNotFoundException e) {
            return 1;
        }

        // Counting starts at 1, so after the first of 5 items the bar reads "1 / 5".
        int currentProgress = 1;
        for (File file : filesToBackup) {
            // Directories are not zipped but still advance the progress, so the bar reaches its
            // maximum.
            if (!file.isDirectory())
                try {
                    addFileToZip(file, zos);
                } catch (IOException e) {
                    try { zos.close(); } catch (IOException ignored) { }
                    return 1;
                }
            // publishProgress hands the values to onProgressUpdate on the UI thread.
            publishProgress(new Integer[]{currentProgress, filesToBackup.length});
            currentProgress += 1;
        }

        try {
            // The empty marker entry is written only after every file succeeded.
            zos.putNextEntry(new ZipEntry("backup_complete"));
            zos.closeEntry();
        } catch (IOException e) {
            try { zos.close(); } catch (IOException ignored) { }
            return 1;
        }

        try {
            zos.flush();
            zos.close();
        } catch (IOException e) {
            // The archive is not complete until its central directory is written on close.
            return 1;
        }
        return 0;
    }

    protected void showResult(Integer resultCode) {
        // The progress dialog is dismissed before the result dialog is shown.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // 0 shows the done message and 1 an error; both keep the activity open on OK (finish is
        // false).
        switch (resultCode) {
            case 0:
                DialogHelper.showTitledMessageThenFinish(activityRef.get(), null, activityRef.get().getString(StringIds.backupDone), false);
                break;
            case 1:
                DialogHelper.showTitledMessage(activityRef.get(), StringIds.errorTitle, activityRef.get().getString(StringIds.backupFailed), false);
                break;
        }
    }

    public void updateProgress(Integer... values) {
        // Only the first value is used; the maximum was already set when the dialog was built.
        if (progressDialog != null) progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
