/*
 * Provides a form for adding a data gifting contact by customer id, with an optional name. Save is
 * enabled only while areNotEmptyObservable reports the customer id field as filled. Pressing it
 * sends a DataGiftingFriendRequest through DataGiftingViewModel and navigates back when the
 * request succeeds. Error responses published on Api.errorSubject are handed to both fields, each
 * with the error code that concerns it. Hints and the button label are reloaded from resources
 * when the language changes.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.DataGiftingFriendRequest
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.viewmodel.DataGiftingViewModel
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.factory.DataGiftingViewModelProviderFactory
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_add_friend.*
import java.util.Locale

/**
 * data gifting - add new contact
 */
class AddFriendFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_add_friend
    /**
     * The activity-scoped HomeViewModel and the app service go into the factory, and the resulting
     * view model is also scoped to the activity. The factory only matters the first time the
     * provider creates that instance.
     */
    private val dataGiftingViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java).let {
            ViewModelProviders.of(activity!!, DataGiftingViewModelProviderFactory(it, appService))
                .get(DataGiftingViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_dataGifting_newContact)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        areNotEmptyObservable(addFriendCustomerId).subscribe { addFriendSave.isEnabled = it }.addTo(disposable)
        addFriendSave.setOnClickListener { onClickSave() }

        // Api.errorSubject is reached through Api rather than this fragment, so errors from any
        // request made while this subscription is alive reach onError, not only errors from
        // onClickSave.
        Api.errorSubject.subscribe(::onError, Throwable::printStackTrace).addTo(disposable)
    }

    private fun onClickSave() {
        val phoneNumber = addFriendCustomerId.text
        // A blank name such as "   " fails takeIf, and orEmpty then turns the null into "".
        val name = addFriendName.text.takeIf { it.isNotBlank() }.orEmpty()
        val request = DataGiftingFriendRequest(phoneNumber, name)
        // The fragment navigates back only on success. A failure is printed here, and the field
        // errors arrive separately through errorSubject.
        dataGiftingViewModel.addFriend(request)
            .attachProgressInterface(this).subscribe({ navigateBack() }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun onError(it: ErrorResponse) {
        addFriendCustomerId.trySetError(it, ErrorResponse.ErrorCode.wrongContactId)
        addFriendName.trySetError(it, ErrorResponse.ErrorCode.wrongContactName)

    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        addFriendCustomerId.hint = resources.getString(R.string.more_dataGifting_newContact_customerId)
        addFriendName.hint = resources.getString(R.string.more_dataGifting_newContact_name)
        addFriendSave.text = resources.getString(R.string.more_dataGifting_newContact_save)
    }
}
