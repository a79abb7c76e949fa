/*
 * Robolectric tests of ended sessions and app-wide states: logout, a 401 answer, lost
 * connectivity, an error with no field, and a switch to Myanmar from the Home flag or from the
 * profile. Logout and the 401 both end in restarted, which takes the MainActivity the app queued
 * in place of the finishing one. Myanmar texts are compared as the app shows them in its font's
 * encoding, and the backend records the language that later requests carry.
 */
package com.selsalix.amara.account

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.widget.TextView
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity.State
import com.selsalix.amara.ui.activity.NewRegistrationActivity
import com.selsalix.amara.ui.adapter.*
import com.selsalix.amara.ui.fragment.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Logout; 401, no internet, error dialog; language (Myanmar texts show in the app font's encoding). */
@RunWith(RobolectricTestRunner::class)
class SessionTest : AccountTest() {

    @Test
    fun logoutEndsTheSessionLooksUpTheSimAndRestartsLoggedOut() {
        val main = startApp()
        main.screen.logIn("8900000001", "pass1234")
        awaitLogin()
        // Remaps the IP, so the lookup after logout finds a different number and the restarted
        // screen offers registration instead of login.
        backend.mapIp("127.0.0.1", "8900000003", false)

        main.logOut()

        // The stored msisdn changes once the new lookup answers.
        idleUntil { Preferences.getMsisdn(app) == "8900000003" }
        val fresh = main.restarted()
        assertNull(storedLogin())
        // Logout clears both the stored login and the token on the backend.
        assertNull(backend.account("8900000001").token)
        fresh.screen.tap(R.id.registrationButton)
        assertEquals(NewRegistrationActivity::class.java.name, shadowOf(fresh).nextStartedActivity.component!!.className)
        fresh.screen.tap(R.id.registrationDemo)
        // The registration card's demo passes DEMO, where the login card passes HOME.
        assertEquals("DEMO", fresh.fragment(YoutubeFragment::class.java).requireArguments().getString("tutorial"))
    }

    @Test
    fun unauthorizedAnswerClearsTheStoredLogin() {
        val main = startApp()
        main.screen.logIn("8900000001", "pass1234")
        awaitLogin()
        // The backend now rejects this account's token, so the next authorized request is refused.
        backend.expireLogins("8900000001")

        main.selectTab(State.MORE)
        // Opening My Profile makes an authorized request.
        main.screen.tapText(main.getString(R.string.more_myProfile))

        idleUntil { storedLogin() == null }
        // A cleared login also restarts MainActivity; restarted times out if no replacement is
        // queued.
        main.restarted()
    }

    @Test
    fun lostNetworkShowsTheNoInternetScreenUntilItReturns() {
        val main = startApp()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Kept to restore the connection later.
        val network = connectivity.activeNetworkInfo

        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Changing the network alone is not noticed; the broadcast makes the app check again.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        main.fragment(NoInternetFragment::class.java)
        main.shows(main.getString(R.string.noInternet_title))

        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Waits until NoInternetFragment is removed, not just hidden.
        idleUntil { main.supportFragmentManager.fragments.none { it is NoInternetFragment } }
    }

    /** The emergency credit was taken on another device meanwhile; the server's answer has no field. */
    @Test
    fun errorWithoutFieldsShowsTheErrorDialog() {
        val main = startApp()
        main.screen.logIn("8900000002", "pass5678")
        val balance = main.homeRow(BalancesDisplayer::class.java)
        balance.tapText(main.getString(R.string.item_balance_offer_tabBalance))
        // Set after the balance is shown, so the app still offers the emergency button while the
        // backend now refuses it.
        backend.account("8900000002").emergencyOwed = 300.0
        balance.tap(R.id.planBalanceTopupEmergency)
        // The first dialog asks for confirmation; its positive button sends the request.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The error dialog has only a message, read from android.R.id.message.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Emergency credit is not available now." }
    }

    @Test
    fun homeFlagSwitchesToMyanmarAndLaterRequestsSayIt() {
        val main = startApp()
        // The flag row works while logged out.
        main.homeRow(FlagDisplayer::class.java).performClick()

        // Two Myanmar texts must appear on screen.
        main.shows("ဝင္ေရာက္ရန္")
        main.shows("ပင္မ")
        main.screen.logIn("8900000001", "pass1234")
        // The backend records each account's language from its requests, so the login after the
        // switch must carry my.
        idleUntil { backend.account("8900000001").language == "my" }
    }

    @Test
    fun profileLanguageListSwitchesLanguage() {
        val main = startApp()
        main.screen.logIn("8900000001", "pass1234")
        awaitLogin()
        main.selectTab(State.MORE)
        main.screen.tapText(main.getString(R.string.more_myProfile))
        // Each child is a language row; single picks the one whose texts include Myanmar and taps
        // its checkbox.
        val rows = main.fragment(MyProfileFragment::class.java).requireView().shown<ViewGroup>(R.id.profileLanguageContainer)
        (0 until rows.childCount).map(rows::getChildAt).single { "Myanmar" in texts(it) }.tap(R.id.languageCheckBox)

        main.shows("ပင္မ")
        // The profile switch also changes the language sent to the backend.
        idleUntil { backend.account("8900000001").language == "my" }
    }
}
