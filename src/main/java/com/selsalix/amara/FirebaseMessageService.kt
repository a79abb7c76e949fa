/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is posted to the API while a
 * login is stored. Each incoming message triggers an app broadcast and, when it carries a
 * notification payload, a custom local notification. Message handling runs from onMessageReceived
 * to channel setup on Android O and later, then to sendNotification. That method builds a
 * MainActivity intent with navigation extras and renders title and body as bitmaps through
 * textAsBitmap. Token uploads are collected in one CompositeDisposable that onDestroy clears, and
 * every notification is posted on the channel named by baseChannelID.
 */
package com.selsalix.amara

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.RingtoneManager
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.PushToken
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.utilities.FontExtensions
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.spToPx
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.utilities.tryBuildAppNotification

import io.reactivex.rxkotlin.addTo
import io.reactivex.disposables.CompositeDisposable

class FirebaseMessageService : FirebaseMessagingService() {

    /**
     * Lazy because getString needs the service's resources, which are not yet attached when field
     * initializers run.
     */
    private val baseChannelID by lazy { getString(R.string.notification_channel_id) }
    private val tag = FirebaseMessageService::class.java.canonicalName
    /**
     * Holds token upload subscriptions so onDestroy can drop any still in flight; clear() leaves
     * it usable for later additions.
     */
    private val disposable = CompositeDisposable()
    /**
     * Called when the Firebase token is refreshed.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(FirebaseMessageService::class.java.canonicalName, "Refreshed Firebase token: $token")
        // When no login response is stored, the new token is only logged and not uploaded.
        if(Preferences.loginPref.getValue(this) != null){
            // Send the refreshed token to the server for the logged in user
            sendRegistrationToServer(token)
        }
    }

    private fun sendRegistrationToServer(refreshedToken: String) {
        // The success handler is empty and errors only print a stack trace, so a failed upload is
        // not retried. This local val shadows the field, hence the this.disposable below.
        val disposable = Api.getAppService(this, Config.defaultApiEndpoint).sendPush(PushToken(refreshedToken)).subscribe({

        }, Throwable::printStackTrace)
        disposable.addTo(this.disposable)
    }


    override fun onDestroy() {

        super.onDestroy()
        // Disposes any pending token upload so its callbacks do not run after the service is gone.
        disposable.clear()
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(tag, "From: " + remoteMessage.from)
        logError(remoteMessage.data)

        // Sent for every message, data-only ones included, before any notification is built, so
        // receivers of this action hear of each message even when nothing is shown.
        sendBroadcast(Intent("notification_intent_filter"))

        if (remoteMessage.notification != null) {
            logError( "title: ${remoteMessage.notification!!.title} body:${remoteMessage.notification!!.body}")
        }

        // Channels exist only from API 26; Android keeps an existing channel when it is created
        // again with the same ID, so this can run on each message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createBaseNotificationChannel(this)
        }

        // Messages without a notification payload end here with no local notification. The data
        // map is turned by tryBuildAppNotification into a source and an optional model that drive
        // navigation.
        remoteMessage.notification?.apply {
            sendNotification(
                this@FirebaseMessageService,
                body,
                title,
                remoteMessage.data.tryBuildAppNotification()
            )
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createBaseNotificationChannel(context: Context) {
        /*    Create notification channel for devices having API 26+ */
        val nameBase = getString(R.string.app_name)
        val importance = NotificationManager.IMPORTANCE_DEFAULT

        val mChannel =
            NotificationChannel(baseChannelID, nameBase, importance)

