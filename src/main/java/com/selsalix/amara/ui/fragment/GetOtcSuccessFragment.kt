/*
 * Shows the result of a successful OTC request. It reads customer, phone, merchant reference,
 * amount and expiry from the argument bundle built by getInstance and writes them into the
 * layout's text views. A button expands or collapses the store list and flips its arrow icon.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View

import com.selsalix.amara.R
import com.selsalix.amara.utilities.moneyToString

import kotlinx.android.synthetic.main.fragment_get_otc_success.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GetOtcSuccessFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_get_otc_success

    override val isResizable:Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null is cast so the String overload is chosen: an up-arrow icon with no title.
        setToolbarItems(R.drawable.ic_up_arrow, null as String?)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val customerId = arguments?.getString(CUSTOMER_ID)
        val phoneNumber = arguments?.getString(PHONE_NUMBER)
        val merchantRef = arguments?.getString(MERCHANT_REF)
        val amount = arguments?.getString(AMOUNT)
        // getLong gives 0 for a missing key, and null arguments also give 0, so expiry falls back
        // to the epoch start.
        val expiry = arguments?.getLong(EXPIRY) ?: 0L
        tvCustomerIdGetOtcSuccess.text = customerId
        tvPhoneNumberGetOtcSuccess.text = phoneNumber
        tvMerchantRefGetOtcSuccess.text = merchantRef
        // The amount string is parsed as an Int, so "1500" becomes 1500.0 and a missing amount
        // becomes 0.0, while a value like "12.50" throws. context!! needs the fragment attached.
        tvAmountGetOtcSuccess.text = moneyToString(amount?.toInt()?.toDouble() ?: 0.0, context!!)
        // Expiry is in epoch milliseconds. The format uses a 24-hour clock with two spaces between
        // date and time.
        tvExpiryGetOtcSuccess.text = SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.ENGLISH).format(Date(expiry))
        setupDropDown()
    }

    private fun setupDropDown() {
        btnAvailableShops.setOnClickListener {
            // Collapsed shows a down arrow and expanded shows an up arrow.
            if (getStoreListLayout.visibility == View.VISIBLE) {
                getStoreListLayout.visibility = View.GONE
                btnAvailableShops.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_arrow_down), null)
            } else {
                getStoreListLayout.visibility = View.VISIBLE
                btnAvailableShops.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_arrow_up), null)
            }
        }
    }

    companion object {

        /**
         * These keys must be used by callers filling the bundle passed to getInstance.
         */
        const val CUSTOMER_ID = "customer_id"
        const val PHONE_NUMBER = "phone_number"
        const val MERCHANT_REF = "merchant_ref"
        const val AMOUNT = "amount"
        const val EXPIRY = "expiry"

        /**
         * The bundle is set as the arguments unchanged.
         */
        fun getInstance(bundle: Bundle) = GetOtcSuccessFragment().apply {
            arguments = bundle
        }
    }

}
