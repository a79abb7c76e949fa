/*
 * Runs the registration step that collects identity-document photos: a passport, or the front and
 * back of an NRC, depending on which of two radio options is set. The photo URIs and the option
 * live in a RegistrationViewModel scoped to the activity, so they persist while this fragment's
 * view is rebuilt. When the view is created, stored values are pushed into the views before the
 * listeners and the radio state are wired. Each UploadPhotoView asks this fragment, as its
 * OnUploadListener, to open the camera or gallery through RxPaparazzo. Results come back on the
 * main thread, go to the view's callback, and then the URIs of all three views are copied into the
 * view model.
 */
package com.selsalix.amara.ui.fragment

import android.app.Activity.RESULT_OK
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.R
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.UploadPhotoView
import com.selsalix.amara.viewmodel.RegistrationViewModel
import com.selsalix.amara.viewmodel.factory.RegistrationViewModelProviderFactory
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale

class RegistrationDocsFragment : BaseFragment(), UploadPhotoView.OnUploadListener {

    override val layoutId = R.layout.fragment_registration_docs

    /**
     * Obtained through requireActivity(), so every fragment that requests RegistrationViewModel
     * the same way in this activity shares one instance. Being lazy, it is first built on first
     * access, which here happens in onViewCreated.
     */
    private val registrationViewModel: RegistrationViewModel by lazy {
        ViewModelProviders.of(
            this.requireActivity(),
            RegistrationViewModelProviderFactory(appService)
        ).get(RegistrationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadOldValues()

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront)
            .setUploadListener(this)

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack)
            .setUploadListener(this)

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport)
            .setUploadListener(this)

        setupRadioButtons()
    }

    /**
     * Uses requireView(), so it throws if called before the view exists or after it is destroyed.
     */
    fun loadOldValues() {
        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront)
            .setPhoto(registrationViewModel.frontDocUri)

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack)
            .setPhoto(registrationViewModel.backDocUri)

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport)
            .setPhoto(registrationViewModel.passportDocUri)
    }

    /**
     * The containers force a fixed choice, while each radio listener passes its own checked state.
     * Checking Foreign passes true, and checking Myanmar passes !true = false, so either path ends
     * in the same onRadioClick value.
     */
    private fun setupRadioButtons() {
        requireView().findViewById<LinearLayout>(R.id.registrationDocsForeignContainer)
            .setOnClickListener { onRadioClick(true) }

        requireView().findViewById<LinearLayout>(R.id.registrationDocsMyanmarContainer)
            .setOnClickListener { onRadioClick(false) }

        requireView().findViewById<RadioButton>(R.id.registrationDocsForeignRadio)
            .setOnCheckedChangeListener { _, isChecked -> onRadioClick(isChecked) }

        requireView().findViewById<RadioButton>(R.id.registrationDocsMyanmarRadio)
            .setOnCheckedChangeListener { _, isChecked -> onRadioClick(!isChecked) }

        // Applied after the listeners are attached, restoring the stored choice through onRadioClick
        // with the matching visibility.
        onRadioClick(registrationViewModel.isForeign)
    }

    // Foreigners upload a passport, locals the front and back of their NRC
    fun onRadioClick(foreignSelected: Boolean) {
        // Setting isChecked on the radios below re-fires their listeners. For example,
        // onRadioClick(true) checks Foreign, whose listener calls onRadioClick(true) again.
        // Unchecking Myanmar then calls onRadioClick(!false = true). No state changes after that,
        // so the recursion stops.
        registrationViewModel.isForeign = foreignSelected
        requireView().findViewById<RadioButton>(R.id.registrationDocsForeignRadio).isChecked = foreignSelected
        requireView().findViewById<RadioButton>(R.id.registrationDocsMyanmarRadio).isChecked = !foreignSelected

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront).gone(foreignSelected)
        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack).gone(foreignSelected)
        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport).gone(!foreignSelected)
    }

    /**
     * Images are capped with CustomMaxSize(imageMaxSize) and processed on the io scheduler. On a
     * non-OK result the callback is never invoked and only a toast shows. Errors are just printed,
     * again without calling the callback.
     */
    override fun openGallery(imageMaxSize: Int, callback: (Uri?) -> Unit ) {
        RxPaparazzo.single(this)
            .useDocumentPicker()
            .size(CustomMaxSize(imageMaxSize))
            .usingGallery()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.resultCode() != RESULT_OK) {
                    // targetUI() is the fragment passed to RxPaparazzo.single, so its private
                    // members are reachable here.
                    response.targetUI().failedGallery()
                    return@subscribe
                }
                response.targetUI().onLoaded(response.data().file, callback)
            }) { t -> t.printStackTrace() }
    }

    /**
     * Same flow as openGallery, but the image is captured with the camera and kept in internal
     * storage.
     */
    override fun openCamera(imageMaxSize: Int, callback: (Uri?) -> Unit) {
        RxPaparazzo.single(this)
            .useInternalStorage()
            .size(CustomMaxSize(imageMaxSize))
            .usingCamera()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.resultCode() != RESULT_OK) {
                    response.targetUI().failedCamera()
                    return@subscribe
                }
                response.targetUI().onLoaded(response.data().file, callback)
            }) { t -> t.printStackTrace() }
    }

    /**
     * Re-reads all three views instead of the removed one, so the view model always mirrors every
     * view regardless of which photo changed.
     */
    override fun onPhotoRemoved() {
        registrationViewModel.frontDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront).uri
        registrationViewModel.backDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack).uri
        registrationViewModel.passportDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport).uri
    }

    private fun onLoaded(file: File?, callback: (Uri?) -> Unit) {
        // The callback runs before the copy below, so any URI it sets on its view is already
        // included. A null file yields a null URI.
        callback(if (file != null) Uri.fromFile(file) else null)

        registrationViewModel.frontDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront).uri
        registrationViewModel.backDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack).uri
        registrationViewModel.passportDocUri = requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport)
            .uri
    }

    /**
     * Toast.makeText gets the nullable context, so it should only be reached while the fragment is
     * attached.
     */
    private fun failedCamera() {
        Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT)
            .show()
    }

    private fun failedGallery() {
        Toast.makeText(context, R.string.error_gallery, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * getString resolves against the current configuration, so texts set at inflation are
     * re-fetched here to show the new locale.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        requireView().findViewById<FontAwareTextView>(R.id.registrationDocsLabel)
            .text = getString(R.string.registration_step2_label)

        requireView().findViewById<FontAwareTextView>(R.id.registrationDocsForeignLabel)
            .text = getString(R.string.registration_step2_foreign)

        requireView().findViewById<FontAwareTextView>(R.id.registrationDocsMyanmarLabel)
            .text = getString(R.string.registration_step2_myanmar)

        // Each upload view gets its own title plus the same two button labels for camera and
        // gallery.
        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsPassport)
            .setTexts(
                requireContext().getString(R.string.registration_step2_passport),
                requireContext().getString(R.string.general_takePhoto),
                requireContext().getString(R.string.general_uploadGallery)
            )

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsFront)
            .setTexts(
                requireContext().getString(R.string.registration_step2_nrcFront),
                requireContext().getString(R.string.general_takePhoto),
                requireContext().getString(R.string.general_uploadGallery)
            )

        requireView().findViewById<UploadPhotoView>(R.id.registrationDocsBack)
            .setTexts(
                requireContext().getString(R.string.registration_step2_nrcBack),
                requireContext().getString(R.string.general_takePhoto),
                requireContext().getString(R.string.general_uploadGallery)
            )

    }

}
