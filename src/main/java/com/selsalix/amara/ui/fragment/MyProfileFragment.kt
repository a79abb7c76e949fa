/*
 * Shows and edits the signed-in user's profile. It also shows a QR code of the login name and a
 * summary of the current plan, and lets the user pick the app language and upload an NRC photo.
 * When the view is created, the fragment subscribes to the shared view models' subjects and then
 * fetches the profile; each emission refills the form and rebuilds the spinners. Saving builds a
 * Profile from the fields and pushes it to the view model. A phone-number check then either
 * updates the profile or starts phone verification. Every subscription goes into the base class's
 * disposable, and the three handle fields stop repeated setup calls from stacking listeners.
 */
package com.selsalix.amara.ui.fragment

import android.app.Activity.RESULT_OK
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.selsalix.amara.BuildConfig
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.Occupation
import com.selsalix.amara.model.PaymentChannel
import com.selsalix.amara.model.Profile
import com.selsalix.amara.model.Township
import com.selsalix.amara.ui.adapter.OccupationAdapter
import com.selsalix.amara.ui.adapter.PaymentChannelAdapter
import com.selsalix.amara.ui.adapter.TownshipAdapter
import com.selsalix.amara.utilities.GeneralUtils
import com.selsalix.amara.utilities.MyDateUtils
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.showToast
import com.selsalix.amara.utilities.validityToString
import com.selsalix.amara.utilities.dateStartedToString
import com.selsalix.amara.view.UploadPhotoView
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.ProfileViewModel
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_qrcode.view.*
import kotlinx.android.synthetic.main.fragment_my_profile.*
import kotlinx.android.synthetic.main.item_profile_language.view.*
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Implements UploadPhotoView.OnUploadListener, so the NRC photo view delegates opening the camera
 * or gallery to this fragment and reports photo removal back to it.
 */
class MyProfileFragment : BaseFragment(), UploadPhotoView.OnUploadListener{


    override val trackerScreenName: TrackerUtils.ScreenName = TrackerUtils.ScreenName.MY_PROFILE

    override val layoutId: Int = R.layout.fragment_my_profile

    /**
     * Both view models are scoped to the activity, so they are shared with its other fragments and
     * outlive this fragment's view. The lazy delegates first touch activity!! on first use, which
     * must happen while the fragment is attached.
     */
    private val profileViewModel by lazy { ViewModelProviders.of(activity!!).get(ProfileViewModel::class.java) }
    private val homeViewModel by lazy { ViewModelProviders.of(activity!!).get(HomeViewModel::class.java) }


