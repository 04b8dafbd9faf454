/*
 * Dialog Cancel button handler for the download dialog built in PermissionCheckListener; clicking
 * it only dismisses the dialog and starts nothing.
 */
package app.settings;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final PermissionCheckListener permissionListener;

    CancelClickListener(PermissionCheckListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
