/*
 * Handles the storage permission result for one download and then builds the confirmation dialog.
 * It resolves the display name, formats the size and wires three buttons: Download to
 * DownloadClickListener, View to ViewFileClickListener and Cancel to CancelClickListener. Each
 * button listener gets this listener, through which it reaches the callback's URL, MIME type and
 * handler.
 */
package app.settings;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evletro.beaverbrowser.MainActivity;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

class PermissionCheckListener implements MultiplePermissionsListener {

    final String fileName;
    final DownloadFilenameCallback callback;

    PermissionCheckListener(DownloadFilenameCallback callback, String fileName) {
        this.callback = callback;
        this.fileName = fileName;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List list, PermissionToken token) {
        // Continues straight to the system prompt without showing any explanation first.
        token.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

        // On Android 13 (TIRAMISU) and later, the dialog opens even when the permissions were not
        // granted; below that level, any missing grant only shows a toast and ends the flow.
        if (!report.areAllPermissionsGranted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (report.isAnyPermissionPermanentlyDenied() || !report.areAllPermissionsGranted()) {
                Toast.makeText(callback.handler.activityRef.get().getApplicationContext(), "Storage permission needed for download", Toast.LENGTH_SHORT).show();
            }
        }

        else {
            // display dialog to download
            LayoutInflater inflater = LayoutInflater.from(callback.handler.activityRef.get());
            View viewlayout = inflater.inflate(LayoutIds.downloadDialog, null);
            String resolvedName;
            // A null, empty or .bin name is replaced by URLUtil.guessFileName, built from the URL,
            // content disposition and MIME type; for example, "data.bin" is discarded in favour of
            // the guess.
            if (fileName != null && !fileName.isEmpty() && !fileName.endsWith(".bin")) {
                resolvedName = fileName;
            } else {
                resolvedName = URLUtil.guessFileName(callback.url, callback.contentDisposition, callback.mimeType);
            }
            // Shadows the field, so the text view and the buttons get the resolved name rather
            // than the raw one.
            final String fileName = resolvedName;
            ((TextView) viewlayout.findViewById(ViewIds.downloadFileName)).setText(fileName);

            String contentStr;
            // A zero or negative length means no size is known; otherwise the size is shown in SI
            // units, so 2500000 shows "2.5 MB".
            if (callback.contentLength > 0) {
                contentStr = DownloadHandler.formatFileSize(callback.contentLength, true);
            } else {
                contentStr = "unknown file size";
            }

            ((TextView) viewlayout.findViewById(ViewIds.downloadFileSize)).setText(contentStr);
            // The optional section of the layout is shown only while MainActivity.authenticated is
            // true.
            if (MainActivity.authenticated) {
                viewlayout.findViewById(ViewIds.downloadOptionalView).setVisibility(View.VISIBLE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(callback.handler.activityRef.get());
            String titleStr = callback.handler.activityRef.get().getString(StringIds.downloadDialogTitle);
            builder.setTitle(titleStr);
            builder.setView(viewlayout);
            builder.setCancelable(true);
            builder.setNeutralButton("Download", new DownloadClickListener(this, fileName));
            builder.setPositiveButton("View", new ViewFileClickListener(this, fileName));
            builder.setNegativeButton("Cancel", new CancelClickListener(this));
            AlertDialog downloadAlertDialog = builder.create();
            // show alertDialog box
            downloadAlertDialog.show();
        }

    }
}
