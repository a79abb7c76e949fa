/*
 * Lets a user change their password using old, new and repeated fields. The save button is enabled
 * only while areNotEmptyObservable emits true for the three fields. Tapping it sends a
 * ChangePassword to appService, with progress shown on passwordSwipeRefresh. Success shows a toast
 * and navigates back; error responses arrive separately through the shared Api.errorSubject and
 * are mapped onto the matching field by error code.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.ChangePassword
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.clickWhenDone
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.utilities.withProgress
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_change_password.view.*
import java.util.Locale

class ChangePasswordFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.password_change_title, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().changePasswordRepeat.clickWhenDone(requireView().changePasswordSave)

        areNotEmptyObservable(requireView().changePasswordOld, requireView().changePasswordNew, requireView().changePasswordRepeat)
                .subscribe {
                    requireView().changePasswordSave.isEnabled = it
                }
                .addTo(disposable)

        // Api.errorSubject is shared by the whole app, so this handler receives any ErrorResponse
        // emitted while subscribed, not only ones from changePassword; onError marks only the
        // fields whose code matches.
        Api.errorSubject.subscribe(::onError, Throwable::printStackTrace)
                .addTo(disposable)

        requireView().changePasswordSave.setHideKeyboardClickListener {
            onChangePasswordClick(
                    requireView().changePasswordOld.text,
                    requireView().changePasswordNew.text,
                    requireView().changePasswordRepeat.text)
        }
    }


    /**
     * Sends all three texts as typed, repeat included, in one ChangePassword.
     */
    private fun onChangePasswordClick(oldPassText: String, newPass: String, repeatPass: String) {
        val data = ChangePassword(oldPassText, newPass, repeatPass)

        appService.changePassword(data)
                .withProgress(requireView().passwordSwipeRefresh, disposable)
                .subscribe({
                    // Duration 0 equals Toast.LENGTH_SHORT.
                    Toast.makeText(context, R.string.password_change_success, 0).show()
                    // Leaves the screen only on success; a failed call just prints its stack trace
                    // here.
                    navigateBack()
                }, Throwable::printStackTrace)
                .addTo(disposable)
    }

    /**
     * Each field is checked against its own error code, so one response can mark any of the three.
     */
    private fun onError(it: ErrorResponse) {
        requireView().changePasswordOld.trySetError(it, ErrorResponse.ErrorCode.wrongOldPassword)
        requireView().changePasswordNew.trySetError(it, ErrorResponse.ErrorCode.wrongNewPassword)
        requireView().changePasswordRepeat.trySetError(it, ErrorResponse.ErrorCode.wrongRepeatPassword)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        // Re-reads the hints and button label from resources so they follow the new locale.
        requireView().changePasswordOld.setHint(resources.getString(R.string.hint_oldPassword))
        requireView().changePasswordNew.setHint(resources.getString(R.string.hint_newPassword))
        requireView().changePasswordRepeat.setHint(resources.getString(R.string.hint_repeatPassword))
        requireView().changePasswordSave.text = resources.getString(R.string.password_change_save)
    }

    override val layoutId: Int
        get() = R.layout.fragment_change_password


}
