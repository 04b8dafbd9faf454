/*
 * Cancel button of the no-viewer dialog built by ViewFileClickListener; it only dismisses that
 * dialog.
 */
package app.settings;

import android.content.DialogInterface;

class ViewCancelClickListener implements DialogInterface.OnClickListener {

    final ViewFileClickListener viewFileListener;

    ViewCancelClickListener(ViewFileClickListener viewFileListener) {
        this.viewFileListener = viewFileListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
