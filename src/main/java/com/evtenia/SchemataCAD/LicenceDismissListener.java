/*
 * Handler for the licence dialog's OK button: it dismisses that dialog and holds a reference to
 * the LicenceListener that built it.
 */
package com.evtenia.SchemataCAD;

import android.content.DialogInterface;

class LicenceDismissListener implements DialogInterface.OnClickListener {
    final LicenceListener activity;

    LicenceDismissListener(LicenceListener activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
