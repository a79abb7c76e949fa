/*
 * Gifts mobile data from customer 8900000001 to a friend and edits the friend list through the
 * More tab's gifting screens. Each gift goes through an amount field, a password dialog and a
 * verification-code dialog, and dialogWith gets the previous dialog so each step waits for a new
 * one. After each step the account in backend is read again to check whether the data really
 * moved.
 */
package com.selsalix.amara.more

import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.*
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.*
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataGiftingTest : BackendTest() {
    /**
     * A getter, so every read fetches the account again and sees what the app has changed since.
     */
    private val me get() = backend.account("8900000001")
    private fun code() = backend.lastOtp("8900000001")

    private fun MainActivity.friends(): RecyclerView = top<DataGiftingListFragment>().requireView().findViewById(R.id.dataGiftingListRecyclerView)

    /** Opens the gift screen of the seed's friend from the More tab. */
    private fun giftScreen(main: MainActivity = moreTab()): View {
        main.tapMore<DataGiftingListFragment>(R.id.more_data_transfer)
        // rows(4) waits for at least four rows before searching them for the friend.
        main.friends().rows(4).withText("Aye Aye").performClick()
        return main.top<DataGiftingFragment>().requireView()
    }

    /** Types the amount, sends, and confirms with the password; returns the confirmation dialog. */
    private fun View.send(amount: String, password: String): Dialog {
        type(R.id.dataGiftingAmount, amount)
        click(R.id.dataGiftingSend)
        // Waits for the password dialog; the cast gives access to its buttons.
        val confirm = dialogWith(R.id.dataGiftingConfirmPassword) as AlertDialog
        confirm.view.type(R.id.dataGiftingConfirmPassword, password)
        confirm.getButton(BUTTON_POSITIVE).performClick()
        return confirm
    }

    private fun Dialog.verify(code: String) {
        view.type(R.id.registrationVerificationCode, code)
        view.click(R.id.registrationVerificationVerify)
    }

    @Test
    fun giftWithPasswordAndCodeMovesTheData() {
        val main = moreTab()
        // The code dialog must differ from the password dialog, so the old one cannot satisfy the
        // wait.
        val otp = dialogWith(R.id.registrationVerificationCode, giftScreen(main).send("1.5", "pass1234"))
        assertTrue(otp.findViewById<TextView>(R.id.registrationVerificationLabel).text.contains(me.phoneNumber))
        otp.verify(code())

        dialogWith(R.id.successText, otp).view.click(R.id.dismissButton)
        // 5 GB before minus the 1.5 GB gift leaves 3.5 GB.
        assertEquals(3.5, me.mainDataRemaining()!!, 1e-9)
        // The receiver holds exactly one pack, the 1.5 GB just gifted.
        assertEquals(1.5, backend.account("8900000002").dataPacks.single().remainingData!!, 1e-9)
        // back on the list, which shows the data left
        idleUntil { main.friends().rows(4).any { gb(3.5f) in texts(it) } }
    }

    @Test
    fun passwordAndAmountAreChecked() {
        val screen = giftScreen()
        // more than the plan holds: the button is disabled and the field tells the range
        screen.type(R.id.dataGiftingAmount, "6")
        // 6 GB exceeds the 5 GB plan, so the button turns off and the field's error names the 5 GB
        // limit.
        idleUntil { !screen.findViewById<View>(R.id.dataGiftingSend).isEnabled }
        assertTrue(screen.error(R.id.dataGiftingAmount)!!.contains(gb(5f)))

        // a blank password keeps the dialog open
        val blank = screen.send("1", " ")
        // A single space counts as blank, so the dialog stays open with the required-field error.
        assertTrue(blank.isShowing)
        assertEquals(screen.context.getString(R.string.error_fieldRequired), blank.view.error(R.id.dataGiftingConfirmPassword))
        blank.dismiss()

        // a wrong password is refused by the server and shown in a dialog
        val wrong = dialogWith(R.id.failOKText, screen.send("1", "wrong"))
        assertEquals("Wrong password.", wrong.findViewById<TextView>(R.id.failOKText).text.toString())
        // The refused gifts moved no data.
        assertEquals(5.0, me.mainDataRemaining()!!, 1e-9)
    }

    @Test
    fun wrongCodeIsShownAndAResentCodeCompletesTheGift() {
        val otp = dialogWith(R.id.registrationVerificationCode, giftScreen().send("2", "pass1234"))
        val first = code()
        // Picks a code that cannot match the one sent.
        otp.verify(if (first == "000000") "111111" else "000000")
        idleUntil { otp.view.error(R.id.registrationVerificationCode) == "Wrong verification code." }
        assertEquals(5.0, me.mainDataRemaining()!!, 1e-9)

        otp.view.click(R.id.registrationVerificationResend)
        // The resent code must differ from the first before it is entered.
        idleUntil { code() != first }
        otp.verify(code())
        dialogWith(R.id.successText, otp)
        // 5 − 2 = 3 GB once the resent code is accepted.
        assertEquals(3.0, me.mainDataRemaining()!!, 1e-9)
    }

    @Test
    fun friendsAreAddedAndDeleted() {
        val main = moreTab()
        main.tapMore<DataGiftingListFragment>(R.id.more_data_transfer)
        main.friends().rows(4).withText(main.getString(R.string.more_dataGifting_friendListAddEntry)).performClick()
        val add = main.top<AddFriendFragment>().requireView()
        assertEquals(main.getString(R.string.more_dataGifting_newContact_customerId), add.findViewById<FloatingLabelEditText>(R.id.addFriendCustomerId).hint.toString())
        // the own number is refused on the field
        add.type(R.id.addFriendCustomerId, "8900000001")
        // The customer's own number is refused by the server, and the error arrives on the field
        // after the wait.
        add.click(R.id.addFriendSave)
        idleUntil { add.error(R.id.addFriendCustomerId) == "Wrong customer id." }
        add.type(R.id.addFriendCustomerId, "8900000004")
        add.type(R.id.addFriendName, "Min Min")
        add.click(R.id.addFriendSave)
        val list = main.friends()
        // With the new friend the list must hold at least five rows.
        list.rows(5).withText("Min Min")
        // The new friend is added after the existing one.
        assertEquals(listOf("8900000002", "8900000004"), me.friends.map { it.simId })

        list.rows(5).withText(main.getString(R.string.more_dataGifting_friendListEdit)).click(R.id.dataGiftingEdit)
        // Edit mode shows a delete button on each row, and the wait is for Aye Aye's.
        idleUntil { list.rows(4).withText("Aye Aye").findViewById<View>(R.id.dataGiftingDelete).visibility == View.VISIBLE }
        // Delete asks for confirmation in an alert, whose button1 is accepted next.
        list.rows(4).withText("Aye Aye").click(R.id.dataGiftingDelete)
        (dialogWith(android.R.id.button1) as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idleUntil { list.rows().none { "Aye Aye" in texts(it) } }
        assertEquals(listOf("8900000004"), me.friends.map { it.simId })
    }
}
