/*
 * Gives a feedback screen that other screens open through Companion.start, which builds an
 * explicit intent with no extras. The Send button's listener does all the work: it checks the
 * text, builds a plain-text ACTION_SEND intent, wraps it in a chooser and then finishes.
 */
package com.software.museum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.umcrash.R;

/**
 * Feedback screen: a text field and a Send button. Send hands the text to an app that the user
 * picks (an ACTION_SEND chooser), then closes; no server is called.
 */
public class FeedbackActivity extends Activity {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void start(Context context) {
            context.startActivity(new Intent(context, FeedbackActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final EditText text = findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes text of only spaces or line breaks count as empty, which shows
                // the feedback_empty toast and keeps the screen open.
                String feedback = text.getText().toString().trim();
                if (feedback.length() == 0) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, feedback);
                // The chooser makes the user pick the receiving app each time, with feedback_send
                // as its title.
                startActivity(Intent.createChooser(send, getString(R.string.feedback_send)));
                finish();
            }
        });
    }
}
