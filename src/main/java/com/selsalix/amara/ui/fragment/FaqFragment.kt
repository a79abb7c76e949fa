/*
 * Shows the FAQ as an accordion list. onViewCreated attaches the adapter and starts the fetch
 * through SupportViewModel, while onStart subscribes to its faqSubject and rebuilds the list as
 * all-closed entries on each emission. The card holding the list is hidden in onStart and
 * onLanguageChanged and becomes visible again only after setItems has filled the adapter. Tapping
 * an entry calls changeItems, which swaps that entry in place between its closed and open
 * displayer.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.FaqClosedItemDisplayer
import com.selsalix.amara.ui.adapter.FaqOpenItemDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.SupportViewModel
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class FaqFragment : BaseFragment() {
    override val layoutId = R.layout.faq_fragment

    /**
     * Activity-scoped, so the FAQ data is shared with other fragments of the same activity; the
     * first access needs the fragment to be attached.
     */
    private val supportViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SupportViewModel::class.java)
    }

    val adapter = DelegateAdapter(lifecycle = lifecycle)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.support_faq)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // RecyclerView adapter init
        requireView().findViewById<RecyclerView>(R.id.faqRecycler).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.faqRecycler).setCustomGridLayout(adapter, 5)

        // The fetch result is ignored here, and the list is filled only through the faqSubject
        // subscription in onStart.
        val subscription = supportViewModel.fetchFaqAnswers(appService)
            .subscribe(
                {},
                { it.printStackTrace() }
            )
        subscription.addTo(disposable)
    }

    override fun onStart() {
        super.onStart()

        // Stays invisible until the next setItems call makes it visible again.
        requireView().findViewById<CardView>(R.id.recyclerCardView).visibility = View.INVISIBLE

        val subscription = supportViewModel.faqSubject
            .attachProgressInterface(this)
            .subscribe(
                { setItems(it) },
                { it.printStackTrace() }
            )

        subscription.addTo(disposable)
    }

    private fun setItems(faqQuestionsAndAnswers: List<FaqItem>) {
        adapter.clear()
        // The second argument is true only for the final entry; with three items, only index 2
        // equals lastIndex.
        faqQuestionsAndAnswers.forEachIndexed { index, item ->
            adapter.add(
                FaqClosedItemDisplayer(
                    item,
                    index == faqQuestionsAndAnswers.lastIndex,
                    onFaqClicked = ::changeItems
                )
            )
        }
        requireView().findViewById<CardView>(R.id.recyclerCardView).visibility = View.VISIBLE
    }

    /**
     * Each replacement is given ::changeItems again, so the same entry can be toggled any number
     * of times.
     */
    internal fun changeItems(itemToChange: ItemDisplayer) {
        // indexOf yields -1 for a displayer that is not in the adapter, and takeIf turns that into
        // null so the tap is ignored.
        val index = adapter.indexOf(itemToChange).takeIf { it > -1 }

        // Only the two FAQ displayer types are toggled; any other ItemDisplayer is left unchanged.
        if (index != null) {
            if (itemToChange is FaqOpenItemDisplayer) {
                adapter.set(
                    index,
                    FaqClosedItemDisplayer(
                        itemToChange.faqItem,
                        itemToChange.isLast,
                        onFaqClicked = ::changeItems
                    )
                )

            } else if (itemToChange is FaqClosedItemDisplayer) {
                adapter.set(
                    index,
                    FaqOpenItemDisplayer(
                        itemToChange.faqItem,
                        itemToChange.isLast,
                        onFaqClicked = ::changeItems
                    )
                )
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Hides the card again, so it reappears only when the new subscription delivers a list to
        // setItems.
        requireView().findViewById<CardView>(R.id.recyclerCardView).visibility = View.INVISIBLE
        val subscription = supportViewModel.faqSubject
            .attachProgressInterface(this)
            .subscribe(
                { setItems(it) },
                { it.printStackTrace() }
            )

        subscription.addTo(disposable)
    }


}
