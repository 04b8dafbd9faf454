/*
 * Download button of the no-viewer dialog: starts the download through DownloadHandler with the
 * stored URL, content disposition and MIME type, and the name resolved for the download dialog.
 */
package app.settings;

import android.content.DialogInterface;

class StartDownloadClickListener implements DialogInterface.OnClickListener {

    final ViewFileClickListener viewFileListener;

    StartDownloadClickListener(ViewFileClickListener viewFileListener) {
        this.viewFileListener = viewFileListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        viewFileListener.permissionListener.callback.handler.startDownload(viewFileListener.permissionListener.callback.url, viewFileListener.permissionListener.callback.contentDisposition,viewFileListener.permissionListener.callback.mimeType, viewFileListener.fileName);
    }
}
