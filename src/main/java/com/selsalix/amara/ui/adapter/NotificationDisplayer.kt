/*
 * Binds one notification to a list row: time, HTML text with web links, an arrow when there is a
 * uri, an optional media thumbnail and a timed "new" highlight. bind fills the view at once and
 * starts asynchronous work, the thumbnail load and the highlight timer. Rows are recycled, so
 * every bind records itself in the shared rowOwners map, and each late result checks that map
 * before it touches the view. A row tap clears isNew, rebinds and hands the item to the callback.
 * A tap on a link inside the text opens WebViewActivity instead.
 */
package com.selsalix.amara.ui.adapter

import android.content.Intent
import android.text.Html
import android.text.util.Linkify
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.selsalix.amara.R
import com.selsalix.amara.model.Notification
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.utilities.dateToString
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.processIfMyanmar
import com.selsalix.amara.utilities.retrieveVideoFrameFromVideo
import com.selsalix.amara.utilities.rxFetch
import com.selsalix.amara.view.ColoredProgressBar
import com.selsalix.amara.view.FontAwareTextView
import com.squareup.picasso.Picasso

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.joda.time.format.DateTimeFormat

/**
 * onNotificationClick gets the same item instance whose isNew flag this displayer has already
 * cleared.
 */
class NotificationDisplayer(val item: Notification, val onNotificationClick: ((Notification) -> Unit)) : ItemDisplayer {

    /**
     * Holds the row from the most recent bind, and loadThumbnail reads it; it stays null until
     * bind runs.
     */
    private var mView: View? = null
    /**
     * Length in milliseconds of the "new" highlight before it is cleared.
     */
    private val delay = 4000L

    companion object {
        /**
         * The keys are held weakly, so views that have been discarded drop out of the map without
         * an explicit unbind.
         */
        private val rowOwners = WeakHashMap<View, NotificationDisplayer>()
    }

    // A recycled row belongs to the displayer that bound it last; late results meant for a row
    // that now shows another notification are dropped.
    private fun isShowing(view: View?): Boolean = view != null && rowOwners[view] === this

    override val viewType: ViewType get() = ViewType.NOTIFICATION

    override fun columnWidth(): Int = 1

    override fun bind(view: View) {
        mView = view
        // This must happen before any async work starts, or isShowing would reject this bind's own
        // results.
        rowOwners[view] = this
        // The mask is set before the text so that web URLs in the HTML become links when the text
        // is assigned.
        view.findViewById<FontAwareTextView>(R.id.notificationText).autoLinkMask = Linkify.WEB_URLS
        view.findViewById<FontAwareTextView>(R.id.notificationTime).text =
                view.context.getString(R.string.format_notificationTime).dateToString(item.time)
        view.findViewById<FontAwareTextView>(R.id.notificationText).text = Html.fromHtml(item.text.processIfMyanmar(view.context))

        view.findViewById<ImageView>(R.id.notificationArrow).gone(item.uri == null)
        view.setOnClickListener {
            // Rows with neither a uri nor a media URL ignore taps.
            if (item.uri != null || item.mediaUrl != null) {
                item.isNew = false
                // Binding again redraws the row with the highlight off; it also re-registers the
                // listeners and restarts the thumbnail load.
                bind(view)
                onNotificationClick.invoke(item)
            }
        }
        val timeFormat = DateTimeFormat.forPattern(view.context.getString(R.string.format_notificationTime))
                .withLocale(Locale.getDefault())
        timeFormat.print(item.time)
        view.findViewById<FontAwareTextView>(R.id.notificationTime).isSelected = item.isNew

        view.findViewById<FrameLayout>(R.id.notificationImageContainer).gone(item.mediaUrl == null)
        // The spinner is shown and the play icon hidden on every bind, so a recycled row never
        // shows the previous item's state before the load finishes.
        view.findViewById<ColoredProgressBar>(R.id.notificationProgress).gone(false)
        view.findViewById<ImageView>(R.id.notificationPlay).gone(true)
        item.mediaUrl?.let {
            loadThumbnail(view.findViewById<ImageView>(R.id.notificationImage))
                    .doOnError { if (isShowing(view)) view.findViewById<ColoredProgressBar>(R.id.notificationProgress).gone(true) }
                    .subscribe({
                        // The play icon appears only after a video thumbnail loads; images, or a
                        // row that now belongs to another displayer, are left alone.
                        if (!isShowing(view)) return@subscribe
                        if (item.mediaType == Notification.Type.video) view.findViewById<ImageView>(R.id.notificationPlay).gone(false)
                        view.findViewById<ColoredProgressBar>(R.id.notificationProgress).gone(true)
                    }, Throwable::printStackTrace)
        }
        view.findViewById<RelativeLayout>(R.id.notificationContainer).isSelected = item.isNew

        // Clears the "new" highlight after the delay
        if (item.isNew) {
            // This fires once after 4000 ms. The model flag is cleared even if the row was
            // recycled, so the next bind of this item shows no highlight.
            Observable.just(true)
                    .delay(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        item.isNew = false
                        if (isShowing(view)) {
                            view.findViewById<FontAwareTextView>(R.id.notificationTime).isSelected = item.isNew
                            view.findViewById<RelativeLayout>(R.id.notificationContainer).isSelected = item.isNew
                        }
                    }
        }

        // Returning true from both listeners consumes the event: a tap opens the URL in
        // WebViewActivity under the "URL" extra, and a long press does nothing.
        BetterLinkMovementMethod.linkifyHtml(view.findViewById<FontAwareTextView>(R.id.notificationText)).setOnLinkClickListener { _, url ->
            val intent = Intent(view.context, WebViewActivity::class.java)
            intent.putExtra("URL", url)
            view.context.startActivity(intent)
            true
        }
                .setOnLinkLongClickListener { _, _ ->
                    true
                }
    }

    /**
     * Completes when the thumbnail is set. Videos have a frame pulled on the io scheduler and
     * applied on the main thread. Other media load through Picasso, scaled to fit and
     * centre-cropped.
     */
    private fun loadThumbnail(imageView: ImageView): Completable {
        return if (item.mediaType == Notification.Type.video) {
            // The row is captured now, so the ownership check uses the row being bound and not
            // whatever mView holds when the frame arrives.
            val row = mView
            // This clears any bitmap a recycled row still holds while the frame loads.
            imageView.setImageBitmap(null)
            item.mediaUrl.retrieveVideoFrameFromVideo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { bitmap -> if (isShowing(row)) imageView.setImageBitmap(bitmap) }
                    .ignoreElements()
        } else
            Picasso.get().load(item.mediaUrl).fit().centerCrop().rxFetch(imageView)
    }
}
