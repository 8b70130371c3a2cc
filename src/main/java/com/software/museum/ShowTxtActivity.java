/*
 * Shows the text of an asset: the "type" extra set by Companion.jumpShowTxtActivity indexes
 * TEXT_ASSETS, and onCreate reads that asset whole into the show_txt_text view.
 */
package com.software.museum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.umcrash.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows, scrollable, the text of the type it is given: type 0 is the privacy text.
 */
public class ShowTxtActivity extends Activity {

    /** The asset of each type. */
    static final String[] TEXT_ASSETS = { "privacy.txt" };

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void jumpShowTxtActivity(Context context, int type) {
            context.startActivity(new Intent(context, ShowTxtActivity.class).putExtra("type", type));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_txt);
        String text = "";
        // Because the stream is opened among the try's resources, an unknown type or a missing
        // asset is caught too, and the view shows an empty text.
        try (InputStream in = getAssets().open(TEXT_ASSETS[getIntent().getIntExtra("type", 0)])) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decoding once, after all bytes are collected, keeps whole any UTF-8 character that
            // spans two 4096-byte reads.
            text = out.toString("UTF-8");
        } catch (Exception ex) {
        }
        ((TextView) findViewById(R.id.show_txt_text)).setText(text);
    }
}
