/*
 * Static helpers for the loyalty screens. They convert dp to pixels, show or hide the soft
 * keyboard, show a one-button alert and format numbers for display. A further helper posts a
 * notification that opens LoyaltyActivity. The four formatting methods share one Locale.US
 * formatter and each sets its pattern right before formatting.
 */
package com.selsalix.amara.loyalty.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.LoyaltyActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class AppUtils {
    /**
     * Locale.US gives '.' as the decimal separator whatever the device locale is. The instance's
     * pattern is changed by every format call, so each call must apply its own pattern first.
     */
    static NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    public static int convertDpToPixels(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates. For example, 3 dp at density 1.5 gives 4.5, which returns 4 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    public static void hideKeyboard(Activity activity) {
        // The activity's content view supplies a window token, so no focused field is needed to
        // hide the keyboard.
        View view = activity.findViewById(android.R.id.content);
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        try {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly. Any exception
            // here, as in hideKeyboard, is ignored.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
        }
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The only button is OK, and it just dismisses the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public static String getPriceFormat(double price) {
        DecimalFormat nf = (DecimalFormat) AppUtils.nf;
        // For example, 3.456 formats as "3.46" and 1234.5 as "1234.50"; the pattern has no
        // grouping separator.
        nf.applyPattern("0.00");
        return nf.format(price);
    }

    public static String getPriceFormat(String price) {
        String d = "";
        // A null or empty string returns "". A string that is not a number makes parseDouble throw
        // NumberFormatException.
        if (price != null && !price.isEmpty()) {
            DecimalFormat nf = (DecimalFormat) AppUtils.nf;
            nf.applyPattern("0.00");
            d = nf.format(Double.parseDouble(price));
        }
        return d;
    }

    public static String getNumberFormat(String price) {
        String d = "";
        if (price != null && !price.isEmpty()) {
            DecimalFormat nf = (DecimalFormat) AppUtils.nf;
            // "0.#" keeps at most one decimal and drops a trailing zero. For example, "2.0" gives
            // "2" and "2.26" gives "2.3".
            nf.applyPattern("0.#");
            d = nf.format(Double.parseDouble(price));
        }
        return d;
    }

    public static String getNumberFormat(double price) {
        DecimalFormat nf = (DecimalFormat) AppUtils.nf;
        nf.applyPattern("0.#");
        return nf.format(price);
    }

    public static void showNotification(Context context, String title, String msg) {
        Intent notificationIntent = new Intent(context, LoyaltyActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, refreshed with each call. CLEAR_TOP reuses an existing LoyaltyActivity in
        // the task.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = null;
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_channel_id);
        String NAME_CHANNEL = context.getString(R.string.app_name);
        NotificationChannel mChannel = null;
        // Notification channels exist only from API 26. Below that, mChannel stays null and is
        // never used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NAME_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.appicon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.appicon))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setVibrate(new long[]{100, 150, 100, 150, 100})
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = context.getResources().getColor(android.R.color.white);
            mBuilder.setColor(color);
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists is allowed, so calling this on every
            // notification works.
            Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);
        }
        Random rand = new Random();
        // The inner draw gives a bound from 1 to 99, so the ID falls from 0 to 98. A bound of 1
        // always yields 0. A repeated ID replaces the earlier notification with that ID.
        mNotificationManager.notify(
                rand.nextInt(new Random().nextInt(99) + 1), mBuilder.build());
    }
}
