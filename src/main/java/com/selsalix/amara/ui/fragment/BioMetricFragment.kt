/*
 * Lets a user register fingerprint login. The user enters an ID and password, and the submit
 * button is enabled from the field and terms-checkbox state. The bio-registration login then runs
 * through HomeViewModel, and when it completes, startBioRegister shows a fingerprint request
 * dialog and checks hardware, permission, enrolled fingerprints and a secure lock screen. It then
 * creates an AES keystore key, wraps an initialized cipher in a CryptoObject and hands it to
 * FingerprintHandler1, which gets this fragment as its AuthenticateDelegate. The onSuccess
 * callback performs a normal login, stores the login body and bio flag in Preferences, and
 * navigates according to the tutorial type; a QR scan can prefill the ID field.
 */
package com.selsalix.amara.ui.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders

import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.model.Login
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.ui.activity.WebViewActivity
import com.selsalix.amara.ui.adapter.BioLoginDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.utilities.AuthenticateDelegate
import com.selsalix.amara.utilities.FingerprintHandler1
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.viewmodel.HomeViewModel

import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_bio_metric.*

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

/**
 * Implements AuthenticateDelegate so it can pass itself to FingerprintHandler1 and receive
 * onSuccess after authentication.
 */
class BioMetricFragment : BaseFragment(), AuthenticateDelegate {

    companion object {

        private const val KEY_TITLE_RES = "title"
        private const val KEY_TUTORIAL = "tutorial"

        /**
         * The tutorial type is stored by enum name and only when non-null, so a null type leaves
         * KEY_TUTORIAL absent and onCreate keeps type null.
         */
        fun getInstance(titleRes: Int, type: LoginTutorial?): BioMetricFragment {
            val bioMetricFragment = BioMetricFragment()
            val args = Bundle()
            args.putInt(KEY_TITLE_RES, titleRes)
            type?.let { args.putString(KEY_TUTORIAL, it.name) }
            bioMetricFragment.arguments = args
            return bioMetricFragment
        }

    }


    override val layoutId: Int
        get() = R.layout.fragment_bio_metric

    /**
     * Alias shared by generateKey, which creates the key, and initCipher, which reads it back;
     * both must use the same value.
     */
    private val KEY_NAME = "yourKey"
    /**
     * Reflects only whether both text fields are non-empty; the terms checkbox is not part of this
     * flag.
     */
    var isReadyToSubmit = false

    /**
     * Held as a field so the no-fingerprint branch and onSuccess can dismiss the same dialog that
     * startBioRegister shows.
     */
    var fingerprintReqDialog: AlertDialog? = null

    private var keyguardManager: KeyguardManager? = null
    private var fingerprintManager: FingerprintManager? = null

    private var keyStore: KeyStore? = null

    private var keyGenerator: KeyGenerator? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var cipher: Cipher? = null

    /**
     * Scoped to the host activity, so the instance is shared with anything else using that
     * activity; activity!! throws if this is first read while detached.
     */
    private val homeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    private var type: LoginTutorial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the arguments Bundle that getInstance sets; valueOf throws if the stored name
        // matches no LoginTutorial constant.
        val titleRes = arguments!!.getInt(KEY_TITLE_RES)
        val tutorialName = arguments!!.getString(KEY_TUTORIAL)
        tutorialName?.let { type = LoginTutorial.valueOf(it) }
        setToolbarItems(R.drawable.ic_up_arrow, titleRes, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Routes the displayer's login and back actions to onBioLoginClick and onBackClick.
        BioLoginDisplayer(::onBioLoginClick, ::onBackClick)
                .bind(requireView().findViewById(R.id.biologinItem))

        txt_biotileReadTerms.setOnClickListener {
            val intent = Intent(view.context, WebViewActivity::class.java)
            intent.putExtra("URL", "https://telecom.example/about/130")
            view.context.startActivity(intent)
        }
        // While both fields are non-empty the button follows the terms checkbox; as soon as either
        // field is empty the button is disabled regardless of the checkbox.
        areNotEmptyObservable(biologinId, biologinPassword)
                .subscribe {
                    isReadyToSubmit = it

                    if (it) {
                        biologinButton.isEnabled = cb_bioacceptTerms.isChecked
                    } else {
                        biologinButton.isEnabled = false
                    }
                }.addTo(disposable)

        // Re-evaluates the button on each checkbox toggle, using only the checkbox state.
        cb_bioacceptTerms.setOnCheckedChangeListener { _, _ -> biologinButton.isEnabled = cb_bioacceptTerms.isChecked }
        onClickBioRegQRicon()
    }

