/*
 * Lists mobile-wallet top-up services and sends the chosen one on to the top-up amount screen.
 * onCreate sets the toolbar to an up arrow and a title. onViewCreated then wires a vertical
 * RecyclerView to a DelegateAdapter and fills it through setupList. Each service row carries a
 * TopupFragment.TopupType and a reference to onServiceSelected, which passes that type to
 * navigateToTopupAmount.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selsalix.amara.R
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ListEndDisplayableItem
import com.selsalix.amara.ui.adapter.PaymentServiceOptionDisplayableItem
import com.selsalix.amara.ui.adapter.SmallTitleDisplayableItem
import kotlinx.android.synthetic.main.fragment_mobile_wallet.view.*

class MobileWalletFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_mobile_wallet
    override val isResizable = true
    // Held as a fragment field, so the same adapter outlives a recreated view; setupList clears it
    // before refilling.
    private val adapter = DelegateAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(
            R.drawable.ic_up_arrow,
            resources.getString(R.string.topup_topupWithMobileWallet)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.mobileWalletRecycler.adapter = adapter
        // LinearLayoutManager's default orientation gives a vertical list.
        view.mobileWalletRecycler.layoutManager = LinearLayoutManager(context)

        setupList()
    }

    private fun setupList() {
        // Clearing first stops a repeated call, such as after the view is recreated, from
        // appending a second copy of every row.
        adapter.clear()

        adapter.add(SmallTitleDisplayableItem(getString(R.string.topup_selectMoneyWallet)))

        // Rows appear in the order they are added: the title, four services, then the end item.
        adapter.add(
            PaymentServiceOptionDisplayableItem(
                resources.getString(R.string.topup_waveMoney),
                R.drawable.ic_topup_wavemoney,
                TopupFragment.TopupType.WAVE_MONEY,
                ::onServiceSelected
            )
        )

        adapter.add(
            PaymentServiceOptionDisplayableItem(
                resources.getString(R.string.topup_ok),
                R.drawable.okdollar,
                TopupFragment.TopupType.OK,
                ::onServiceSelected
            )
        )

        adapter.add(
            PaymentServiceOptionDisplayableItem(
                resources.getString(R.string.topup_sai_sai_pay),
                R.drawable.ic_topup_sai_sai_pay,
                TopupFragment.TopupType.SAI_SAI_PAY,
                ::onServiceSelected
            )
        )

        adapter.add(
            PaymentServiceOptionDisplayableItem(
                resources.getString(R.string.topup_one_pay),
                R.drawable.ic_topup_onepay,
                TopupFragment.TopupType.ONE_PAY,
                ::onServiceSelected
            )
        )

        adapter.add(ListEndDisplayableItem(20))
    }

    private fun onServiceSelected(topupType: TopupFragment.TopupType) {
        navigateToTopupAmount(topupType)
    }
}
