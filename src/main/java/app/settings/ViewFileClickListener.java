/*
 * Opens the download URL in an external viewer app. It chooses a MIME type and sends an
 * ACTION_VIEW intent. When no app can handle the intent, it shows a dialog offering to download
 * instead, with Cancel handled by ViewCancelClickListener and Download by
 * StartDownloadClickListener. AppExitHelper.mainScreenVisible is cleared before the viewer starts
 * and set back when none does.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.database.AppExitHelper;

import com.evletro.beaverbrowser.MainActivity;

class ViewFileClickListener implements DialogInterface.OnClickListener {

    final String fileName;
    final PermissionCheckListener permissionListener;

    ViewFileClickListener(PermissionCheckListener permissionListener, String fileName) {
        this.permissionListener = permissionListener;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // A generic binary type is narrowed by file extension, so "clip.mp4" gives video/mp4; an
        // unknown extension keeps application/octet-stream.
        if(permissionListener.callback.mimeType.equals("application/octet-stream"))
        {
            String viewType = DownloadHandler.mimeTypeFromName(fileName);
            if (viewType.isEmpty()) {
                viewType = permissionListener.callback.mimeType;
            }
            viewIntent.setDataAndType(Uri.parse(permissionListener.callback.url), viewType);
        }
        else {
            viewIntent.setDataAndType(Uri.parse(permissionListener.callback.url), permissionListener.callback.mimeType);
        }
        // The viewer is kept out of recents and is not kept in the back stack once the user leaves
        // it.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        AppExitHelper.mainScreenVisible = false;
        try {
            permissionListener.callback.handler.activityRef.get().startActivity(viewIntent);
        } catch ( ActivityNotFoundException noactivity) {

            // Set back to true because the browser screen never left.
            AppExitHelper.mainScreenVisible = true;
            LayoutInflater msgInflater = LayoutInflater.from(permissionListener.callback.handler.activityRef.get());
            View msgLayout = msgInflater.inflate(LayoutIds.noViewerDialog, null);
            // The message reports the MIME type the server sent, not the narrowed one, and
            // Html.fromHtml renders any markup in the string resource.
            final String msgTextStr = String.format( permissionListener.callback.handler.activityRef.get().getString(StringIds.noViewerMessage) , permissionListener.callback.mimeType);
            ((TextView) msgLayout.findViewById(ViewIds.noViewerMessage)).setText(Html.fromHtml(msgTextStr));
            // As in the download dialog, the optional section appears only when
            // MainActivity.authenticated is true.
            if(MainActivity.authenticated) {
                msgLayout.findViewById(ViewIds.noViewerOptionalView).setVisibility(View.VISIBLE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(permissionListener.callback.handler.activityRef.get());

            String titleStr = permissionListener.callback.handler.activityRef.get().getString(StringIds.downloadDialogTitle);
            builder.setTitle(titleStr);
            builder.setView(msgLayout);
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", new ViewCancelClickListener(this));
            builder.setPositiveButton("Download", new StartDownloadClickListener(this));
            AlertDialog dlgDialog = builder.create();
            dlgDialog.show();
        }
    }

}
