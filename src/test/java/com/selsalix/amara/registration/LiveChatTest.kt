/*
 * Checks the live chat form shown to users who are not logged in: it is opened from registration's
 * help button and hands the typed name, phone and e-mail to the chat activity as extras. It also
 * checks the form's own rules: the open button stays disabled until a name is typed, and the phone
 * field keeps its fixed prefix and maximum length.
 */
package com.selsalix.amara.registration

import ameyo.ameyochatmodule.activities.AmeyoChat
import ameyo.ameyochatmodule.activities.AmeyoChatActivity
import android.content.Intent
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.startApp
import com.selsalix.amara.ui.activity.LiveChatNotLoggedInActivity
import com.selsalix.amara.ui.activity.RegistrationActivity
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live chat when not logged in, from the registration screen's help button. */
@RunWith(RobolectricTestRunner::class)
class LiveChatTest : BackendTest() {

    @Test
    fun helpOpensTheChatWithTheCustomersDetails() {
        val reg = follow<RegistrationActivity>(Intent(startApp(), RegistrationActivity::class.java))
        reg.screen.tap(R.id.registrationHelp)
        // The help tap must have started the live chat form; follow fails if the started intent
        // names anything else.
        val form = follow<LiveChatNotLoggedInActivity>(shadowOf(reg).nextStartedActivity)
        assertEquals(form.getString(R.string.more_dataGifting_name), form.findViewById<FloatingLabelEditText>(R.id.liveChatName).hint.toString())
        form.screen.type(R.id.liveChatName, "Aye Aye")
        form.screen.type(R.id.liveChatPhoneNumber, "0912345678")
        form.screen.type(R.id.liveChatEmail, "aye@mail.mm")
        form.screen.tap(R.id.openLiveChatButton)

        // The form launches the chat screen itself, with the typed details as extras.
        val chat = shadowOf(form).nextStartedActivity
        assertEquals(AmeyoChatActivity::class.java.name, chat.component!!.className)
        assertEquals("Aye Aye", chat.getStringExtra(AmeyoChat.EXTRA_NAME))
        assertEquals("0912345678", chat.getStringExtra(AmeyoChat.EXTRA_PHONE))
        assertEquals("aye@mail.mm", chat.getStringExtra(AmeyoChat.EXTRA_EMAIL))
        // The form closes once the chat is opened.
        assertTrue(form.isFinishing)
    }

    @Test
    fun nameIsRequiredAndThePhoneKeepsItsPrefixAndLength() {
        // Built on its own, with no registration screen in front of it.
        val form = Robolectric.buildActivity(LiveChatNotLoggedInActivity::class.java).setup().get()
        // With no name typed, the open button stays disabled.
        assertFalse(form.findViewById<android.view.View>(R.id.openLiveChatButton).isEnabled)
        // The phone field starts out holding only its prefix.
        assertEquals("09", form.screen.textOf(R.id.liveChatPhoneNumber))
        // First a text without the full prefix, then one of twelve characters; after both the
        // field still reads the bare prefix.
        form.screen.type(R.id.liveChatPhoneNumber, "0")
        form.screen.type(R.id.liveChatPhoneNumber, "091234567890")
        assertEquals("09", form.screen.textOf(R.id.liveChatPhoneNumber))

        form.screen.type(R.id.liveChatName, "Aye Aye")
        form.screen.tap(R.id.openLiveChatButton)
        // A phone field holding only its prefix is passed on as an empty phone.
        assertEquals("", shadowOf(form).nextStartedActivity.getStringExtra(AmeyoChat.EXTRA_PHONE))
    }
}