    /**
     * Writes picked birthdays in the same dd/MM/yyyy pattern that saveProfile and chooseBirthday
     * parse. The fixed locale keeps the output independent of the app's chosen language.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

    /**
     * Each handle is kept so setupProfile and setQrLabel can remove (and so dispose) their
     * previous subscription from the composite before subscribing again. Without them, every
     * refresh or language change would add another subscriber.
     */
    private var balancesFetchDisposable: Disposable? = null
    private var profileDisposable: Disposable? = null
    private var qrLabelDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_myProfile, true)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The QR views and subject subscriptions are set up before pullRefresh, so the fetched
        // profile and balances find listeners already waiting.
        setQrInfo()

        setQrLabel()

        setupProfile()

        pullRefresh()

        // From here on, the NRC photo view calls openCamera, openGallery and onPhotoRemoved on
        // this fragment.
        profileNRCFront.setUploadListener(this)


        profileSwipeRefresh.setOnRefreshListener {
            pullRefresh()
        }

        // The save button is enabled only while the phone field is non-empty; every other field
        // may be blank at this stage.
        arrayOf(
            profilePhone
        ).areNotEmptyObservable()
            .subscribe {
                profileSaveButton.isEnabled = it
            }
            .addTo(disposable)

        profileSaveButton.setHideKeyboardClickListener {
            saveProfile()
        }

        profilePasswordButton.setOnClickListener { navigateToChangePassword() }

        // The text labels beside the gender radio buttons check their matching button, making the
        // labels tappable too.
        profileFemaleText.setOnClickListener { profileGenderGroup.check(R.id.profileFemale) }
        profileMaleText.setOnClickListener { profileGenderGroup.check(R.id.profileMale) }
        profileOtherText.setOnClickListener { profileGenderGroup.check(R.id.profileOther) }
        // The click listener is attached only when the date field exposes an inner editText;
        // tapping it opens the picker instead of the keyboard.
        profileDateOfBirth.editText?.setOnClickListener { chooseBirthday() }

    }

    override fun onStart() {
        super.onStart()

        // The language rows are rebuilt on every start, so their checks follow the current default
        // locale, for example after returning from another screen.
        setupLanguages(profileLanguageContainer)

        // Server-side validation errors from any request reach onError, which marks the matching
        // fields.
        Api.errorSubject
            .subscribe(this::onError, Throwable::printStackTrace)
            .addTo(disposable)
    }

    private fun setupLanguages(profileLanguageContainer: LinearLayout) {
        // Clearing first makes repeated calls replace the rows instead of appending a second set.
        profileLanguageContainer.removeAllViews()

        // LOCALES and LANGUAGES are read as parallel arrays: the code at index i pairs with the
        // display name at the same index. LANGUAGES therefore needs at least as many entries as
        // LOCALES.
        BuildConfig.LOCALES.forEachIndexed { index, language ->
            val view = LayoutInflater.from(profileLanguageContainer.context)
                .inflate(R.layout.item_profile_language, profileLanguageContainer, false)

            view.languageText.text = BuildConfig.LANGUAGES[index].capitalize()


            // The checkbox is checked for the language matching the current default locale. Its
            // code is stored in the tag, which the subscriber reads back later.
            view.languageCheckBox.setOnCheckedChangeListener(null)
            view.languageCheckBox.isChecked = language == Locale.getDefault().language
            view.languageCheckBox.tag = language
            // skipInitialValue drops the emission of the state set just above, so only real
            // toggles reach onLocaleClick.
            RxCompoundButton.checkedChanges(view.languageCheckBox)
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onLocaleClick(view.languageCheckBox.tag as String, view.languageCheckBox)
                }
                .addTo(disposable)

            profileLanguageContainer.addView(view)
        }

    }

    /**
     * Tapping the active language's box unchecks it, so it is re-checked; the current language
     * can't be turned off. Choosing another language calls flagChangeRefresh and then rebuilds the
     * rows, so the checks follow the new default locale.
     */
    private fun onLocaleClick(locale: String, compoundButton: CompoundButton) {
        if (locale == Locale.getDefault().language)
            compoundButton.isChecked = true
        else {
            flagChangeRefresh(locale)
            setupLanguages(profileLanguageContainer)
        }
    }

    private fun saveProfile() {

        // A blank birthday is allowed. A filled one must parse strictly as dd/MM/yyyy; for
        // example, "31/02/1990" fails on the day of month. Then the field shows an error and
        // nothing is sent.
        if (profileDateOfBirth.text.isNotBlank()) {
            try {
                // throws on a wrong format
                DateTime.parse(
                    profileDateOfBirth.text,
                    DateTimeFormat.forPattern("dd/MM/yyyy")
                )
            } catch (e: Exception) {
                profileDateOfBirth.setError(resources.getString(R.string.error_invalid_birthday))
                return
            }
        }

        // The township and occupation ids come from the selected spinner items. The hint row at
        // position 0 carries a null id, so leaving a spinner unselected sends null. The payment
        // spinner is checked by position instead, and position 0 also gives null.
        val profile = Profile(
            phoneNumber = profilePhone.text,
            email = profileEmail.text,
            streetName = profileStreet.text,
            houseNo = profileHouse.text,
            fullName = profileName.text,
            pin = null,
            ward = profileWard.text,
            gender = getSelectedGender(),
            dateOfBirth = profileDateOfBirth.text,
            township = (township_Spinner.selectedItem as Township).id,
            occupation = (occupation_Spinner.selectedItem as Occupation).id,
            address = profileAddress.text,
            viberNumber = profileViberPhone.text,
            isAgreed = agreementCheckBox.isChecked,
            preferredPayment = if (payment_Spinner.selectedItemPosition == 0)
                null
            else
                (payment_Spinner.selectedItem as PaymentChannel).value

        )

        // The edited profile is emitted before the request chain is built. isPhoneNumberSame then
        // chooses the branch: true updates the profile directly, false sends a verification code
        // and navigates to phone verification.
        profileViewModel.newProfileSubject.onNext(profile)


        val request = profileViewModel.isPhoneNumberSame()
            .flatMapCompletable {
                if (it)
                    getUpdateProfileCompletable()
                else
                    getPhoneVerificationCompletable()
            }

        // withProgress ties the swipe-refresh indicator to the request. Errors are only printed
        // here, because field errors arrive separately through Api.errorSubject.
        request.withProgress(profileSwipeRefresh, disposable)
            .subscribe({
            }, Throwable::printStackTrace)
            .addTo(disposable)


    }


    /**
     * Maps the checked radio id to a gender. When nothing is checked the result is null, and the
     * profile is sent without a gender.
     */
    private fun getSelectedGender(): Profile.Gender? {
        return when (profileGenderGroup.checkedRadioButtonId) {
            R.id.profileFemale -> Profile.Gender.female
            R.id.profileMale -> Profile.Gender.male
            R.id.profileOther -> Profile.Gender.other
            else -> null
        }
    }

    /**
     * A null gender leaves the current check as it is rather than clearing it.
     */
    private fun setSelectedGender(gender: Profile.Gender?) {
        when (gender) {
            Profile.Gender.male -> profileGenderGroup.check(R.id.profileMale)
            Profile.Gender.female -> profileGenderGroup.check(R.id.profileFemale)
            Profile.Gender.other -> profileGenderGroup.check(R.id.profileOther)
            null -> {}
        }
    }

    /**
     * On success the NRC section is hidden and a toast confirms the save. context!! requires the
     * fragment to still be attached when the update completes.
     */
    private fun getUpdateProfileCompletable(): Completable {
        return  profileViewModel.updateProfile(appService,context!!)
            .doOnComplete {
                profileNRCLayout.gone(true)
                context!!.showToast(R.string.profile_save_success)
            }
    }

    private fun getPhoneVerificationCompletable(): Completable {
        return  profileViewModel.sendProfileVerificationCode(appService)
            .doOnComplete {
                navigateToPhoneVerification()
            }
    }

    /**
     * Each field checks the error for its own codes; the email field accepts two different codes.
     * The agreement and preferred-payment codes have no field, so GeneralUtils.getError turns them
     * into a failure dialog when either is present.
     */
    private fun onError(it: ErrorResponse) {
        profilePhone.trySetError(it, ErrorResponse.ErrorCode.wrongMobileNumber)
        profileEmail.trySetError(
            it,
            ErrorResponse.ErrorCode.wrongProfileEmail,
            ErrorResponse.ErrorCode.wrongEmail
        )
        profileStreet.trySetError(it, ErrorResponse.ErrorCode.wrongProfileStreetName)
        profileHouse.trySetError(it, ErrorResponse.ErrorCode.wrongProfileHouseNo)
        profileWard.trySetError(it, ErrorResponse.ErrorCode.wrongProfileWard)
        profileViberPhone.trySetError(it, ErrorResponse.ErrorCode.wrongViberNumber)

        val errorDialog = GeneralUtils.getError(
            it,
            ErrorResponse.ErrorCode.agreementRequired,
            ErrorResponse.ErrorCode.preferredPaymentRequire
        )
        if(errorDialog != null)
            showFailureDialog(errorDialog)

    }

    /**
     * Called from onViewCreated, after each successful fetch and after a language change. Removing
     * the old handles first keeps at most one balances fetch subscriber and one profile subscriber
     * alive.
     */
    private fun setupProfile() {

        balancesFetchDisposable?.let { disposable.remove(it) }
        // When fetchBalances emits, setQrLabel is called, which re-subscribes to balancesSubject
        // and refreshes the plan title and date.
        balancesFetchDisposable = homeViewModel.fetchBalances(appService)
            .subscribe { setQrLabel() }
            .addTo(disposable)

        profileDisposable?.let { disposable.remove(it) }
        profileDisposable = profileViewModel.profileSubject
            .subscribe({ profile ->

                setupSpinner()
                profileName.setText(profile.fullName)
                profileStreet.setText(profile.streetName)
                profileHouse.setText(profile.houseNo)
                profileWard.setText(profile.ward)
                profilePhone.setText(profile.phoneNumber)
                profileViberPhone.setText(profile.viberNumber)
                profileEmail.setText(profile.email)
                setSelectedGender(profile.gender)
                profileDateOfBirth.setText(profile.dateOfBirth)
                profileAddress.setText(profile.address)
                setSelectedItem(profile)

                // The NRC upload section is hidden once the profile reports the NRC as uploaded.
                profileNRCLayout.gone(profile.isUploadedNRC)

                agreementCheckBox.isChecked = profile.isAgreed
                // A missing location-agreement value counts as "don't display". For example,
                // isAgreed false and display true shows the agreement; isAgreed true hides it
                // whatever display is.
                val display = homeViewModel.locationAgreementSubject.value?.display ?: false
                layoutAgreement.gone(profile.isAgreed || !display)


            }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    /**
     * A successful fetch calls setupProfile again, which re-subscribes to profileSubject and
     * fetches balances once more.
     */
    private fun pullRefresh() {
        val request = profileViewModel.fetchProfile(appService)
        request.withProgress(profileSwipeRefresh, disposable)
            .subscribe({
                setupProfile()
            }, Throwable::printStackTrace)
            .addTo(disposable)
    }


    /**
     * Each list prepends a hint item with a null id at position 0, ahead of the view model's
     * items. This is why saveProfile and setSelectedItem treat position 0 as "nothing chosen".
     */
    private fun setupSpinner() {
        val occupations = mutableListOf<Occupation>().apply {
            add(Occupation(null, getString(R.string.hint_occupation)))
            addAll(profileViewModel.occupationList)
        }
        val townShips = mutableListOf<Township>().apply {
            add(Township(null, getString(R.string.hint_township)))
            addAll(profileViewModel.townshipList)
        }
        val paymentChannels = mutableListOf<PaymentChannel>().apply {
            add(PaymentChannel(null, getString(R.string.hint_prefer_payment)))
            addAll(profileViewModel.paymentChannelList)
        }
        val occupationAdapter = OccupationAdapter(
            requireContext(),
            R.layout.profile_dropdown_item, occupations
        )

        val townShipAdapter = TownshipAdapter(
            requireContext(),
            R.layout.profile_dropdown_item, townShips
        )

        val paymentChannelAdapter = PaymentChannelAdapter(
            requireContext(),
            R.layout.profile_dropdown_item, paymentChannels
        )

        occupationAdapter.setDropDownViewResource(R.layout.profile_dropdown_item)
        townShipAdapter.setDropDownViewResource(R.layout.profile_dropdown_item)
        paymentChannelAdapter.setDropDownViewResource(R.layout.profile_dropdown_item)

        occupation_Spinner.adapter = occupationAdapter
        township_Spinner.adapter = townShipAdapter
        payment_Spinner.adapter = paymentChannelAdapter

        // The floating label appears only once a real item is chosen (position other than 0).
        // INVISIBLE rather than GONE keeps its space, so the layout doesn't jump.
        occupation_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                label_occupation.setVisibility(if (position != 0) View.VISIBLE else View.INVISIBLE)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        township_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                label_township.setVisibility(if (position != 0) View.VISIBLE else View.INVISIBLE)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        payment_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                label_payment_channel.setVisibility(if (position != 0) View.VISIBLE else View.INVISIBLE)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Each loop selects the first list entry whose id or value matches the profile, shifted by one
     * for the hint row. For example, an occupation at list index 2 selects spinner position 3.
     * With no match, the spinner stays where setupSpinner left it.
     */
    private fun setSelectedItem(profile: Profile) {
        //occupation
        for (i in 0 until profileViewModel.occupationList.size) {
            if (profileViewModel.occupationList[i].id == profile.occupation) {
                selectSpinner(occupation_Spinner, i + 1)
                break
            }
        }
        //township
        for (i in 0 until profileViewModel.townshipList.size) {
            if (profileViewModel.townshipList[i].id == profile.township) {
                selectSpinner(township_Spinner, i + 1)
                break
            }
        }
        //prefer Payment channel
        for (i in 0 until profileViewModel.paymentChannelList.size) {
            if (profileViewModel.paymentChannelList[i].value == profile.preferredPayment) {
                selectSpinner(payment_Spinner, i + 1)
                break
            }
        }
    }

    private fun selectSpinner(spinner: Spinner, pos: Int) {
        spinner.setSelection(pos)
    }


    /**
     * The picker starts at the date in the field when it parses. Otherwise it starts at today in
     * UTC with the year set to 1990; for example, a blank field on 15 March opens at 15/03/1990.
     */
    private fun chooseBirthday() {
        var birthdayDateTime = DateTime.now(DateTimeZone.UTC).toMutableDateTime()

        if (profileDateOfBirth.text.isNotBlank()) {

            try {
                // throws on a wrong format
                birthdayDateTime = DateTime.parse(
                    profileDateOfBirth.text,
                    DateTimeFormat.forPattern("dd/MM/yyyy")
                ).toMutableDateTime()
            } catch (e: Exception) {
                //on case of crash, set it to default
                birthdayDateTime.year().set(1990)

            }

        } else {
            //if birthday is not set, default the year to 1990
            birthdayDateTime.year().set(1990)
        }


        // The picked date is written in the dd/MM/yyyy pattern, so saveProfile's parser accepts
        // it.
        MyDateUtils.getDateTimeObservable(birthdayDateTime.toDateTime(), context!!, false)
            .subscribe {
                profileDateOfBirth.setText(sdf.format(it.toDate()))
            }
            .addTo(disposable)
    }


    /**
     * Encodes the stored login name as a 500×500 QR bitmap. UTF-8 lets non-ASCII names encode, and
     * a zero margin drops the blank border. Only WriterException is caught; on it, no image or tap
     * handler is set.
     */
    private fun setQrInfo() {
        val name = Preferences.loginPref.getValue(context!!)?.loginName
        val multiFormatWriter = MultiFormatWriter()
        try {
            val hintMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hintMap[EncodeHintType.MARGIN] = 0
            val bitMatrix = multiFormatWriter.encode(name, BarcodeFormat.QR_CODE, 500, 500, hintMap)
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.createBitmap(bitMatrix)
            imgQrCode.setImageBitmap(bitmap)


            // Tapping the small code opens a dialog that shows the same bitmap larger, with a
            // close button.
            imgQrCode.setOnClickListener {
                val alertDialogBuilder: AlertDialog.Builder
                val alertDialog: AlertDialog
                val inflater =
                    View.inflate(context, R.layout.dialog_qrcode, null)
                alertDialogBuilder = AlertDialog.Builder(context!!)
                    .setView(inflater)
                alertDialog = alertDialogBuilder.show()
                if (alertDialog.window != null) {
                    // The transparent window background leaves only the dialog layout's own
                    // drawing visible.
                    alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                }

                alertDialog.setView(inflater)
                val displaymetrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)
                // The dialog image is a square half the display width; for example, a 1080 px wide
                // display gives a 540×540 image.
                val height = displaymetrics.widthPixels
                val width = height / 2
                inflater.img_dialog_qr.layoutParams.width = width
                inflater.img_dialog_qr.layoutParams.height = width
                inflater.title_dialog_qr.text = resources.getString(R.string.profile_qrCodeTitle)
                inflater.img_dialog_qr.setImageBitmap(bitmap)
                inflater.img_qr_close.setImageResource(R.drawable.ic_close)
                inflater.btnQrClose.setOnClickListener {
                    alertDialog.dismiss()
                }
            }
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }


    /**
     * The QR title is set to the login name. Each balances emission then updates the plan title
     * and the date line.
     */
    private fun setQrLabel() {
        txtQrTitle.text = Preferences.loginPref.getValue(context!!)?.loginName

        qrLabelDisposable?.let { disposable.remove(it) }
        // The first when picks the title: suspended, limitedSpeed and payAsYouGo use fixed
        // strings, while the other statuses use the current plan's title. The second when picks
        // the date: the first three show when the status started, and the rest show the plan's
        // validity. Those plan-based branches require currentPlan to be non-null.
        qrLabelDisposable = homeViewModel.balancesSubject
            .subscribe { it ->

                when (it.status) {

                    Balances.Status.suspended -> title_currentplan_profile.text =
                        context!!.getString(R.string.plan_suspended_title)
                    Balances.Status.limitedSpeed -> title_currentplan_profile.text =
                        context!!.getString(R.string.plan_limitedspeed_title)
                    Balances.Status.payAsYouGo -> title_currentplan_profile.text =
                        context!!.getString(R.string.plan_payasyougo_title)
                    Balances.Status.active -> title_currentplan_profile.text = it.currentPlan!!.title
                    Balances.Status.unlimitedPlan -> title_currentplan_profile.text =
                        it.currentPlan!!.title
                    Balances.Status.unlimitedAddon -> title_currentplan_profile.text =
                        it.currentPlan!!.title
                    Balances.Status.zeroGB -> title_currentplan_profile.text =
                        it.currentPlan!!.title
                }
                when (it.status) {
                    Balances.Status.suspended,
                    Balances.Status.limitedSpeed,
                    Balances.Status.payAsYouGo -> title_expirydate_profile.text =
                        dateStartedToString(it.statusStartDate, context!!)
                    Balances.Status.zeroGB,
                    Balances.Status.active,
                    Balances.Status.unlimitedPlan,
                    Balances.Status.unlimitedAddon -> title_expirydate_profile.text =
                        validityToString(it.currentPlan!!.validUntil, context!!)
                }

            }
            .addTo(disposable)

    }

    /**
     * Re-applies every visible string in the new language without recreating the view.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        profileName.hint = resources.getString(R.string.hint_fullName)
        profileEmail.hint = resources.getString(R.string.hint_email)
        profilePhone.hint = resources.getString(R.string.hint_phone)
        profileStreet.hint = resources.getString(R.string.hint_streetName)
        profileHouse.hint = resources.getString(R.string.hint_houseNumber)
        profileWard.hint = resources.getString(R.string.hint_ward)

        settingsTitle.text = resources.getString(R.string.profile_settings)
        profilePasswordButton.text = resources.getString(R.string.profile_changePassword)
        profileSaveButton.text = resources.getString(R.string.profile_saveChanges)
        profileGender.text = resources.getString(R.string.profile_gender)
        profileMaleText.text = resources.getString(R.string.profile_male)
        profileFemaleText.text = resources.getString(R.string.profile_female)
        profileOtherText.text = resources.getString(R.string.profile_other)
        profileDateOfBirth.hint = resources.getString(R.string.hint_dateOfBirth)

        label_occupation.text = resources.getString(R.string.hint_occupation)
        profileAddress.setHint(resources.getString(R.string.hint_address))
        label_township.setText(resources.getString(R.string.hint_township))
        label_payment_channel.setText(resources.getString(R.string.hint_prefer_payment))

        tvTermsAndCondition.text = getString(R.string.agreement_fix_location)

        // This title is replaced with the login name again once setupProfile's balances fetch
        // emits and calls setQrLabel.
        txtQrTitle.text = resources.getString(R.string.profile_qrCodeTitle)


        profileViberPhone.setHint(resources.getString(R.string.hint_viberPhone))
        profileNRCLabel.setText(resources.getString(R.string.registration_step2_label))
        profileNRCFront.setTexts(
            resources.getString(R.string.registration_step2_nrcFront),
            resources.getString(R.string.general_takePhoto),
            resources.getString(R.string.general_uploadGallery)
        )


        // Re-subscribing refills the form, and the spinners are rebuilt with hint rows in the new
        // language.
        setupProfile()
    }


    /**
     * Opens the document picker and scales the image to at most imageMaxSize. targetUI() returns
     * this fragment, so a cancelled pick shows the gallery error toast and a success goes to
     * onLoaded. The subscription handle is not kept.
     */
    override fun openGallery(imageMaxSize: Int, callback: (Uri?) -> Unit) {

        RxPaparazzo
            .single(this)
            .useDocumentPicker()
            .size(CustomMaxSize(imageMaxSize))
            .usingGallery()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.resultCode() != RESULT_OK)
                    response.targetUI().failedGallery()
                else
                    response.targetUI().onLoaded(response.data().file, callback)
            }, Throwable::printStackTrace)
            .isDisposed
    }

    /**
     * Same flow as openGallery, but the photo is taken with the camera and stored in internal
     * storage.
     */
    override fun openCamera(imageMaxSize: Int, callback: (Uri?) -> Unit) {


        RxPaparazzo
            .single(this)
            .useInternalStorage()
            .size(CustomMaxSize(imageMaxSize))
            .usingCamera()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.resultCode() != RESULT_OK)
                    response.targetUI().failedCamera()
                else
                    response.targetUI().onLoaded(response.data().file, callback)
            }, Throwable::printStackTrace)
            .isDisposed
    }

    /**
     * Copies the view's current uri into the view model, so a removed photo is no longer kept
     * there.
     */
    override fun onPhotoRemoved() {
        profileViewModel.imgNRC = profileNRCFront.uri
    }

    private fun failedCamera() {
        Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show()
    }

    private fun failedGallery() {
        Toast.makeText(context, R.string.error_gallery, Toast.LENGTH_SHORT).show()
    }

    /**
     * The callback receives the file's uri, or null when the picker gave no file. The view model
     * then reads the uri back from the photo view, so it holds whatever the view keeps after the
     * callback has run.
     */
    private fun onLoaded(file: File?, callback: (Uri?) -> Unit) {
        callback(if (file != null) Uri.fromFile(file) else null)
        profileViewModel.imgNRC = profileNRCFront.uri
    }

}
