/*
 * Download button handler for the download dialog; it passes the URL, content disposition and MIME
 * type held by the callback to DownloadHandler.startDownload.
 */
package app.settings;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener {

    final String fileName;
    final PermissionCheckListener permissionListener;

    DownloadClickListener(PermissionCheckListener permissionListener, String fileName) {
        this.permissionListener = permissionListener;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes this listener's fileName, which is the name resolved for the dialog, not
        // permissionListener.fileName, which may still be empty or end in .bin.
        permissionListener.callback.handler.startDownload(permissionListener.callback.url, permissionListener.callback.contentDisposition,permissionListener.callback.mimeType, fileName);
    }
}
