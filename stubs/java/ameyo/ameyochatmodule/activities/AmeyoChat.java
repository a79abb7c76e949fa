/*
 * Stand-in for the live chat SDK's AmeyoChat (ameyo.ameyochatmodule.activities), a vendor library
 * that no registry serves. Only what the app calls: open(activity, extras). There is no chat
 * server here: it starts the plain AmeyoChatActivity with the details given to
 * AmeyoChatInitializer in the intent (EXTRA_* keys), plus any extras passed.
 */
package ameyo.ameyochatmodule.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AmeyoChat {
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_EMAIL = "email";

    public static void open(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, AmeyoChatActivity.class)
                .putExtra(EXTRA_NAME, AmeyoChatInitializer.name)
                .putExtra(EXTRA_PHONE, AmeyoChatInitializer.phone)
                .putExtra(EXTRA_EMAIL, AmeyoChatInitializer.email);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
