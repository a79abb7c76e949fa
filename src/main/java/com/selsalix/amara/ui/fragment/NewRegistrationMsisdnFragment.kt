/*
 * Collects the fields for a new SIM registration (customer id, PUK, phone number, full name) and a
 * front NRC photo into a RegistrationViewModel shared with the host activity. onViewCreated builds
 * two one-item collapsible lists (a question and the terms), sets the customer id field's state,
 * wires the photo view and the two scan icons. onStart then subscribes to text changes, which copy
 * field text into the view model, and to Api.errorSubject, whose responses are mapped onto field
 * errors. Scan results come back through onActivityResult, and photos picked through RxPaparazzo
 * end in onLoaded, which also copies the photo uri into the view model.
 */
package com.selsalix.amara.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.model.TncItem
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.FaqClosedItemDisplayer
import com.selsalix.amara.ui.adapter.FaqOpenItemDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.TncClosedItemDisplayer
import com.selsalix.amara.ui.adapter.TncOpenItemDisplayer
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.UploadPhotoView
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

class NewRegistrationMsisdnFragment : BaseFragment(), UploadPhotoView.OnUploadListener {

    override val layoutId: Int = R.layout.fragment_new_registration_msisdn

    /**
     * Holds the single question item; changeItems swaps its open and closed displayers in place.
     */
    val adapter = DelegateAdapter()
    private val adapter2 = DelegateAdapter()

