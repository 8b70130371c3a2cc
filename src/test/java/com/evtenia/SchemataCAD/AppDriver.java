/*
 * Provides the helpers that the Robolectric tests use to drive SchemataCAD. launch resets the
 * app's static state and builds the activity, and settle waits for loading and then draws. The
 * other helpers send touches, read the menu and the windows, and write DXF files. The main looper
 * is paused, so each helper idles it after acting, which lets posted work run before the test
 * checks anything.
 */
package com.evtenia.SchemataCAD;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Does the host's part for the tests and the start: builds the activity, waits, draws. */
class AppDriver {

    /** Starts SchemataCAD as Android does: with a VIEW intent for data, else the launch intent. */
    static SchemataCAD launch(String data) {
        // A new process: the app's static fields and the native library start clean.
        SchemataCAD.WasFirstCreate = false;
        // Clearing the last opened file and URI keeps a drawing from an earlier test from being
        // reopened at start.
        SchemataCAD.CurrentOpenedFile = "";
        SchemataCAD.CurrentOpenedUri = "";
        SchemataCAD_View.MustShowErrorMessage = 0;
        SchemataCAD_View.ScrollInfo = new int[6];
        // Closes any drawing an earlier test left in the native library; skipped when the library
        // never loaded.
        if (SchemataCAD.NativeIsLoaded) SchemataCADView.SchClose();
        Intent intent = new Intent(data == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (data != null) intent.setData(Uri.parse(data));
        intent.setClassName("com.evtenia.SchemataCAD_viewer", SchemataCAD.class.getName());
        // setup() takes the activity through create, start, resume and the first layout.
        return Robolectric.buildActivity(SchemataCAD.class, intent).setup().get();
    }

    static SchemataCAD start(String data) {
        SchemataCAD activity = launch(data);
        settle(activity);
        return activity;
    }

    /** Waits for the view's loader thread, then draws the window twice as the screen would. */
    static Bitmap settle(SchemataCAD activity) {
        // The 20 second limit keeps a load that never ends from hanging the test; the loop stops
        // and the test's checks run on whatever state there is.
        long end = System.currentTimeMillis() + 20000;
        while ((activity.view.ProgressDlg != null || SchemataCAD.BlockAllLibraryCalls)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives the loader thread time to run, since idling the looper only runs
            // main-thread work.
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window that has not been laid
        // out still gets a 1 by 1 bitmap.
        Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // This idle runs whatever the first draw posted, and the second draw paints the result
        // into the returned bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        decor.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static void touch(SchemataCAD activity, int action, int x, int y) {
        long now = android.os.SystemClock.uptimeMillis();
        activity.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses until the long click fires, then lifts the finger. */
    static void longPress(SchemataCAD activity, int x, int y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // Waiting the long-press timeout plus 100 ms lets the posted long click run before the
        // finger lifts, so the up is not taken as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(activity, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a window over the activity's shows the text, as the options menu panel shows its items. */
    static boolean windowShows(SchemataCAD activity, String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The first window in the list is the activity's own, so only windows opened over it are
        // searched.
        for (View window : windows.subList(1, windows.size()))
            if (shows(window, text)) return true;
        return false;
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth first for a TextView whose text equals the given string
        // exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens the options menu as the menu key does and gives its items' titles and enabled states. */
    static Map<String, Boolean> shownMenu(SchemataCAD activity) {
        activity.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Boolean> items = new LinkedHashMap<>();
        Menu menu = activity.PublicMenu;
        for (int i = 0; i < menu.size(); i++) items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i).isEnabled());
        // Closing the menu lets the next call open it again from a clean state.
        activity.closeOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    /** DXF text: a TABLES section with the given entries, then one LAYOUT object per page. */
    static String dxf(int pages, String... tableEntries) {
        StringBuilder text = new StringBuilder("0\nSECTION\n2\nTABLES\n");
        for (String entry : tableEntries) text.append(entry).append('\n');
        text.append("0\nENDSEC\n0\nSECTION\n2\nOBJECTS\n");
        // Each page is a LAYOUT object named in group 1; dxf(2) gives Page0 and Page1.
        for (int i = 0; i < pages; i++) text.append("0\nLAYOUT\n1\nPage").append(i).append('\n');
        return text.append("0\nENDSEC\n0\nEOF\n").toString();
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
