/*
 * Shows a list of saved top-up cards followed by one "no card" row, and starts a card top-up for a
 * fixed amount when a row is tapped. getInstance stores the cards as JSON and the amount as a
 * string in the arguments, and onCreate reads both back, so onCreate must run before onViewCreated
 * fills the adapter. Every row calls onCardSelected, which passes the chosen card's
 * storeCardUniqueID, or null for the no-card row, to topupCreditCard together with the amount.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selsalix.amara.R
import com.selsalix.amara.model.TopupCreditCard
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.TopupCreditCardDisplayer
import com.selsalix.amara.ui.adapter.TopupNoCreditCardDisplayer
import com.selsalix.amara.utilities.putJson

class TopupCardsFragment : BaseFragment() {

    companion object {
        private const val KEY_CARDS = "cards"
        private const val KEY_AMOUNT = "amount"
        /**
         * The cards go in as a JSON string under KEY_CARDS and onCreate parses that same key back
         * with Gson, so both sides must keep the same key and list type.
         */
        fun getInstance(cards: List<TopupCreditCard>, amount: String): TopupCardsFragment {
            return TopupCardsFragment().apply {
                arguments = Bundle().apply {
                    putJson(KEY_CARDS, cards)
                    putString(KEY_AMOUNT,amount)
                }
            }
        }
    }

    override val layoutId: Int = R.layout.fragment_topup_cards

    private val adapter = DelegateAdapter()
    private lateinit var amount: String
    private lateinit var cards: List<TopupCreditCard>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The anonymous TypeToken keeps the generic element type, so Gson builds TopupCreditCard
        // objects rather than untyped maps.
        cards = Gson().fromJson<List<TopupCreditCard>>(
            arguments!!.getString(KEY_CARDS),
            object : TypeToken<List<TopupCreditCard>>() {}.type
        )!!
        amount = arguments!!.getString(KEY_AMOUNT)!!
        setToolbarItems(R.drawable.ic_up_arrow, R.string.topup_topupWithCard)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.topupCardsRecycler).apply {
            layoutManager = LinearLayoutManager(this@TopupCardsFragment.context)
            adapter = this@TopupCardsFragment.adapter
        }
        // The adapter outlives the view, so a view made again on return from the back stack
        // starts from an empty list.
        adapter.clear()
        adapter.addAll(cards.map { TopupCreditCardDisplayer(it, ::onCardSelected) })
        // The no-card row is always added last, after every card row, and passes null to
        // onCardSelected.
        adapter.add(TopupNoCreditCardDisplayer(::onCardSelected))
    }

    private fun onCardSelected(clickTarget: TopupCreditCard?) {
        topupCreditCard(amount, clickTarget?.storeCardUniqueID)
    }
}
