/*
 * Opens the notification and promotion lists from the More tab and checks their texts and where a
 * tap leads. A link inside a notification opens the web view, a notification row can switch to the
 * Home tab, and a promotion opens a photo or video screen over the tabs. Links are tapped with
 * touch events at the pixel where the link is drawn, so the text's ClickableSpan handles them as
 * it would a finger.
 */
package com.selsalix.amara.more

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.ui.fragment.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : BackendTest() {
    /**
     * Taps the More entry, waits for the screen T and returns its list.
     */
    private inline fun <reified T : Fragment> MainActivity.list(item: Int): RecyclerView = tapMore<T>(item).findViewById(R.id.notificationsRecycler)
    /**
     * Waits for at least n rows and returns each row's text in order.
     */
    private fun RecyclerView.texts(n: Int) = rows(n).map { it.findViewById<TextView>(R.id.notificationText).text.toString() }

    /** Taps the text where the link on the label lies, as a finger would. */
    private fun TextView.tap(label: String) {
        val start = text.indexOf(label)
        // single requires exactly one link span at the label's first character.
        val link = (text as Spanned).getSpans(start, start, ClickableSpan::class.java).single()
        val line = layout.getLineForOffset(start)
        // Scans the line pixel by pixel for the first x whose character offset lies inside the
        // link, then adds the left padding because layout coordinates start inside it.
        val x = (0 until layout.getLineWidth(line).toInt()).first {
            val offset = layout.getOffsetForHorizontal(line, it.toFloat())
            link in (text as Spanned).getSpans(offset, offset, ClickableSpan::class.java)
        } + totalPaddingLeft.toFloat()
        // The vertical middle of that line, shifted by the top padding.
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + totalPaddingTop
        // A down and an up at the same point make a tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
    }

    /** Waits for a T shown over the tabs and returns its view. */
    private inline fun <reified T> MainActivity.shownOver(): View {
        idleUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        // last picks the newest T if more than one was added.
        return supportFragmentManager.fragments.last { it is T }.requireView()
    }

    @Test
    fun notificationsAreListedReadAndALinkOpensTheWebView() {
        val main = moreTab()
        val list = main.list<NotificationsFragment>(R.id.more_notifications)
        val link = "${backend.url()}pages/offers.html"
        assertEquals(listOf("Your plan renews in 20 days.", "Thank you for your top-up.", "See our offers at $link"), list.texts(3))
        // Opening the list leaves every notification of the account marked as read.
        assertTrue(backend.account("8900000001").notifications.none { it.isNew })

        list.rows(3)[2].findViewById<TextView>(R.id.notificationText).tap("pages")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component!!.className)
        // The address is passed in an extra named URL.
        assertEquals(link, opened.getStringExtra("URL"))
    }

    @Test
    fun aNotificationWithOnlyAnAddressGoesHome() {
        val main = moreTab()
        // Tapping the second row, the top-up note, is expected to show the Home tab.
        main.list<NotificationsFragment>(R.id.more_notifications).rows(3)[1].performClick()
        idleUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isVisible } }
    }

    @Test
    fun promotionsOpenTheirPhotoAndVideo() {
        val main = moreTab()
        val list = main.list<PromotionFragment>(R.id.more_promotion)
        assertEquals(listOf("Watch the new Smart plans.", "Double data this weekend."), list.texts(2))

        list.rows(2)[1].performClick()
        val photo = main.shownOver<PhotoFragment>()
        assertEquals("Double data this weekend.", photo.findViewById<TextView>(R.id.photoText).text.toString())
        // The photo arrives in delayed batches, so the clock is advanced while waiting for the
        // progress bar to hide.
        idleUntilWithClock { photo.findViewById<View>(R.id.fullPhotoProgress).visibility == View.GONE }
        assertTrue(photo.findViewById<ImageView>(R.id.fullPhoto).drawable != null)
        // Back removes the photo screen before the list is tapped again.
        main.onBackPressed()

        list.rows(2)[0].performClick()
        val video = main.shownOver<VideoFragment>()
        assertEquals("Watch the new Smart plans.", video.findViewById<TextView>(R.id.videoText).text.toString())
        assertEquals("${backend.url()}video/smart.mp4", shadowOf(video.findViewById<VideoView>(R.id.videoView)).videoURIString)
    }
}
