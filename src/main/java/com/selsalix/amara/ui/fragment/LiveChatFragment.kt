/*
 * Shows the live_chat_fragment layout; openChat subscribes to the activity-scoped
 * ProfileViewModel's profileSubject, ignoring each value and printing any error's stack trace.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.R
import com.selsalix.amara.viewmodel.ProfileViewModel
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class LiveChatFragment: BaseFragment() {

    override val layoutId = R.layout.live_chat_fragment

    /**
     * Resolved lazily against the host activity so it shares that activity's ProfileViewModel;
     * first use while detached throws through activity!!.
     */
    private val profileViewModel: ProfileViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ProfileViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun openChat() {
        // Each call adds a further subscription to disposable.
        profileViewModel.profileSubject.subscribe({

        }, Throwable::printStackTrace).addTo(disposable)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
    }
}
