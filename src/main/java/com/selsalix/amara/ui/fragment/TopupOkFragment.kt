/*
 * Opens a payment page in a WebView for a top-up of the given amount and reports the outcome in a
 * dialog. onViewCreated builds a JSON request with getJsonObject, encrypts it with AES/CBC through
 * encrypt, and POSTs it as a form field to Config.okDollarEndPoint. The WebViewClient checks each
 * finished page URL: on "ok=success" it uploads the last known location and refreshes balances, on
 * "ok=fail" it skips both, and either way it calls showResultDialog, whose dismissal navigates
 * back to MobileWalletFragment. Rx subscriptions are added to the fragment's disposable.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.location.LocationServices
import com.selsalix.amara.Config
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.utilities.setup
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.viewmodel.HomeViewModel

import io.reactivex.rxkotlin.addTo

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class TopupOkFragment : BaseFragment() {

    companion object {
        private const val KEY_AMOUNT = "amount"
        fun getInstance(amount: String): TopupOkFragment {
            return TopupOkFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_AMOUNT, amount)
                }
            }
        }
    }

    override val layoutId: Int = R.layout.fragment_topup_webview
    lateinit var amount: String
    /**
     * The ViewModel is taken from the activity's provider, so the balances fetched here land in
     * the same HomeViewModel instance any fragment of that activity gets.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        amount = arguments!!.getString(KEY_AMOUNT)!!
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.topupWebView).setup(progressInterface = this)
        requireView().findViewById<WebView>(R.id.topupWebView).webViewClient = getWebViewClient()
        // Returning false leaves every key event, back included, unconsumed so it keeps its
        // default handling.
        requireView().findViewById<WebView>(R.id.topupWebView).setOnKeyListener { _, _, _ -> false }
        val encryptedData = getJsonObject()
        val destiData =
            encrypt(
                encryptedData.toString().toByteArray(),
                Config.okDollarEncryptionKey.toByteArray(),
                Config.okDollarIVectorKey.toByteArray()
            )
        // The single field requestToJson holds the Base64 ciphertext, the IV text and the
        // destination number joined by commas; the whole value is URL-encoded so Base64 characters
        // such as "+", "/", "=" and the line breaks Base64.DEFAULT inserts survive the form body.
        val finalBody = "requestToJson=" + URLEncoder.encode(
            "$destiData,${Config.okDollarIVectorKey},${Config.okDollarDestinationNumber}",
            "UTF-8"
        )
        requireView().findViewById<WebView>(R.id.topupWebView)
            .postUrl(Config.okDollarEndPoint, finalBody.toByteArray())
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                when {
                    // Matching is by substring, so any URL containing one of the markers ends the
                    // flow, and pages containing neither are ignored.
                    url!!.contains("ok=success") -> {
                        view!!.destroy()
                        try{
                        // A null last location skips the upload; failures in the upload or the
                        // balance fetch are only printed and do not stop the success dialog.
                        LocationServices.getFusedLocationProviderClient(context!!).lastLocation.addOnSuccessListener { result ->
                            if (result == null) return@addOnSuccessListener
                            val latLong = LatLong(
                                result.latitude.toString(),
                                result.longitude.toString()
                            )
                            appService.uploadLatLong(latLong).subscribe({}, {
                                it.printStackTrace()
                            }).addTo(disposable)
                        }
                        homeViewModel.fetchBalances(appService)
                            .subscribe({

                            }, Throwable::printStackTrace).addTo(disposable)}catch (e:Exception){
                            e.printStackTrace()
                        }
                        // The marker string passed here is the same text showResultDialog compares
                        // against, so changing one requires changing the other.
                        showResultDialog("ok=success")

                    }
                    url.contains("ok=fail") -> {
                        view!!.destroy()
                        showResultDialog("ok=fail")
                    }
                }

            }
        }
    }

    private fun showResultDialog(msg: String) {
        try{
        val context = context!!
        val view = View.inflate(context, R.layout.view_top_up_ok_fail, null)
        val alertDialog = AlertDialog.Builder(context)
            .setView(view).show()
        if (msg == "ok=success") {
            view.findViewById<FontAwareTextView>(R.id.failOKText).text =
                resources.getText(R.string.topup_topupOk_success)
        } else
            view.findViewById<FontAwareTextView>(R.id.failOKText).text =
                resources.getText(R.string.topup_topupOk_failed)
        alertDialog.setView(view)
        // Both the button and a cancel of the dialog, such as a tap outside it, end in this
        // listener and so navigate back.
        alertDialog.setOnDismissListener {
            navigateBack("MobileWalletFragment")
        }
        view.findViewById<LinearLayout>(R.id.dismissfailButton).setOnClickListener {
            alertDialog.dismiss()
        }
        }catch(e:Exception){
            e.printStackTrace()
        }

    }

    private fun getJsonObject(): JSONObject {
        val encryptedData = JSONObject().apply {
            put("Destination", Config.okDollarDestinationNumber)
            put("Amount", amount)
            put("Source", "")
            put("ApiKey", Config.okDollarApiKey)
            put("MerchantName", "ANANDA")
            put("RefNumber", getRefNumber())
        }
        return encryptedData
    }

    /**
     * The reference is "1", then the login name, then a 12-digit yyMMddHHmmss timestamp;
     * Locale.ENGLISH keeps those digits ASCII whatever the device locale.
     */
    private fun getRefNumber() =
        "1" + Preferences.loginPref.getValue(activity!!)?.loginName + SimpleDateFormat(
            "yyMMddHHmmss",
            Locale.ENGLISH
        ).format(Date())

    private fun encrypt(inputText: ByteArray, key: ByteArray, IV: ByteArray): String? {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val keyspec = SecretKeySpec(key, "AES")
            val iv16 = ByteArray(16)
            // The IV is fitted to the 16-byte AES block: longer input is cut to its first 16 bytes
            // and shorter input is padded with zeros, so a 10-byte IV leaves bytes 10 to 15 as
            // zero. The key is not adjusted, so a key that is not 16, 24 or 32 bytes makes init
            // throw and encrypt return null.
            System.arraycopy(IV, 0, iv16, 0, if (IV.size > 16) 16 else IV.size)
            val ivSpec = IvParameterSpec(iv16)
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivSpec)
            // PKCS5 padding rounds the plaintext up to the next 16-byte block, e.g. 40 bytes of
            // JSON give 48 bytes of ciphertext before Base64.
            return Base64.encodeToString(cipher.doFinal(inputText), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

}