    /**
     * Does nothing when the fragment has no context, so no login request is made while detached.
     */
    internal fun onBioLoginClick(username: String, password: String, onSuccess: () -> Unit) {
        context?.apply {
            doBioLogin(this, homeViewModel, Login(username, password), onSuccess)
        }
    }

    internal fun onBackClick(fromWhere: ItemDisplayer) {
        navigateBack()
    }

    /**
     * The fingerprint step starts only from doOnComplete, so a failed bio-registration login just
     * prints the error and never reaches startBioRegister.
     */
    private fun doBioLogin(context: Context, homeVm: HomeViewModel, loginBody: Login, onSuccess: () -> Unit) {
        homeVm.bioRegLogin(appService, loginBody, context)
                .withProgress(this)
                .doOnComplete {
                    onSuccess()
                    startBioRegister(onSuccess, loginBody)
                }.subscribe({
                    //success is handled in doOnComplete
                }) {
                    it.printStackTrace()
                }.addTo(disposable)
    }


    /**
     * Checks run in order: hardware, USE_FINGERPRINT permission, enrolled fingerprints, secure
     * lock screen, key generation, cipher init. Any failure returns before startAuth is called.
     */
    private fun startBioRegister(success: () -> Unit,loginBody: Login) {
        var fpHandler: FingerprintHandler1? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fpHandler = FingerprintHandler1(context!!,this@BioMetricFragment,0, success, loginBody)
            // Cancel stops the handler's authentication and leaves the screen.
            val builder = AlertDialog.Builder(context).setCancelable(true).setMessage(resources.getString(R.string.biometric_finger_request)).setNegativeButton("Cancel") { dialog, id ->
                fpHandler.stopAuth()
                navigateBack()
            }
            fingerprintReqDialog = builder.create()
            fingerprintReqDialog!!.show()
        }


        // On SDK >= 23 we try to do the fingerprint authentication
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {


            // Assign the keyguard manager
            keyguardManager = context!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Each failed check below returns with a toast or dialog, so startAuth is reached only
            // when every check passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Assign the fingerprint manager
                fingerprintManager = context!!.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

                // Check fingerprint hardware & permissions
                if (!fingerprintManager!!.isHardwareDetected) {
                    Toast.makeText(context, "Your device doesn't support fingerprint authentication", Toast.LENGTH_SHORT).show()
                    return

                }


                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Please enable the fingerprint permission", Toast.LENGTH_SHORT).show()
                    return

                }

                //check if there's at least 1 fingerprint is registered
                if (!fingerprintManager!!.hasEnrolledFingerprints()) {
                    // Dismisses the request dialog first so the explanation dialog is not shown on
                    // top of a prompt that can no longer succeed.
                    if (fingerprintReqDialog != null) {
                        if (fingerprintReqDialog!!.isShowing) {
                            fingerprintReqDialog!!.dismiss()
                        }
                    }
                    val builder = AlertDialog.Builder(context).setMessage("No fingerprint configured. Please register at least one fingerprint in your device's Settings").setPositiveButton(android.R.string.ok, null)

                    val dialog = builder?.create()
                    if (dialog != null) {


                        dialog.show()

                    }
                    return
                }


