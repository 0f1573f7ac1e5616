package com.belmenia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import co.belvirex.app.R;

/**
 * The screen a tapped notification with a message ID opens: it shows the title and alert of
 * the payload in its extras.
 */
public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold sdk_message_title and sdk_message_alert, which are looked up below.
        setContentView(R.layout.activity_message);

        // A missing title or alert leaves that view empty.
        NotificationBundle notificationBundle = new NotificationBundle(getIntent().getExtras());
        ((TextView) findViewById(R.id.sdk_message_title)).setText(notificationBundle.getTitle());
        ((TextView) findViewById(R.id.sdk_message_alert)).setText(notificationBundle.getAlert());
    }
}
