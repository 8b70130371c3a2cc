/*
 * Launches the app under Robolectric, optionally with a drawing path or URI from the "file" system
 * property, and waits for it to settle. It then prints the activity title, every showing alert
 * dialog with its title and message, and each menu entry, marking disabled ones. If "png" is set,
 * the settled screen bitmap is saved there.
 */
package com.evtenia.SchemataCAD;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app as Android would. Run it with
 * mvn -q test -Dtest=Start [-Dfile=path or URI] [-Dpng=out.png]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("file", "");
        // An empty or absent "file" property becomes null, so the app starts with no drawing.
        SchemataCAD activity = AppDriver.launch(file.isEmpty() ? null : file);
        Bitmap screen = AppDriver.settle(activity);
        System.out.println("Title: " + activity.getTitle());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                        + shadowOf((AlertDialog) dialog).getMessage());
        for (Map.Entry<String, Boolean> item : AppDriver.shownMenu(activity).entrySet())
            System.out.println("Menu: " + item.getKey() + (item.getValue() ? "" : " (disabled)"));
        String png = System.getProperty("png", "");
        if (!png.isEmpty())
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
    }
}
