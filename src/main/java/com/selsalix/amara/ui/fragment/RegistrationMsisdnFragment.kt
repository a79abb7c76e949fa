/*
 * Drives the registration step where the user enters a customer id and PUK, keeping both values in
 * a RegistrationViewModel shared at activity scope. When the view is created, values are restored
 * from the view model. A resumed registration then replaces the customer id with the stored msisdn
 * and locks the field, and an empty id gets a starting value. Each onStart wires text changes back
 * into the view model and routes API errors to the matching field. A single collapsible FAQ entry
 * toggles between open and closed displayers through changeItems.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.FaqClosedItemDisplayer
import com.selsalix.amara.ui.adapter.FaqOpenItemDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_registration_msisdn.*
import java.util.Locale

class RegistrationMsisdnFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_registration_msisdn
    val adapter = DelegateAdapter()
    /**
     * Scoped to the host activity rather than this fragment, so every fragment of that activity
     * asking for RegistrationViewModel gets the same instance and entered values carry across
     * steps; the !! makes first access throw if the fragment is detached.
     */
    private val registrationViewModel by lazy {
        ViewModelProviders.of(
            this@RegistrationMsisdnFragment.activity!!,
            RegistrationViewModelProviderFactory(appService)
        ).get(RegistrationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: restored values go in first so setupCustomerId can override them, and the
        // blank check below only fills in a value when nothing was restored or preset.
        loadOldValues()
        setupQuestion()
        setupCustomerId()
        // Example: a fresh registration with no stored id ends with "89" in the field and the
        // cursor at position 2.
        if (registrationMsisdnCustomerId.text.isBlank())
            registrationMsisdnCustomerId.setText("89")
        registrationMsisdnCustomerId.setSelection(registrationMsisdnCustomerId.text.length)
    }

    override fun onStart() {
        super.onStart()
        setupFieldsCheck()
        // Subscribed on every start and collected in disposable together with the text-change
        // subscription.
        Api.errorSubject
            .subscribe(::onError, Throwable::printStackTrace)
            .addTo(disposable)
    }

    fun loadOldValues() {
        registrationMsisdnCustomerId.setText(registrationViewModel.customerId)
        registrationMsisdnPuk.setText(registrationViewModel.puk)
    }

    private fun onError(errorResponse: ErrorResponse) {
        registrationMsisdnCustomerId.trySetError(
            errorResponse,
            ErrorResponse.ErrorCode.wrongMsisdn
        )
        registrationMsisdnPuk.trySetError(
            errorResponse,
            ErrorResponse.ErrorCode.wrongPUK
        )
    }

    private fun setupCustomerId() {
        // When resuming, the id comes from Preferences and cannot be edited; the enabled state is
        // set on both branches so it always follows the current preference.
        if (Preferences.isResumingRegistration(context!!)) {
            registrationMsisdnCustomerId.setText(Preferences.getMsisdn(context!!))
            registrationMsisdnCustomerId.isEnabled = false
        } else {
            registrationMsisdnCustomerId.isEnabled = true
        }
    }

    // Keeps the view model in sync with the customer id and PUK fields.
    private fun setupFieldsCheck() {
        if (registrationMsisdnCustomerId.editText != null && registrationMsisdnPuk.editText != null) {
            // combineLatest emits only once both streams have a value, and textChanges emits the
            // current text on subscribe, so the view model is overwritten right away with what the
            // fields show, then again on every change in either field; if either editText is null
            // nothing is synced.
            Observables.combineLatest(
                RxTextView.textChanges(registrationMsisdnCustomerId.editText!!),
                RxTextView.textChanges(registrationMsisdnPuk.editText!!)
            ).subscribe {
                registrationViewModel.customerId = it.first.toString()
                registrationViewModel.puk = it.second.toString()
            }
                .addTo(disposable)
        }

    }

    private fun setupQuestion() {
        registrationMsisdnRecyclerView.adapter = adapter

        val question = getString(R.string.registration_step1_question)
        val answer = getString(R.string.registration_step1_answer)
        val faqClosedItemDisplayer = FaqItem(question, answer, false)
        // Clearing first keeps a single entry when this runs again from onLanguageChanged, with
        // the strings reread in the new locale; the entry starts closed.
        adapter.clear()
        adapter.add(
            FaqClosedItemDisplayer(
                faqClosedItemDisplayer,
                true,
                R.drawable.ic_new_sim_registration,
                ::changeItems
            )
        )
    }

    fun changeItems(itemToChange: ItemDisplayer) {
        // indexOf gives -1 when the displayer is no longer in the adapter, so a stale callback
        // does nothing.
        val currentIndex = adapter.indexOf(itemToChange)
        if (currentIndex > -1) {
            if (itemToChange is FaqOpenItemDisplayer) {
                // Replaces in place with the opposite displayer, copying item, last flag and image
                // and passing this same callback so the new entry can toggle back.
                adapter[currentIndex] = FaqClosedItemDisplayer(
                    itemToChange.faqItem,
                    itemToChange.isLast,
                    itemToChange.imageRes,
                    ::changeItems
                )
            } else if (itemToChange is FaqClosedItemDisplayer) {
                adapter[currentIndex] = FaqOpenItemDisplayer(
                    itemToChange.faqItem,
                    itemToChange.isLast,
                    itemToChange.imageRes,
                    ::changeItems
                )
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Hints were read under the old locale and must be reloaded; rebuilding the question also
        // collapses an open FAQ entry.
        registrationMsisdnCustomerId.hint = getString(R.string.hint_customerId)
        registrationMsisdnPuk.hint = getString(R.string.hint_puk)
        setupQuestion()
    }
}