    /**
     * Scoped to the host activity, so any other screen asking that activity for a
     * RegistrationViewModel gets this same instance. Being lazy, it is first built on first use,
     * which must happen while attached, because activity!! throws otherwise.
     */
    private val registrationViewModel: RegistrationViewModel by lazy {
        ViewModelProviders.of(
                activity!!,
                RegistrationViewModelProviderFactory(appService)
        )[RegistrationViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupQuestion and setUpTermsAndConditions are also called again from onLanguageChanged,
        // so they must stay safe to repeat.
        setupQuestion()
        setUpTermsAndConditions()
        setupCustomerId()
        requireView().findViewById<UploadPhotoView>(R.id.registrationNRCFront).setUploadListener(this)
        onClickCustomerIdQRicon()
        onClickPUKQRicon()
    }

    override fun onStart() {
        super.onStart()
        // Each onStart adds fresh subscriptions to the shared disposable. Failures on the error
        // stream are only printed.
        setupFieldsCheck()
        val errorDisposable = Api
                .errorSubject
                .subscribe(this::onError, Throwable::printStackTrace)
        errorDisposable.addTo(disposable)
    }

    private fun setupQuestion() {
        requireView().findViewById<RecyclerView>(R.id.registrationMsisdnRecyclerView).adapter = adapter
        val question = getString(R.string.registration_step1_question)
        val answer = getString(R.string.registration_step1_answer)
        val faqItem = FaqItem(question, answer, false)
        // Clearing first keeps a repeated call at one item instead of appending a duplicate. It
        // also picks up strings for the current locale.
        adapter.clear()
        adapter.add(FaqClosedItemDisplayer(faqItem, true, R.drawable.ic_new_sim_registration, this::changeItems))
    }

    private fun setUpTermsAndConditions() {
        requireView().findViewById<RecyclerView>(R.id.registrationMsisdnTNCRecyclerView).adapter = adapter2
        val question = getString(R.string.alert_terms_title)
        val answer = getString(R.string.alert_terms_description)
        val tnc = TncItem(question, answer, false)
        adapter2.clear()
        adapter2.add(TncClosedItemDisplayer(tnc, true, R.drawable.ic_new_sim_registration, this::changeItems2))
    }

    /**
     * Toggles a question item by replacing it at its index with the opposite displayer. The
     * replacement keeps the same faqItem, isLast and imageRes, and this same callback, so the next
     * tap toggles it back. An item not in the adapter (index -1) or of any other displayer type is
     * ignored.
     */
    internal fun changeItems(itemToChange: ItemDisplayer) {
        val index = adapter.indexOf(itemToChange)
        if (index > -1) {
            if (itemToChange is FaqOpenItemDisplayer) {
                adapter.set(index, FaqClosedItemDisplayer(
                        itemToChange.faqItem,
                        itemToChange.isLast,
                        itemToChange.imageRes,
                        this::changeItems
                ))
            } else if (itemToChange is FaqClosedItemDisplayer) {
                adapter.set(index, FaqOpenItemDisplayer(
                        itemToChange.faqItem,
                        itemToChange.isLast,
                        itemToChange.imageRes,
                        this::changeItems
                ))
            }
        }
    }

    /**
     * Same toggle as changeItems, for the terms list in adapter2 using TncOpen/TncClosed
     * displayers and tncItem.
     */
    internal fun changeItems2(itemToChange: ItemDisplayer) {
        val index = adapter2.indexOf(itemToChange)
        if (index > -1) {
            if (itemToChange is TncOpenItemDisplayer) {
                adapter2.set(index, TncClosedItemDisplayer(
                        itemToChange.tncItem,
                        itemToChange.isLast,
                        itemToChange.imageRes,
                        this::changeItems2
                ))
            } else if (itemToChange is TncClosedItemDisplayer) {
                adapter2.set(index, TncOpenItemDisplayer(
                        itemToChange.tncItem,
                        itemToChange.isLast,
                        itemToChange.imageRes,
                        this::changeItems2
                ))
            }
        }
    }

    private fun setupCustomerId() {
        // When resuming, the stored msisdn is shown and the field is locked so it cannot be
        // edited. Otherwise the field is explicitly re-enabled.
        if (Preferences.isResumingRegistration(context!!)) {
            requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).setText(Preferences.getMsisdn(context!!))
            requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).isEnabled = false
        } else {
            requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).isEnabled = true
        }
    }

    override fun openGallery(imageMaxSize: Int, callback: (Uri?) -> Unit) {
        // Picks an image through the document picker, limited by imageMaxSize. The work runs on
        // the io scheduler and the result is handled on the main thread. targetUI() is the
        // fragment passed to single, which is how its private methods are reached.
        RxPaparazzo.single(this)
                .useDocumentPicker()
                .size(CustomMaxSize(imageMaxSize))
                .usingGallery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.resultCode() != Activity.RESULT_OK) {
                        // A non-OK result only shows a toast; onLoaded is still called below. The
                        // safe call hands it null when there is no data.
                        response.targetUI().failedGallery()
                    }
                    response.targetUI().onLoaded(response.data()?.file, callback)
                }, Throwable::printStackTrace)
    }

    override fun openCamera(imageMaxSize: Int, callback: (Uri?) -> Unit) {
        // Same flow as openGallery, but captures with the camera into internal storage.
        RxPaparazzo.single(this)
                .useInternalStorage()
                .size(CustomMaxSize(imageMaxSize))
                .usingCamera()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.resultCode() != Activity.RESULT_OK) {
                        response.targetUI().failedCamera()
                    }
                    response.targetUI().onLoaded(response.data()?.file, callback)
                }, Throwable::printStackTrace)
    }

    override fun onPhotoRemoved() {
        // Copies whatever uri the photo view now holds, so the view model follows the view after a
        // removal.
        registrationViewModel.reg_NRCimg = requireView().findViewById<UploadPhotoView>(R.id.registrationNRCFront).uri
    }

    private fun failedCamera() {
        Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show()
    }

    private fun failedGallery() {
        Toast.makeText(context, R.string.error_gallery, Toast.LENGTH_SHORT).show()
    }

    private fun onLoaded(file: File?, callback: (Uri?) -> Unit) {
        // The callback runs before the uri is read back on the next line, so the value copied into
        // the view model is whatever the callback left in the photo view.
        callback(file?.let(Uri::fromFile))
        registrationViewModel.reg_NRCimg = requireView().findViewById<UploadPhotoView>(R.id.registrationNRCFront).uri
    }

    private fun setupFieldsCheck() {
        // Text watching is wired only when all four inner EditTexts exist. Otherwise no field text
        // reaches the view model.
        if (requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).editText != null
                && requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPuk).editText != null
                && requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPhoneNo).editText != null
                && requireView().findViewById<FloatingLabelEditText>(R.id.reg_FullName).editText != null
        ) {
            // combineLatest emits only after each of the three sources has emitted. textChanges
            // emits the current text on subscribe, so the view model gets the initial values at
            // once and then one update per keystroke.
            val disposableNames = Observables.combineLatest(
                    RxTextView.textChanges(requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).editText!!),
                    RxTextView.textChanges(requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPuk).editText!!),
                    RxTextView.textChanges(requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPhoneNo).editText!!)
            ).subscribe {
                registrationViewModel.reg_customerId = it.first.toString()
                registrationViewModel.reg_puk = it.second.toString()
                registrationViewModel.reg_phoneNo = it.third.toString()
            }
            disposableNames.addTo(disposable)
            val disposableName = RxTextView.textChanges(requireView().findViewById<FloatingLabelEditText>(R.id.reg_FullName).editText!!)
                    .subscribe { registrationViewModel.reg_fullName = it.toString() }
            disposableName.addTo(disposable)
        }
    }

    fun showInvalidData() {
        // requireView throws when the view is gone. The catch then falls back to a long toast with
        // the same message, which still needs a non-null context.
        try {
            requireView().findViewById<FloatingLabelEditText>(R.id.reg_FullName).error = resources.getString(R.string.error_invalid_regName)
        } catch (e: Exception) {
            Toast.makeText(context!!, resources.getString(R.string.error_invalid_regName), Toast.LENGTH_LONG).show()
        }
    }

    private fun onError(errorResponse: ErrorResponse) {
        // Each field is handed the response together with the code it matches. The customer id
        // field is called a second time at the end, with both wrongMsisdn and
        // alreadyActivatedAccount.
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongMsisdn)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPuk).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongPUK)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPhoneNo).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongMobileNumber)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_FullName).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongCardHolderName)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).trySetError(errorResponse, ErrorResponse.ErrorCode.wrongMsisdn, ErrorResponse.ErrorCode.alreadyActivatedAccount)
    }

    private fun onClickCustomerIdQRicon() {
        // Both scan icons use request code 1. onActivityResult tells them apart only by the FROM
        // extra read back from the returned intent.
        requireView().findViewById<ImageView>(R.id.reg_img_customerid_qr).setOnClickListener {
            val intent = Intent(activity, ScannerActivity::class.java)
            intent.putExtra("FROM", "CUSTOMER_ID")
            startActivityForResult(intent, 1)
        }
    }

    private fun onClickPUKQRicon() {
        requireView().findViewById<ImageView>(R.id.reg_img_puk_qr).setOnClickListener {
            val intent = Intent(activity, ScannerActivity::class.java)
            intent.putExtra("FROM", "PUK")
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                if (data?.getStringExtra("FROM") == "CUSTOMER_ID") {
                    // Keeps the last 8 characters of the scan and prefixes "89". For example,
                    // "1234567890ABCDEF" becomes "8990ABCDEF", while a 4-character result "1234"
                    // is kept whole as "891234". result!! throws if the extra is missing.
                    requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).setText("89" + result!!.takeLast(8))
                } else if (data?.getStringExtra("FROM") == "PUK") {
                    requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPuk).setText(result)
                }
            }
            // Checked separately from RESULT_OK, so any other result code does nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, "Cancelled", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnCustomerId).hint = getString(R.string.hint_customerId)
        requireView().findViewById<FloatingLabelEditText>(R.id.reg_MsisdnPuk).hint = getString(R.string.hint_puk)
        requireView().findViewById<FontAwareTextView>(R.id.warning_phonenoaspassword).text = getString(R.string.defaultPhoneNo)
        // Rebuilding both lists in the new language also closes any item the user had opened,
        // since each list is recreated with a closed displayer.
        setupQuestion()
        setUpTermsAndConditions()
    }

}
