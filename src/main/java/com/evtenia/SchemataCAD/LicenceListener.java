/*
 * Dialog button handler that closes the dialog it was pressed in and opens a second dialog with
 * the licence terms. The title is the program name and version taken from the activity, and the
 * text is English or Czech according to isEnglish. The new dialog's only button is OK, which just
 * closes it.
 */
package com.evtenia.SchemataCAD;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.umcrash.R;

class LicenceListener implements DialogInterface.OnClickListener {
    final SchemataCAD activity;
    final SchemataCAD context;
    final boolean isEnglish;

    /**
     * Both activity and context are SchemataCAD instances: activity supplies the title text and
     * context is the owner of the new dialog.
     */
    LicenceListener(SchemataCAD activity, SchemataCAD context, boolean isEnglish) {
        this.activity = activity;
        this.context = context;
        this.isEnglish = isEnglish;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(activity.GetProgramNameAndVersion());
        dlg.setIcon(R.attr.actionBarSplitStyle);
        // LicenceDismissListener receives this listener, but its click only dismisses the licence
        // dialog.
        dlg.setPositiveButton("OK", new LicenceDismissListener(this));
        dlg.setMessage(isEnglish?
                "This software is being licensed free of charge for private personal or non-commercial use only.\n\nIn another case, please contact the author of software for licensing." :
                "Licence tohoto softwaru je zdarma jen pro osobní, nekomerční použití.\n\nV jiném případě se prosím obraťte na autora softwaru pro udělení licence."
        );
        dlg.show();
    }
}
