/*
 * Two Robolectric checks of startup, both driven through AppDriver. The first checks that a launch
 * with no drawing sets the title and the four-item public menu. It also checks that the external
 * storage root is stored as the SHX folder, both in a static field and in default shared
 * preferences, and that read-storage permission is requested. The second checks that a touch with
 * no drawing opens the options menu, and that the context menu's third item does too.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects item titles in index order so a whole menu can be compared with one list.
     */
    static List<CharSequence> titles(Menu menu) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle());
        return titles;
    }

    @Test
    public void startsEmptyReadsSettingsAndAsksToRead() {
        SchemataCAD activity = AppDriver.start(null);
        assertEquals("SchemataCAD viewer", activity.getTitle().toString());
        assertEquals(Arrays.asList("意见反馈", "打开文件", "隐私协议", "设置"), titles(activity.PublicMenu));
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(root, SchemataCAD.FolderSHX);
        assertEquals(root, PreferenceManager.getDefaultSharedPreferences(activity).getString("FolderSHX", ""));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void touchWithNoDrawingAndContextMenusMenuOpenTheOptionsMenu() throws Exception {
        SchemataCAD activity = AppDriver.start(null);
        AppDriver.touch(activity, MotionEvent.ACTION_DOWN, 50, 50);
        // Idling the main looper runs posted work so the options menu is shown before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.windowShows(activity, "打开文件"));
        // Closed before the second launch, whose first check expects this menu not to be showing.
        activity.closeOptionsMenu();

        // The drawing goes into the rule's temporary folder, which JUnit deletes after the test;
        // with a drawing loaded, a long press brings up a context menu instead of the options
        // menu.
        File drawing = AppDriver.write(tmp.getRoot(), "menu.dxf", AppDriver.dxf(1));
        activity = AppDriver.start(drawing.getPath());
        AppDriver.longPress(activity, 60, 70);
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(AppDriver.windowShows(activity, "打开文件"));
        // Index 2 is the third list entry; clicking it below must bring up the options menu.
        assertEquals("Menu...", ((MenuItem) contextMenu.getListView().getAdapter().getItem(2)).getTitle());
        shadowOf(contextMenu).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.windowShows(activity, "打开文件"));
    }
}
