/*
 * Runs a login screen where the user signs in with a username and password or with a fingerprint,
 * then returns and opens the screen named by an optional LoginTutorial. getInstance puts a title
 * resource and the tutorial name into the arguments, and onCreate reads them back. Password login
 * calls HomeViewModel.login with a progress indicator. Fingerprint login replays a login body
 * saved by an earlier fingerprint login: startBioRegister calls generateKey and then initCipher,
 * which share the keyStore and cipher fields, and hands a CryptoObject to FingerprintHandler1,
 * which reports back through onSuccess.
 */
package com.selsalix.amara.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders

import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.model.Login
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.FlagDisplayer
import com.selsalix.amara.ui.adapter.LoginDisplayer
import com.selsalix.amara.utilities.AuthenticateDelegate
import com.selsalix.amara.utilities.FingerprintHandler1
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.viewmodel.HomeViewModel

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class LoginFragment : BaseFragment(), AuthenticateDelegate{


    override val layoutId= R.layout.fragment_login

    /**
     * generateKey stores the key under this alias and initCipher reads it back, so both must use
     * the same name.
     */
    private val KEY_NAME ="yourKey"
    private var tutorial : LoginTutorial?=null
    private var cipher: Cipher? = null
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var cryptoObject: FingerprintManager.CryptoObject?=null
    private var fingerprintManager: FingerprintManager?=null
    private var keyguardManager: KeyguardManager?=null
    private var fingerprintReqDialog: AlertDialog?=null
    /**
     * Scoped to the hosting activity, so other fragments of that activity get the same
     * HomeViewModel; on first access it throws if the fragment is not attached.
     */
    private val homeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must exist, as getInstance sets them; without a tutorial string, tutorial
        // stays null, and valueOf throws on a name that is not a LoginTutorial constant.
        val titleRes=arguments!!.getInt(KEY_TITLE_RES)
        val tutorialStr =arguments!!.getString(KEY_TUTORIAL)
        if(tutorialStr!=null)
            tutorial = LoginTutorial.valueOf(tutorialStr)
        setToolbarItems(R.drawable.ic_up_arrow,titleRes,true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDisplayer()
    }
    /**
     * Builds both displayers from scratch on the current view; onLanguageChanged calls it again so
     * their texts are redrawn in the new locale.
     */
    private fun bindDisplayer() {
        LoginDisplayer(
            ::onLoginClicked,
            ::onBioLoginClick,
            ::navigateToResetPassword,
            ::navigateToRegistration,
            ::onDemoClicked
        ).bind(requireView().findViewById(R.id.loginItem))
        FlagDisplayer(::flagChangeRefresh).bind(requireView().findViewById(R.id.flagItem))
    }

    /**
     * If a previous fingerprint login set the flag, that stored login is replayed through
     * fingerprint authentication, and the stored body must then be present; otherwise the user is
     * sent to the fingerprint login screen.
     */
    fun onBioLoginClick(onSuccess: () -> Unit){
        val isAlreadyBio=Preferences.isAlreadyBio(context!!)

        if(isAlreadyBio){
            val lastLogin=Preferences.loginBodyPref.getValue(context!!)
            startBioRegister(onSuccess,lastLogin!!)
        }
        else {
            navigateToBioLogin(onSuccess,titleRes!!,tutorial) }
    }

    /**
     * With no tutorial set, the demo button does nothing.
     */
    fun onDemoClicked(){
        tutorial?.let {
            navigateToDemo(it)
        }
    }

    /**
     * If the fragment is detached, context is null, so no login runs and onSuccess is never
     * called.
     */
    fun onLoginClicked(username: String,password:String,onSuccess: () -> Unit){

        context?.doLogin(
            homeViewModel,
            Login(username,password),
            onSuccess
        )
    }

    /**
     * Written as a Context extension so that `this` is the context handed to login. onSuccess is
     * hooked to completion, and the first subscribe callback navigates back, opens the tutorial
     * destination and refreshes the widget; errors are only printed, so a failed login leaves the
     * screen open and does not call onSuccess.
     */
    private fun Context.doLogin(
        homeVm: HomeViewModel,
        loginBody: Login,
        onSuccess: () -> Unit
    ) {
        homeVm.login(appService, loginBody, this)
            .withProgress(this@LoginFragment)
            .doOnComplete {
                onSuccess() }
            .subscribe(
                {
                    navigateBack()
                    navigateWhereNeeded()
                    updateWidget()
                }, Throwable::printStackTrace
            )
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        bindDisplayer()
    }

    /**
     * Null and any tutorial without a branch fall into else, so the user stays wherever
     * navigateBack left them.
     */
    private fun navigateWhereNeeded(){
        when(tutorial){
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

    /**
     * Does nothing below API 23. Otherwise it shows the request dialog first, and its Cancel
     * button stops authentication through the same handler that later reports success to
     * onSuccess.
     */
    private fun startBioRegister(success:()->Unit,loginBody: Login) {
        if (SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintDelegate = FingerprintHandler1(context!!, this, 0, success, loginBody)
            fingerprintReqDialog = AlertDialog.Builder(context).setCancelable(true).setMessage(resources.getString(R.string.biometric_finger_request)).setNegativeButton("Cancel", { _, _ ->
                fingerprintDelegate.stopAuth()
            }).create()


            fingerprintReqDialog!!.show()
            keyguardManager = context!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            if (SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager = context!!.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

                if (!fingerprintManager!!.isHardwareDetected()) {
                    Toast.makeText(context, "Your device doesn't support fingerprint authentication",
                            Toast.LENGTH_SHORT).show()
                }
                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Please enable the fingerprint permission",
                            Toast.LENGTH_SHORT).show()
                }
                // Without enrolled fingerprints no key is made: the request dialog closes and an
                // explanatory dialog replaces it.
                if (!fingerprintManager!!.hasEnrolledFingerprints()) {
                    if (fingerprintReqDialog != null && fingerprintReqDialog!!.isShowing)
                        fingerprintReqDialog!!.dismiss()
                    val finProblemDialog = AlertDialog.Builder(context).setMessage("No fingerprint configured. Please register at least one fingerprint in your device's Settings").setPositiveButton(android.R.string.ok, null).create()
                    finProblemDialog?.show()
                    return
                }
                // A lock screen without security only shows a toast here; no key is generated and
                // no authentication starts.
                if (!keyguardManager!!.isKeyguardSecure()) {
                    Toast.makeText(context, "Please enable lockscreen security in your device's Settings",
                            Toast.LENGTH_SHORT).show()
                } else {
                    // If a key cannot be created, the request dialog is closed and the method
                    // stops before a cipher is built.
                    try {
                        generateKey()
                    } catch (e: FingerprintException) {
                        e.printStackTrace()
                        fingerprintReqDialog?.dismiss()
                        return
                    }

                    // initCipher returns false when the key was invalidated, and then no
                    // authentication starts while the request dialog stays open.
                    if (initCipher()) {
                        cryptoObject = FingerprintManager.CryptoObject(cipher!!)


                            fingerprintDelegate.startAuth(fingerprintManager!!, cryptoObject!!)
                    }
                }
            }
        }
    }

    /**
     * Creates an AES key in the Android keystore under KEY_NAME for CBC with PKCS7 padding that
     * needs user authentication before use; generating under an existing alias replaces that key.
     * Each checked failure is wrapped in FingerprintException, so startBioRegister only needs to
     * catch one type.
     */
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The Android keystore must be loaded, with null parameters, before it can be used.
            keyStore!!.load(null)
            if (SDK_INT >= Build.VERSION_CODES.M) {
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
     * Builds the cipher from the same algorithm, block mode and padding as the key, e.g.
     * "AES/CBC/PKCS7Padding", and initializes it for encryption with that key. It returns false
     * below API 23 or when the key was permanently invalidated; any other failure becomes a
     * RuntimeException.
     */
    fun initCipher(): Boolean {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            if (SDK_INT >= Build.VERSION_CODES.M) {
                // The key is looked up from the store again by alias, so generateKey must have run
                // first or the cast of a missing key fails.
                keyStore!!.load(null)
                val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
                cipher!!.init(Cipher.ENCRYPT_MODE, key)
                return true
            }

            return false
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

    /**
     * Called after a successful fingerprint scan. It closes the request dialog and logs in with
     * the stored body. Unlike doLogin, this path shows no progress indicator and does not refresh
     * the widget.
     */
    override fun onSuccess(result: FingerprintManager.AuthenticationResult,title:Int, success: () -> Unit, loginBody: Login) {
        if(fingerprintReqDialog!=null&&fingerprintReqDialog!!.isShowing) {
            fingerprintReqDialog!!.dismiss()
        }


        homeViewModel.login(
                appService,
                loginBody,
                context!!
        )
                .doOnComplete {
                    // If the fragment was detached during the request, nothing is saved, success
                    // is not called and no navigation happens.
                    val ctx = context ?: return@doOnComplete
                    // The body and the flag are saved only after the login completes, so
                    // onBioLoginClick replays a login that has worked.
                    Preferences.loginBodyPref.setValue(ctx,loginBody,false)
                    Preferences.setAlreadyBio(ctx,true)

                    success()

                    navigateBack()
                    navigateWhereNeeded()
                    }
                .subscribe({

                    },{it.printStackTrace()})
    }



    companion object{
        private const val KEY_TITLE_RES = "title"
        private const val KEY_TUTORIAL = "tutorial"
        var type: LoginTutorial? = null
        /**
         * The tutorial is written to both the shared static field and the arguments, but onCreate
         * reads only the arguments; the static field holds whatever the last call passed, for
         * every instance.
         */
        fun getInstance(titleRes: Int, type: LoginTutorial?): LoginFragment {
            LoginFragment.type=type
            return LoginFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_TITLE_RES, titleRes)
                    type?.let {
                        putString(KEY_TUTORIAL, it.name)
                    }
            }
            }
        }
    }

    /**
     * Wraps keystore and key generator failures from generateKey so that startBioRegister can
     * catch them as one type.
     */
    open inner class FingerprintException : Exception {
        constructor(e: Exception) : super(e) {}
    }
}
