/*
 * Tests, with Robolectric, the feedback and privacy screens as reached from the main activity.
 * startedFromMenu launches SchemataCAD, clicks the item and returns the next intent it started,
 * which each test builds into the screen. The feedback test checks both that empty text is refused
 * and that real text gets a chooser. The privacy test compares the shown text with the asset
 * itself.
 */
package com.evtenia.SchemataCAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.software.museum.FeedbackActivity;
import com.software.museum.ShowTxtActivity;
import com.umeng.umcrash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Feedback and privacy, started from the main activity's menu items 意见反馈 and 隐私协议. */
@RunWith(RobolectricTestRunner.class)
public class MuseumTest {

    static Intent startedFromMenu(int item) {
        // With read permission granted, the launch starts no permission request ahead of the menu
        // item's intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SchemataCAD main = AppDriver.start(null);
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void feedbackIsHandedToAChosenAppAndAnEmptyTextIsNot() {
        // The item with id menu_exit is the one that starts FeedbackActivity.
        Intent started = startedFromMenu(SchemataCAD.menu_exit);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        feedback.findViewById(R.id.feedback_send).performClick();
        // An empty field shows the feedback_empty toast, starts nothing and keeps the screen open.
        assertEquals("Write your feedback first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Layers work well");
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Layers work well", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void privacyShowsTheType0Text() throws Exception {
        Intent started = startedFromMenu(SchemataCAD.menu_about);
        // The shown text must equal privacy.txt, the type 0 asset; read as UTF-8 here, it proves
        // the whole text arrived unchanged.
        ShowTxtActivity privacy = Robolectric.buildActivity(ShowTxtActivity.class, started).setup().get();
        String shown = ((TextView) privacy.findViewById(R.id.show_txt_text)).getText().toString();
        try (InputStream in = privacy.getAssets().open("privacy.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shown);
        }
        assertTrue(shown.contains("sends nothing"));
    }
}
