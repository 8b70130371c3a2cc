/*
 * Checks the start without the native library: building SchemataCAD with no intent must leave
 * NativeIsLoaded false and show the unsupported-processor message as the latest dialog. PublicMenu
 * staying null means the activity never stored an options menu.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in a JVM of its own whose java.library.path lacks the native library (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class NoNativeLibraryTest {
    @Test
    public void withoutTheLibraryOnlyTheUnsupportedProcessorDialogShows() {
        SchemataCAD activity = Robolectric.buildActivity(SchemataCAD.class).setup().get();
        assertFalse(SchemataCAD.NativeIsLoaded);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error - Unsupported Processor Type\n\nOnly ARMv7/ARMv8/x86/x64 processors are supported.",
                shadowOf(dialog).getMessage().toString());
        assertNull(activity.PublicMenu);
    }
}