        mChannel.enableLights(true)
        mChannel.lightColor = Color.GREEN
        mChannel.enableVibration(true)
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a 100
        // ms wait; the nine values total 2800 ms.
        mChannel.vibrationPattern = longArrayOf(
            100, 200, 300, 400, 500, 400,
            300, 200, 400
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)    }


    private fun setNavigation(
        it: Pair<Notification.Source, Notification?>,
        notificationIntent: Intent
    ): Intent? {
        // The NOTIFICATION source opens the notifications list and any other source opens the
        // promotion screen. putExtra returns the same intent, so the caller's intent is changed in
        // place.
        return if (it.first == Notification.Source.NOTIFICATION) {
            notificationIntent.putExtra(
                "navigation_uri",
                "more/notifications"
            )
        } else {
            notificationIntent.putExtra(
                "navigation_uri",
                "more/promotion"
            )
        }
    }

    /**
     * Full width in pixels from the system display metrics, read on each access so it follows the
     * current orientation.
     */
    private val screenWidth
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private fun sendNotification(
        context: Context,
        message: String?, title: String?,
        notification: Pair<Notification.Source, Notification?>
    ) {

        // SINGLE_TOP lets a MainActivity already on top receive the intent in onNewIntent instead
        // of starting another instance.
        val intent = Intent(context, MainActivity::class.java).also {
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        }

        // With a parsed model, the intent carries the source name and the model as Gson JSON, with
        // navigation_uri "notification". With none, setNavigation picks a screen from the source
        // alone. All extras land on intent because putExtra returns its receiver.
        notification.second?.let {

            val notificationIntent =
                intent.putExtra("navigation_uri", "notification")
                    .putExtra("notification_source", notification.first.name)
            notificationIntent.putExtra("notification", Api.gSon.toJson(it))
                ?: setNavigation(
                    notification,
                    notificationIntent
                )
        } ?: setNavigation(notification, intent)

        // API 31 and later require an explicit mutability flag. Request code 0 with the same
        // component means one PendingIntent is shared, and FLAG_UPDATE_CURRENT replaces its extras
        // with this intent's.
        val pendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                applicationContext,
                0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                applicationContext,
                0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Title and body are drawn as bitmaps in the locale font, at 14 sp black and 13 sp grey.
        // The same view serves both the collapsed and expanded layouts.
        val remoteView = RemoteViews(context.packageName, R.layout.item_push_notification)
        val bitmapTitle = textAsBitmap(context, title.orEmpty(), 14f.spToPx, Color.BLACK)
        val bitmapBody = textAsBitmap(context, message.orEmpty(), 13f.spToPx, Color.GRAY)
        remoteView.setImageViewBitmap(R.id.ivNotificationTitle, bitmapTitle)
        remoteView.setImageViewBitmap(R.id.ivNotificationMessage, bitmapBody)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, baseChannelID)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setContent(remoteView)
            .setCustomBigContentView(remoteView)


        val notificationManager = NotificationManagerCompat.from(context)

        // The ID is the title's hash, else the body's, so a notification with the same title
        // replaces the earlier one; for example, title "Hi" gives 72*31+105 = 2337. With both
        // null, nothing is posted.
        val notificationId = title?.hashCode() ?: message?.hashCode()
        notificationId?.let { notificationManager.notify(it, notificationBuilder.build()) }
    }

    /**
     * Draw text into a new bitmap sized to fit the notification width.
     *
     * @param context      The context.
     * @param messageText  The text that should be drawn.
     * @param textSize     The size of the text.
     * @param textColor    The color of the text.

     * @return The bitmap containing the drawn text.
     */
    private fun textAsBitmap(
        context: Context, messageText: String,
        textSize: Float, textColor: Int
    ): Bitmap {
        // A null typeface leaves TextPaint on the default typeface.
        val textTypeFace: Typeface? =
            FontExtensions.getFontByLocale(context, FontExtensions.FontStyle.Regular)
        val textPaint = TextPaint()
        textPaint.typeface = textTypeFace
        textPaint.textSize = textSize
        textPaint.setColor(textColor)
        textPaint.textAlign = Paint.Align.LEFT
        // Example: a 1080 px screen with 95.px = 285 gives a 795 px drawing width.
        val textWidth = screenWidth - 95.px.toInt()
        // Spacing multiplier 1, extra 0 and no font padding, so the layout height is just the
        // lines' own height; text wraps at textWidth.
        val staticLayout = StaticLayout(
            messageText, textPaint, textWidth,
            Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false
        )
        // Height is the laid-out text height, plus heightPadding. For example, 3 lines at
        // 40 px with 6 px padding gives 126 px.
        val bitmap = Bitmap.createBitmap(
            textWidth,
            staticLayout.height + heightPadding,
            Bitmap.Config.ARGB_8888
        )
        // Drawing starts at the bitmap's top-left, so heightPadding stays as blank space below the
        // last line.
        staticLayout.draw(Canvas(bitmap))

        return bitmap
    }

    /**
     * Read on each access; toInt() truncates 2.px to whole pixels.
     */
    private val heightPadding
        get() = 2.px.toInt()
}
