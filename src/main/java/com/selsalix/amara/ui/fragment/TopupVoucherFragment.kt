/*
 * Lets the user redeem a voucher code, typed in or filled from a scanner activity, then refreshes
 * balances and shows a success dialog. A submit click disables the button, runs the topup request
 * and then the balance fetch in sequence, and re-enables the button on success or failure. The
 * button's enabled state is also driven by the emptiness check set up in onStart, so both paths
 * write it. Errors published on Api.errorSubject are shown on the code field, and every
 * subscription is added to disposable.
 */
package com.selsalix.amara.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.location.LocationServices
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.model.TopupVoucherRequest
import com.selsalix.amara.ui.activity.ScannerActivity
import com.selsalix.amara.utilities.areNotEmptyObservable
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.view.FloatingLabelEditText
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_topup_voucher.view.*
import java.util.Locale
import java.util.concurrent.TimeUnit

class TopupVoucherFragment : BaseFragment() {
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    /**
     * Upper bound on code characters, enforced by the text-change trimming in onViewCreated.
     */
    val MAX_LENGTH = 16

    override val layoutId: Int = R.layout.fragment_topup_voucher
    override val isResizable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(
            R.drawable.ic_up_arrow,
            R.string.topup_voucher_title
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drop the last typed character once the code exceeds MAX_LENGTH
        RxTextView.textChanges(requireView().topupVoucherCode.editText!!)
            .subscribe({
                // Only the final character is removed, so a 17-character entry becomes 16 and the
                // cursor is moved to position 16, the new end.
                if (it.length > MAX_LENGTH) {
                    requireView().topupVoucherCode.setText(it.subSequence(0, it.length - 1).toString())
                    requireView().topupVoucherCode.setSelection((it.length - 1))
                }
            }).addTo(disposable)

        // This receives every error on the shared subject, not only those from this fragment's
        // requests.
        Api.errorSubject
            .subscribe({ onError(it) }, Throwable::printStackTrace)
            .addTo(disposable)

        requireView().topupVoucherSubmit.setOnClickListener {
            requireView().topupVoucherSubmit.isEnabled = false
            val voucherRequest = TopupVoucherRequest(requireView().topupVoucherCode.text)
            // ignoreElements discards the items the topup emits, so only its completion or error
            // decides whether the balance fetch runs.
            val voucherTopup = voucherRequest.topup(appService).ignoreElements()
            // The 2000 ms delay holds back the completion signal of the balance fetch, so the
            // success path starts about two seconds after the balances arrive.
            val fetchBalance = homeViewModel.fetchBalances(appService).delay(2 * 1000, TimeUnit.MILLISECONDS)
            // concatArray subscribes to the balance fetch only after the topup completes; a topup
            // error skips the fetch and goes straight to the error callback.
            Completable.concatArray(voucherTopup, fetchBalance)
                .observeOn(AndroidSchedulers.mainThread())
                .attachProgressInterface(this)
                .subscribe({
                    onTopupSuccess()
                    requireView().topupVoucherSubmit.isEnabled = true
                }, { it.printStackTrace()
                requireView().topupVoucherSubmit.isEnabled = true})
                .addTo(disposable)
        }

        onClickTopUpVoucherQRicon()
    }

    fun onError(response: ErrorResponse) {
        requireView().topupVoucherCode
            .trySetError(response, ErrorResponse.ErrorCode.refillWithVoucherFailed)
    }

    override fun onStart() {
        super.onStart()
        // Submit stays disabled while the code field is empty.
        arrayOf(requireView().topupVoucherCode).areNotEmptyObservable()
            .subscribe({
                requireView().topupVoucherSubmit.isEnabled = it
            }).addTo(disposable)

    }

    private fun onTopupSuccess() {
        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        // lastLocation can deliver null, in which case nothing is uploaded; the upload runs
        // independently of the dialog below.
        mFusedLocationClient.lastLocation.addOnSuccessListener {
            // No cached location is available on some devices
            val location = it ?: return@addOnSuccessListener
            val latLong = LatLong(location.latitude.toString(), location.longitude.toString())
            appService.uploadLatLong(latLong)
                .subscribe({}, { it.printStackTrace() })
                .addTo(disposable)
        }
        // The dialog is shown at once, without waiting for the location lookup or upload.
        val successMsg = resources.getString(R.string.topup_card_success)
        showSuccessDialog(successMsg)  {
            navigateBack("TopupFragment")
        }
    }

    /**
     * Reapplies the localized button label and hint after a language switch.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        requireView().topupVoucherSubmit.text = getString(R.string.topup)
        requireView().topupVoucherCode.setHint(getString(R.string.hint_voucher))
    }

    private fun onClickTopUpVoucherQRicon() {
        requireView().topup_voucher_img_qr.setOnClickListener{
            val intent = Intent(activity, ScannerActivity::class.java)
            intent.putExtra("FROM", "TopUp")
            // Request code 1 is the value onActivityResult matches to recognise the scanner's
            // reply.
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")

                val from = data?.getStringExtra("FROM")

                // The code is filled in only when the scanner echoes FROM as "TopUp"; a null data
                // intent leaves from null, so nothing is set.
                if (from == "TopUp") {
                    requireView().topupVoucherCode.setText(result)
                }
            }
            // A cancelled scan leaves the field unchanged and only shows a toast.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activity,"Cancelled",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
