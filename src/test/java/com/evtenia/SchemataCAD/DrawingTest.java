/*
 * Runs Robolectric tests that open a generated DXF drawing in SchemataCAD and drive zooming,
 * paging, panning, pinching, the fonts and layers dialogs and the settings screen. Each test
 * writes its drawing into a fresh temporary folder and starts the app on it through AppDriver,
 * which waits for loading. Checks read the native state through SchemataCADView, the shared array
 * SchemataCAD_View.ScrollInfo and the pixels of SchemataCAD_View.mBitmap.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as drawing.dxf in the test's temporary folder and starts the app with its
     * path as the VIEW data.
     */
    SchemataCAD open(String dxf) throws Exception {
        return AppDriver.start(AppDriver.write(tmp.getRoot(), "drawing.dxf", dxf).getPath());
    }

    @Test
    public void zoomFromTheMenuAndAroundTheLongPressedPointThenShowAll() throws Exception {
        SchemataCAD activity = open(AppDriver.dxf(1));
        // Each menu zoom step doubles or halves: 1 to 2, then 2 to 1 to 0.5.
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_zoom_in);
        assertEquals(2.0, SchemataCADView.GetZoom(), 0);
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_zoom_out);
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_zoom_out);
        assertEquals(0.5, SchemataCADView.GetZoom(), 0);

        AppDriver.longPress(activity, 60, 70);
        // The long press opens the context menu as an alert dialog whose first item is Zoom in.
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zoom in", ((MenuItem) contextMenu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(contextMenu).clickOnItem(0);
        // Zooming in from 0.5 gives 1.0, and the pressed point (60, 70) is stored in start_x and
        // start_y.
        assertEquals(1.0, SchemataCADView.GetZoom(), 0);
        assertEquals(60, activity.view.start_x);
        assertEquals(70, activity.view.start_y);
        AppDriver.longPress(activity, 60, 70);
        // Item 1 zooms out and halves 1.0 back to 0.5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0.5, SchemataCADView.GetZoom(), 0);

        shadowOf(activity).clickMenuItem(SchemataCAD.menu_sel_all);
        // menu_sel_all brings the zoom from 0.5 back to 1.0.
        assertEquals(1.0, SchemataCADView.GetZoom(), 0);
    }

    @Test
    public void previousAndNextPageAreEnabledFromTheDocument() throws Exception {
        SchemataCAD activity = open(AppDriver.dxf(2));
        Map<String, Boolean> menu = AppDriver.shownMenu(activity);
        // On page 0 of two, the item "当前页" is disabled and "下一页" is enabled; after menu_next the
        // two swap, and menu_prev returns to page 0.
        assertFalse(menu.get("当前页"));
        assertTrue(menu.get("下一页"));
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_next);
        menu = AppDriver.shownMenu(activity);
        assertTrue(menu.get("当前页"));
        assertFalse(menu.get("下一页"));
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_prev);
        assertFalse(AppDriver.shownMenu(activity).get("当前页"));
    }

    @Test
    public void dragPansPastOneMillimetre() throws Exception {
        SchemataCAD activity = open(AppDriver.dxf(1));
        AppDriver.touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        // 3 px at 160 dpi is 3/160 inch, about 0.48 mm, which is under the one millimetre (about
        // 6.3 px) needed to start panning, so the scroll stays 0.
        AppDriver.touch(activity, MotionEvent.ACTION_MOVE, 100, 103);  // 0.5 mm at 160 dpi
        assertEquals(0, SchemataCAD_View.ScrollInfo[5]);
        AppDriver.touch(activity, MotionEvent.ACTION_MOVE, 120, 130);
        // Past the threshold, the scroll is the negative of the move from the down point: a move
        // of (120-100, 130-100) gives -20 and -30.
        assertEquals(-20, SchemataCAD_View.ScrollInfo[4]);
        assertEquals(-30, SchemataCAD_View.ScrollInfo[5]);
        AppDriver.touch(activity, MotionEvent.ACTION_UP, 120, 130);
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at the given x values, both at y 100.
     */
    static MotionEvent twoFingers(int action, float x0, float x1) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        float[] xs = { x0, x1 };
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsByTheSpreadOfTwoFingers() throws Exception {
        SchemataCAD activity = open(AppDriver.dxf(1));
        AppDriver.touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        // The action carries pointer index 1 in its pointer-index bits, so this is the second
        // finger going down.
        activity.view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        activity.view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 250));
        // The spread grows from 200-100 = 100 to 250-100 = 150, so the zoom is 150 / 100 = 1.5.
        assertEquals(1.5, SchemataCADView.GetZoom(), 1e-9);
    }

    @Test
    public void usedFontsListMissingThenLoadedFromTheDrawingsAndTheShxFolder() throws Exception {
        File shx = tmp.newFolder("shx");
        AppDriver.write(shx, "shared.shx", "font");
        // near.shx sits beside the drawing and shared.shx in the folder saved as the FolderSHX
        // preference; absent.shx is in neither.
        AppDriver.write(tmp.getRoot(), "near.shx", "font");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FolderSHX", shx.getPath()).commit();
        // Each STYLE entry names its font file in group 3.
        SchemataCAD activity = open(AppDriver.dxf(1, "0\nSTYLE\n3\nnear.shx", "0\nSTYLE\n3\nabsent.shx",
                "0\nSTYLE\n3\nshared.shx"));
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_fonts);
        // Fonts are found both beside the drawing and in the preference folder; missing fonts are
        // listed before loaded ones.
        assertEquals("Missing fonts: absent.shx\n\nLoaded fonts: near.shx, shared.shx",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static AlertDialog layersDialog(SchemataCAD activity) {
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_layers);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void layersDialogWritesOnlyChangedVisibilityAndRedraws() throws Exception {
        // Group 62 is the layer colour, and in DXF a negative colour marks the layer as off, so
        // Notes is expected to be unchecked.
        SchemataCAD activity = open(AppDriver.dxf(1, "0\nLAYER\n2\nWalls\n62\n7", "0\nLAYER\n2\nNotes\n62\n-3"));
        AlertDialog dialog = layersDialog(activity);
        assertArrayEquals(new CharSequence[] { "Walls", "Notes" }, shadowOf(dialog).getItems());
        assertTrue(dialog.getListView().isItemChecked(0));
        assertFalse(dialog.getListView().isItemChecked(1));
        // A red marker pixel shows whether the bitmap is redrawn over the black background.
        SchemataCAD_View.mBitmap.setPixel(0, 0, Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, SchemataCAD_View.mBitmap.getPixel(0, 0));  // nothing changed, no redraw

        dialog = layersDialog(activity);
        // Unchecking Walls changes one layer, so OK writes the flags and redraws, painting over
        // the red pixel.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, bit 0x20000000 is expected to be clear in both layers' flags.
        assertEquals(0, SchemataCADView.GetLayerFlags(0) & 0x20000000);
        assertEquals(0, SchemataCADView.GetLayerFlags(1) & 0x20000000);
        assertEquals(Color.BLACK, SchemataCAD_View.mBitmap.getPixel(0, 0));
    }

    @Test
    public void settingsAreShownAndReloadedOnReturn() throws Exception {
        SchemataCAD activity = open(AppDriver.dxf(1));
        assertEquals(Color.BLACK, SchemataCAD_View.mBitmap.getPixel(0, 0));
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_settings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8888, started.requestCode);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, started.intent).setup().get();
        assertEquals(5, prefs.getPreferenceScreen().getPreferenceCount());
        for (String key : new String[] { "FolderSHX", "ShowHiddenLayers", "AreThickLines", "OnlySaturatedColors" })
            assertTrue(key, prefs.getPreferenceScreen().findPreference(key) != null);
        ((CheckBoxPreference) prefs.getPreferenceScreen().findPreference("IsBlackBackground")).setChecked(false);

        // Even a cancelled result makes the app reload its preferences, so the unchecked
        // IsBlackBackground turns the background white.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(SchemataCAD.IsBlackBackground);
        assertEquals(Color.WHITE, SchemataCAD_View.mBitmap.getPixel(0, 0));
    }
}
