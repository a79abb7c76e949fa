/*
 * Stand-in screen of the live chat SDK (ameyo.ameyochatmodule.activities), a vendor library that
 * no registry serves; AmeyoChat.open starts it. A plain screen that shows whom the chat is for
 * (name, phone, email from the intent); it connects to nothing.
 */
package ameyo.ameyochatmodule.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AmeyoChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView details = new TextView(this);
        details.setText(getIntent().getStringExtra(AmeyoChat.EXTRA_NAME) + "\n"
                + getIntent().getStringExtra(AmeyoChat.EXTRA_PHONE) + "\n"
                + getIntent().getStringExtra(AmeyoChat.EXTRA_EMAIL));
        setContentView(details);
    }
}
