/*
 * Tests the open path end to end with Robolectric. The main activity's Open item starts FileDialog
 * for a result, and the test drives the dialog's list and button. It then hands the result back,
 * so the app saves the folder and restarts itself on the chosen drawing. The start folder comes
 * from LastPath in the mysettings preferences, which the test writes before launch.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String[] rows(FileDialog dialog) {
        ListAdapter adapter = dialog.getListAdapter();
        String[] rows = new String[adapter.getCount()];
        // Each adapter row is a map whose "name" entry is the text shown in that row.
        for (int i = 0; i < rows.length; i++) rows[i] = ((Map<?, ?>) adapter.getItem(i)).get("name").toString();
        return rows;
    }

    @Test
    public void openChoosesADrawingThatTheAppThenOpens() throws Exception {
        File folder = tmp.newFolder("drawings");
        new File(folder, "sub").mkdir();
        File drawing = AppDriver.write(folder, "plan.dxf", AppDriver.dxf(1));
        AppDriver.write(folder, "OLD.DWG", "binary");
        AppDriver.write(folder, "notes.txt", "text");
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit()
                .putString("LastPath", folder.getPath()).commit();
        // Read permission is granted up front so that Open goes to the file dialog instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SchemataCAD activity = AppDriver.start(null);

        shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7777, started.requestCode);
        assertEquals(folder.getPath(), started.intent.getStringExtra("START_PATH"));
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
        // Folders come before files, "O" sorts before "p", the extension check ignores case so
        // OLD.DWG is shown, and notes.txt is filtered out.
        assertArrayEquals(new String[] { "../ (up)", "sub/", "OLD.DWG", "plan.dxf" }, rows(dialog));

        ListView list = dialog.getListView();
        list.performItemClick(null, 1, 1);  // a folder opens
        // The empty sub folder lists only its up row.
        assertArrayEquals(new String[] { "../ (up)" }, rows(dialog));
        // Row 0 goes back up to the drawings folder.
        list.performItemClick(null, 0, 0);
        dialog.findViewById(com.umeng.umcrash.R.id.fd_open).performClick();  // nothing selected yet
        assertFalse(dialog.isFinishing());
        // Row 3 is plan.dxf, a file, so it is selected rather than opened.
        list.performItemClick(null, 3, 3);
        assertEquals(3, FileDialog.CurrentSel);
        dialog.findViewById(com.umeng.umcrash.R.id.fd_open).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(drawing.getPath(), result.getStringExtra("RESULT_PATH"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The app stores the chosen file's folder as LastPath and restarts itself with a VIEW
        // intent on the file.
        assertEquals(folder.getPath(), activity.getSharedPreferences("mysettings", 0).getString("LastPath", ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchemataCAD.class.getName(), restart.getComponent().getClassName());
        assertEquals(drawing.getPath(), restart.getData().toString());
        SchemataCAD reopened = Robolectric.buildActivity(SchemataCAD.class, restart).setup().get();
        // The restarted activity loads the drawing and shows its file name in the title.
        AppDriver.settle(reopened);
        assertEquals("plan.dxf - SchemataCAD viewer", reopened.getTitle().toString());
    }
}
