package com.pelsavik.botsdk.ui

import android.os.Bundle
import com.pelsavik.botsdk.R
import com.pelsavik.botsdk.core.BaseChatActivity

/**
 * Hosts NgPelsavikFragment in R.id.container, and adds it when onCreate runs without saved state.
 */
class NgPelsavikChatActivity: BaseChatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bot_container)
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, NgPelsavikFragment())
                    .commit()
        }
    }
}