                // Check if lock screen security is set up or not
                if (!keyguardManager!!.isKeyguardSecure) {
                    Toast.makeText(context, "Please enable lockscreen security in your device's Settings", Toast.LENGTH_SHORT).show()
                } else {
                    // create a key in keystore
                    try {
                        // FingerprintException wraps every checked keystore failure from
                        // generateKey, so this single catch ends the flow for all of them.
                        generateKey()
                    } catch (e: FingerprintException) {
                        e.printStackTrace()
                        return
                    }

                    // initCipher returns false when the key has been permanently invalidated, for
                    // example after fingerprint enrollment changes; authentication then does not
                    // start.
                    if (initCipher()) {
                        cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                        fpHandler!!.startAuth(fingerprintManager!!, cryptoObject!!)


                    }

                }
            }

        }

    }

    /**
     * Runs on every registration attempt and also assigns keyStore, which initCipher dereferences,
     * so it must run first.
     */
    private fun generateKey() {
        try {
            // Get the reference to the key store
            keyStore = KeyStore.getInstance("AndroidKeyStore")


            // Get the reference to the key generator
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // This function loads the content from the key store
            keyStore!!.load(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // CBC with PKCS7 padding must match the transformation in initCipher, or cipher
                // init fails. Requiring user authentication ties use of the key to the fingerprint
                // check done through the CryptoObject.
                keyGenerator!!.init(KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build())
            }
            keyGenerator!!.generateKey()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: CertificateException) {
            e.printStackTrace()
            throw FingerprintException(e)
        } catch (e: IOException) {
            e.printStackTrace()
            throw FingerprintException(e)
        }

    }

    /**
     * The transformation string is "AES/CBC/PKCS7Padding". The method returns true once the cipher
     * is initialized for encryption and false on an invalidated key or below API 23; any other
     * failure is rethrown as RuntimeException.
     */
    fun initCipher(): Boolean {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The keystore is loaded again before reading the key by alias.
                keyStore!!.load(null)
                val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
                cipher!!.init(Cipher.ENCRYPT_MODE, key as Key)
                return true
            } catch (e: KeyPermanentlyInvalidatedException) {
                return false
            } catch (e: KeyStoreException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: CertificateException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: UnrecoverableKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: IOException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: InvalidKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            }

        }
        return false
    }

    /**
     * Dismisses the fingerprint request dialog and shows a non-cancelable wait dialog. It then
     * runs the regular login; on completion it stores the login body, marks bio as set, calls
     * success and navigates, and on error it prints the error and dismisses the wait dialog.
     */
    override fun onSuccess(result: FingerprintManager.AuthenticationResult, index: Int, success: () -> Unit, loginBody:Login) {
        var pleaseWait: android.app.AlertDialog? = null

        // This means that the authentication was successful hide the progress dialog

        if (pleaseWait != null) {
            if (pleaseWait.isShowing) {
                pleaseWait.dismiss()
            }
        }
        if (fingerprintReqDialog != null) {
            if (fingerprintReqDialog!!.isShowing) {
                fingerprintReqDialog!!.dismiss()
            }
        }

        pleaseWait = AlertDialog.Builder(context).setMessage("Please Wait").setCancelable(false).create()
        pleaseWait?.show()

        homeViewModel.login(appService, loginBody, context!!).doOnComplete {
            // Returns before persisting anything if the fragment no longer has a context.
            val ctx = context ?: return@doOnComplete
            Preferences.loginBodyPref.setValue(ctx, loginBody, false)
            Preferences.setAlreadyBio(ctx, true)
            success()

            // Navigation runs in order: one step back, then the tutorial-specific destination,
            // then one more step back.
            navigateBack()
            navigateWhereNeeded()
            navigateBack()
            pleaseWait!!.dismiss()
        }.subscribe({ }) {
            it.printStackTrace()
            pleaseWait!!.dismiss()
        }
    }

    /**
     * Lets generateKey surface its several checked exceptions as one type that startBioRegister
     * catches.
     */
    private inner class FingerprintException(e: Exception) : Exception(e)

    /**
     * Request code 1 and the "BIOREG_CUSTOMERID" tag must match the checks in onActivityResult for
     * the scanned value to be used.
     */
    private fun onClickBioRegQRicon(){
        requireView().findViewById<ImageView>(R.id.bioreg_img_customerid_qr).setOnClickListener {
            val intent = Intent(activity, ScannerActivity::class.java)
            intent.putExtra("FROM", "BIOREG_CUSTOMERID")
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The ID is set only when the result's FROM extra equals the tag sent by
        // onClickBioRegQRicon. Example: a result "ABC123456789" keeps "23456789" and the field
        // becomes "8923456789".
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                val dest = data?.getStringExtra("FROM")
                if (dest == "BIOREG_CUSTOMERID") {
                    requireView().findViewById<FloatingLabelEditText>(R.id.biologinId).setText("89" + result!!.takeLast(8))
                }
            }
            // A cancelled scan only shows a toast and leaves the ID field unchanged.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity, "Cancelled", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps the tutorial type from the arguments to a destination; a null type or any unlisted
     * value navigates nowhere.
     */
    private fun navigateWhereNeeded(){
        when(type){
            LoginTutorial.HOME -> navigateToTab(MainActivity.State.HOME)
            LoginTutorial.TOPUP -> navigateToTopup()
            LoginTutorial.LOYALTY -> navigateToLoyalty()
            LoginTutorial.USAGE_HISTORY -> navigateToUsageHistory()
            LoginTutorial.PURCHASE_HISTORY -> navigateToPurchaseHistory()
            LoginTutorial.DATA_GIFTING -> navigateToDataGifting()
            LoginTutorial.MY_PROFILE -> navigateToProfile()
            LoginTutorial.NOTIFICATIONS -> navigateToNotifications()
            else -> {}
        }
    }

}
