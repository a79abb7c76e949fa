/*
 * Robolectric tests of less common Home features: the sub-app web page that replaces the balances,
 * referral invites sent from the device's contacts, the Top-up tab's demo video and the launcher
 * badge count. Each test starts through HomeTestBase.start and waits on the app with the
 * HomeSupport helpers. Contacts and a badge receiver are set up beforehand on Robolectric's
 * shadows of the content resolver and the package manager. Results are checked against the test
 * backend's recorded state or against the intents the app broadcast.
 */
package com.selsalix.amara.home

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.ContactsContract
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.ui.adapter.BalancesDisplayer
import com.selsalix.amara.ui.adapter.ContactDisplayer
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ReferralDisplayer
import com.selsalix.amara.ui.adapter.SubAppDisplayer
import com.selsalix.amara.ui.fragment.LoginFragment
import com.selsalix.amara.ui.fragment.SelectContactsFragment
import com.selsalix.amara.ui.fragment.YoutubeFragment
import com.selsalix.amara.utilities.LoginTutorial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import java.net.URL

/** Sub-app view, referral invites, demo video and the notification badge. */
@RunWith(RobolectricTestRunner::class)
class HomeExtrasTest : HomeTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun subAppAccountSeesItsPageInsteadOfTheBalances() {
        val main = start("8900000007")

        val web = main.row<SubAppDisplayer>().findViewById<WebView>(R.id.webView)
        val token = backend.account("8900000007").token.removePrefix("Bearer ")
        // The page URL carries the account token without its Bearer prefix, plus the language.
        assertEquals(backend.url() + "subapp?token=$token&language=en", shadowOf(web).lastLoadedUrl)
        // Fetches that page from the test backend to check that it belongs to this account.
        assertTrue(URL(shadowOf(web).lastLoadedUrl).readText().contains("8900000007"))
        // A sub-app account must get no balances row at all.
        assertFalse(main.home.adapter.any { it is BalancesDisplayer })
    }

    /** The device's contacts: Ko Ko with the given numbers. */
    private fun contacts(vararg numbers: String) {
        // Granted first, so the contact list is allowed to query the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val resolver = shadowOf(app.contentResolver)
        // One contact, id 1, marked as having phone numbers; every number row below belongs to it.
        resolver.setCursor(ContactsContract.Contacts.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("1", "1", "Ko Ko")))
        })
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.NUMBER))
            // Each number becomes a one-column row of the phone cursor.
            setResults(numbers.map { arrayOf<Any>(it) }.toTypedArray())
        })
    }

    /** Home's refer button, its alert, then the contact list: ticks Ko Ko and sends; returns the result dialog's texts. */
    private fun invite(msisdn: String, result: Int): List<String> {
        val main = start(msisdn)
        main.row<ReferralDisplayer>().findViewById<View>(R.id.btnRefer).performClick()
        val alert = dialog(R.id.btnAlertDialog)
        assertTrue("Invite your friends and get 500 MB each." in alert.texts())
        // The refer button must go through this alert before the contact list opens.
        alert.tap(R.id.btnAlertDialog)

        val screen = main.shown<SelectContactsFragment>().requireView()
        val list = screen.findViewById<RecyclerView>(R.id.contactRecycler)
        // Waits until the list holds exactly one contact row.
        idleUntil { (list.adapter as DelegateAdapter).singleOrNull() is ContactDisplayer }
        // Measured and laid out by hand, so getChildAt(0) returns a bound row to read and click.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        // Send stays disabled until a contact is ticked.
        assertFalse(screen.findViewById<View>(R.id.btnSendInvite).isEnabled)
        assertEquals("Ko Ko", list.getChildAt(0).findViewById<TextView>(R.id.tvContactName).text.toString())
        list.getChildAt(0).performClick()
        screen.findViewById<View>(R.id.btnSendInvite).performClick()
        val confirm = dialog(R.id.btnConfirmPositive)
        assertTrue(confirm.texts().any { it.endsWith("valid for 7 days.") })
        confirm.tap(R.id.btnConfirmPositive)
        // The caller passes the id that marks the expected result dialog: the dismiss button on
        // success, the failure's own dismiss button otherwise.
        return dialog(result).texts()
    }

    @Test
    fun referButtonOpensTheContactListThatSendsInvites() {
        // One number in spaced format and one that the backend treats as already registered.
        contacts("09 7000 0001", "09400000002")

        // Only the unregistered number counts as sent; the backend keeps both, split into passed
        // and alreadyRegistered, with their formatting as entered.
        assertTrue("1 invitations sent." in invite("8900000001", R.id.dismissButton))
        val sent = backend.invites().single()
        assertEquals(listOf("09 7000 0001"), sent["passed"])
        assertEquals(listOf("09400000002"), sent["alreadyRegistered"])
    }

    @Test
    fun invitesToRegisteredNumbersOnlyShowTheFailure() {
        contacts("09400000002")

        // With only a registered number ticked, the result dialog shows just the failure text.
        assertTrue(app.getString(R.string.referral_invitation_fail) in invite("8900000001", R.id.btnFailMessageDismiss))
    }

    /** The login screen of the Top-up tab plays the TOPUP tutorial. */
    @Test
    fun topupLoginDemoPlaysTheTopupTutorial() {
        val main = start()

        // Tab index 1 is Top-up; logged out, it shows its own login screen.
        main.findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(1)!!.select()
        main.shown<LoginFragment>().requireView().findViewById<View>(R.id.loginDemo).performClick()
        val topup = main.shown<YoutubeFragment>()
        assertEquals("TOPUP", topup.requireArguments().getString("tutorial"))
        assertEquals(LoginTutorial.TOPUP.url, shadowOf(topup.requireView().findViewById<WebView>(R.id.youtubeWebView)).lastLoadedUrl)
    }

    /** The launcher badge is new notifications plus new promotions; a pushed notification refreshes it. */
    @Test
    fun badgeShowsTheNewNotificationCounts() {
        // A launcher receiver registered for both badge actions, so the app has somewhere to
        // broadcast badge counts.
        val launcher = ComponentName("launcher.example", "launcher.example.BadgeReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForReceiver(launcher, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE")
            .apply { addAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE") })
        // Collects the badge_count of every broadcast that carries one, in the order sent.
        val badges = { shadowOf(app).broadcastIntents.filter { it.hasExtra("badge_count") }.map { it.getIntExtra("badge_count", -1) } }

        val main = start("8900000001")
        idleUntil { badges().isNotEmpty() }
        // 3 is the new notifications plus the new promotions of 8900000001.
        assertEquals(3, badges().last())

        // Marking every promotion as seen in the backend leaves only the new notifications, so the
        // count after the refresh drops to 1.
        backend.account("8900000001").promoNotifications.forEach { it.isNew = false }
        // The broadcast a pushed notification sends makes the app fetch the counts again.
        main.sendBroadcast(Intent("notification_intent_filter"))
        idleUntil { badges().last() == 1 }
    }
}
