/*
 * Hosts the chat bot fragment. A logged-in user is identified by the customerId from a profile
 * fetch; otherwise the device's unique ID is used. initiateBot clears the bot cache whenever that
 * ID differs from the previously stored chat user. It then configures ChatBotConfig, swaps
 * NgPelsavikFragment into bot_container and stores the ID for the next comparison.
 */
package com.selsalix.amara.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.pelsavik.botsdk.Constants.LanguageAlignment
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.ui.NgPelsavikFragment
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.utilities.GeneralUtils
import com.selsalix.amara.viewmodel.ProfileViewModel

import io.reactivex.rxkotlin.addTo

class ChatBotActivity : EmptyNavigationActivity() {
    override val requiresNetworkConnectivity : Boolean = true
    private val profileViewModel: ProfileViewModel by lazy { ViewModelProviders.of(this).get(ProfileViewModel::class.java) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_bot)
        // A non-null login preference means a user is logged in.
        if(Preferences.loginPref.getValue(this) != null) {
            // Once the fetch succeeds, openChat reads the profile from profileSubject. On failure,
            // only a toast is shown and no bot is started.
            profileViewModel.fetchProfile(appService)
                .subscribe( {
                    openChat()
                }, {
                    it.printStackTrace()
                    Toast.makeText(this, "Unable to load profile", Toast.LENGTH_LONG).show()
                })
                .addTo(disposable)
        }
        else{
            val uniqueId: String? = GeneralUtils.getUniqueID(this@ChatBotActivity)
            initiateBot(uniqueId)
        }
    }

    private fun openChat(){
        // initiateBot runs on every emission of profileSubject, so a new profile restarts the bot
        // with that customerId.
        profileViewModel.profileSubject.subscribe( {
            initiateBot(it.customerId)
        }, Throwable::printStackTrace)
            .addTo(disposable)
    }
    private fun initiateBot(userID: String?){
        // This comparison keeps one user's cached conversation from being shown to another.
        if(Preferences.getPrevChatUser(this)!= userID)
            ChatBotConfig.getInstance().clearCache(this)
        ChatBotConfig.getInstance()
            .init(
                "YOUR_BOT_KEY",
                "example bot",
                false,
                "default",
                this,
                userID,
                10,
                false,
                LanguageAlignment.DEFAULT,
                null,
                null,
                R.drawable.send_message_icon
            )
        val ngPelsavikFragment = NgPelsavikFragment()
        supportFragmentManager.beginTransaction().replace(R.id.bot_container, ngPelsavikFragment).commit()
        // Stored after the fragment transaction, so the next launch compares against this ID.
        Preferences.setNewChatUser(this, userID)
    }
    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, ChatBotActivity::class.java)
        }
    }
}
