/*
 * Carries one download's parameters from DownloadHandler.onDownloadStart through the file name
 * lookup. When the name arrives, it requests storage permissions through Dexter and passes the
 * name to a new PermissionCheckListener.
 */
package app.settings;

import android.Manifest;

import app.database.FileNameFetchTask;

import com.karumi.dexter.Dexter;

class DownloadFilenameCallback implements FileNameFetchTask.FileNameCallback {

    final String url;
    final String contentDisposition;
    final String mimeType;
    final long contentLength;
    final DownloadHandler handler;

    DownloadFilenameCallback(DownloadHandler handler, String url, String contentDisposition, String mimeType, long contentLength) {
        this.handler = handler;
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    @Override
    public void onFileNameReady(final String fileName) {

        // onSameThread makes Dexter deliver the result on the calling thread, and the activity
        // reference must still resolve at this point.
        Dexter.withActivity(handler.activityRef.get())
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionCheckListener(this, fileName)).onSameThread()
                .check();
    }
}
