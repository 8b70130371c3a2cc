/*
 * Dialog button handler that closes the dialog and sends an ACTION_VIEW intent for the program's
 * website, using the English page when isEnglish is set, through the given activity.
 */
package com.evtenia.SchemataCAD;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class WebsiteListener implements DialogInterface.OnClickListener {
    final SchemataCAD activity;
    final boolean isEnglish;

    WebsiteListener(SchemataCAD activity, boolean isEnglish) {
        this.activity = activity;
        this.isEnglish = isEnglish;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isEnglish? "http://www.cadviewer.example/index_en.html" : "http://www.cadviewer.example"));
        activity.startActivity(intent);
    }
}
