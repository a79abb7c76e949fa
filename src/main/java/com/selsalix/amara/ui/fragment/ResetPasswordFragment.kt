/*
 * Shows the password reset screen. A ResetPasswordDisplayer bound to the included resetItem view
 * calls back into resetPassword with the values of its two fields. Those values become a
 * ResetPassword request, which is turned into a Completable so that only success or failure
 * counts. On success, the displayer's callback runs first, then a toast is shown and the fragment
 * navigates back. The subscriptions are kept in resetDisposables and cleared when the view is
 * destroyed, so a late response cannot show a toast or navigate.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.R
import com.selsalix.amara.model.ResetPassword
import com.selsalix.amara.ui.adapter.ResetPasswordDisplayer
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class ResetPasswordFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_reset_password

    /**
     * Holds only the reset requests, separate from the base class's disposable.
     */
    private val resetDisposables = CompositeDisposable()

    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.password_reset_title, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val resetPasswordDisplayer = ResetPasswordDisplayer(null, ::resetPassword)
        resetPasswordDisplayer.bind(view.findViewById(R.id.resetItem))
    }

    /**
     * According to the hints set in onLanguageChanged, the first field holds the registered phone
     * number and the second holds the birth date.
     */
    internal fun resetPassword(
        firstField: String,
        secondField: String,
        onSuccess: () -> Unit
    ) {
        doResetPassword(
            appService.newresetPassword(ResetPassword(secondField, "", firstField))
                .ignoreElements()
                .doOnComplete(onSuccess)
        )
    }

    private fun doResetPassword(completable: Completable) {
        resetDisposables.add(completable.withProgress(this)
            .subscribe(
                {
                    Toast.makeText(context, R.string.password_reset_success, Toast.LENGTH_SHORT).show()
                    navigateBack()
                },
                Throwable::printStackTrace
            ))
    }

    override fun onDestroyView() {
        // clear() rather than dispose() lets the same container accept new subscriptions if the
        // view is created again. After dispose(), anything added later would be disposed at once.
        resetDisposables.clear()
        super.onDestroyView()
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        setToolbarItems(R.drawable.ic_up_arrow, R.string.password_reset_title, true)
        // The text on each child of resetItem is set again from resources, so labels and hints
        // follow the new language without rebuilding the view.
        requireView().findViewById<View>(R.id.resetItem)
            .findViewById<FontAwareTextView>(R.id.passResetTitle)
            .text = resources.getString(R.string.password_reset_title)
        requireView().findViewById<View>(R.id.resetItem)
            .findViewById<FloatingLabelEditText>(R.id.resetPasswordFirst)
            .hint = resources.getString(R.string.hint_registeredPhone)
        requireView().findViewById<View>(R.id.resetItem)
            .findViewById<FloatingLabelEditText>(R.id.resetPasswordSecond)
            .hint = resources.getString(R.string.hint_birthDate)
        requireView().findViewById<View>(R.id.resetItem)
            .findViewById<RippleButton>(R.id.resetPasswordButton)
            .text = resources.getString(R.string.password_reset_button)
        requireView().findViewById<View>(R.id.resetItem)
            .findViewById<FontAwareTextView>(R.id.resetPasswordLogin)
            .text = resources.getString(R.string.password_reset_login)

    }
}
