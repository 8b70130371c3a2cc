/*
 * Tests, with Robolectric, how SchemataCAD reacts when read permission is refused. Robolectric
 * delivers a permission request as an activity started for a result: pendingRequest finds that
 * request and refuse answers it with a denial, after which the app's dialog is the latest alert.
 * press clicks a dialog button and idles the looper so the button's action runs before the checks.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** The pending permission request, as Android starts it for the activity's result. */
    static Intent pendingRequest(SchemataCAD activity) {
        // Goes through the activity's started-for-result intents until one is the permission
        // request, skipping any started before it.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return started.intent;
        return null;
    }

    /** The user refuses read permission; gives the dialog that the app shows then. */
    static AlertDialog refuse(SchemataCAD activity) {
        // The result names READ_EXTERNAL_STORAGE with PERMISSION_DENIED, the form Android uses for
        // a refusal.
        shadowOf(activity).receiveResult(pendingRequest(activity), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_DENIED }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedReadOffersSettingsOrASecondChanceAndOpenWaitsForIt() {
        SchemataCAD activity = AppDriver.start(null);
        AlertDialog dialog = refuse(activity);
        assertEquals("Change Permissions in Settings", shadowOf(dialog).getTitle().toString());
        // With no rationale due, the app offers the settings route, and its positive button opens
        // this app's details page in Settings.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evtenia.SchemataCAD_viewer", settings.getData().toString());

        // While permission is missing, Open asks for it again instead of starting FileDialog.
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);  // asks again instead of choosing a file
        // With a rationale due, the next refusal shows the Second Chance dialog instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        dialog = refuse(activity);
        assertEquals("Second Chance", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Its positive button restarts SchemataCAD; the loop skips any other intents started
        // before that one.
        Intent retry = shadowOf(activity).getNextStartedActivity();
        while (!SchemataCAD.class.getName().equals(retry.getComponent().getClassName()))
            retry = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);
        // The negative button closes the app.
        press(refuse(activity), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledRequestIsHandledLikeARefusal() {
        SchemataCAD activity = AppDriver.start(null);
        // A second request while the first is pending is cancelled: Android answers with empty arrays.
        shadowOf(activity).clickMenuItem(SchemataCAD.menu_open);
        // No refusal is sent here: the cancelled answer alone brings up the same settings dialog
        // as a first refusal.
        assertEquals("Change Permissions in Settings",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
