/*
 * Collects a name, phone number and email from a user who is not logged in, hands them to the
 * Ameyo chat module, opens the chat and closes itself. The phone field is reset to the "09" prefix
 * on every resume. A text watcher undoes any edit that leaves the field shorter than 2 or longer
 * than 11 characters. The start button is enabled only while the name is non-empty. Hints and the
 * button label are rewritten on each emission of the app's language subject, and every
 * subscription is added to the shared disposable.
 */
package com.selsalix.amara.ui.activity

import ameyo.ameyochatmodule.activities.AmeyoChat
import ameyo.ameyochatmodule.activities.AmeyoChatInitializer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.selsalix.amara.App
import com.selsalix.amara.R
import com.selsalix.amara.utilities.areNotEmptyObservable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.activity_live_chat_not_loged_in.*

class LiveChatNotLoggedInActivity : EmptyNavigationActivity() {
    override val requiresNetworkConnectivity: Boolean = true

    // Holds the field's text from just before each edit, so an out-of-range edit can be put back.
    var currentPhoneNumberCharSeq: String = ""
    // Used both to prefill the field and to detect that the user never typed a number.
    val preFilledPhoneNumber = "09"
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat_not_loged_in)
        liveChatNotLoggedInToolbar.setTitle(getString(R.string.liveChat_notLoggedIn_title))
        liveChatNotLoggedInToolbar.setNavigationIcon(R.drawable.ic_close)
        liveChatNotLoggedInToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        liveChatPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Example: deleting one digit from "09" leaves length 1, so the field reverts to
                // "09"; typing a 12th digit after 11 reverts to the 11-digit text.
                if (s.length > 11 || s.length < 2) {
                    liveChatPhoneNumber.text = currentPhoneNumberCharSeq
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                currentPhoneNumberCharSeq = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        subscribeToLanguageChanges()

        // Only the name is required; phone and email may stay empty and the button still enables.
        arrayOf(liveChatName)
            .areNotEmptyObservable()
            .subscribe {
                openLiveChatButton.isEnabled = it
            }.addTo(disposable)

        openLiveChatButton.setOnClickListener {


            AmeyoChatInitializer.addAmeyoProperties(
                liveChatName.text,
                if (liveChatPhoneNumber.text == preFilledPhoneNumber) "" else liveChatPhoneNumber.text,
                liveChatEmail.text
            )
            AmeyoChat.open(this, null)
            // Finishing means pressing back from the chat does not return to this form.
            finish()
        }
    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a number typed before the app was backgrounded is replaced by
        // the prefix.
        liveChatPhoneNumber.text = preFilledPhoneNumber
    }

    // The subject may emit again after a language change, and each emission reapplies the
    // localized strings.
    private fun subscribeToLanguageChanges() {
        (application as App).languageSubject.subscribe(
            {

                liveChatName.hint = resources.getString(R.string.more_dataGifting_name)
                liveChatEmail.hint = resources.getString(R.string.hint_email)
                liveChatPhoneNumber.hint = resources.getString(R.string.hint_phone)
                openLiveChatButton.text =
                    resources.getString(R.string.liveChat_notLoggedInt_buttonStart)
            },
            Throwable::printStackTrace
        ).addTo(disposable)
    }
}
