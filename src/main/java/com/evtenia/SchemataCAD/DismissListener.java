/*
 * Dialog button handler that only dismisses the dialog it is attached to, holding a reference to
 * the SchemataCAD activity.
 */
package com.evtenia.SchemataCAD;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final SchemataCAD activity;

    DismissListener(SchemataCAD activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
