/*
 * Shows the "More" screen: a recycler with a header, plus seven fixed menu entries bound into
 * views found by id, two of which show notification counts. The screen is built when the view is
 * created, and rebuilt whenever the shared HomeViewModel's count subject emits or the language
 * changes. Each rebuild clears the adapter, reads the latest counts and sets the app badge, then
 * re-adds the header and rebinds the entries. The count subscription starts in onStart and is kept
 * in disposable.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.NewNotificationCounts
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.MoreItemDisplayer
import com.selsalix.amara.utilities.BadgeUtils
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class MoreFragment : FirstLevelFragment() {
    override val trackerScreenName = TrackerUtils.ScreenName.MORE
    override val layoutId = R.layout.fragment_more
    val adapter = DelegateAdapter(lifecycle = lifecycle)
    /**
     * Scoped to the host activity, so this fragment sees the same counts as other users of that
     * activity's HomeViewModel; it is fetched on first use, when the fragment must be attached or
     * activity!! throws.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
            .adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
            .setCustomGridLayout(adapter, 5)
        // Builds the screen once right away, so it is filled even before the subscription in
        // onStart receives anything.
        adapterRefresh()
    }

    override fun onStart() {
        super.onStart()
        // Each call adds a new subscription to disposable, and every emission after that triggers
        // a full adapterRefresh; errors are only printed.
        setupNotificationBadge()
    }

    private fun setupNotificationBadge() {
        homeViewModel.newNotiCountSubject
            .subscribe({
                adapterRefresh()
            }, {
                it.printStackTrace()
            })
            .addTo(disposable)
    }

    /**
     * These entries are not adapter items: each displayer binds into a fixed view in the fragment
     * layout, so those ids must exist in fragment_more. Only the notifications and promotion
     * entries receive a count.
     */
    private fun setupMoreItems(notificationCount: NewNotificationCounts) {
        val moreUsageHistoryItem = MoreItemDisplayer(
            itemText = R.string.more_usageHistory,
            itemImageId = R.drawable.more_usage_history,
            itemClick = this::navigateToUsageHistory
        )
        moreUsageHistoryItem.bind(requireView().findViewById(R.id.more_usage_history))

        val itemPurchaseHistory = MoreItemDisplayer(
            itemText = R.string.more_purchaseHistory,
            itemImageId = R.drawable.more_purchase_history,
            itemClick = this::navigateToPurchaseHistory
        )
        itemPurchaseHistory.bind(requireView().findViewById(R.id.more_purchase_history))

        val itemDataGifting = MoreItemDisplayer(
            itemText = R.string.more_dataGifting,
            itemImageId = R.drawable.more_data_gifting,
            itemClick = this::navigateToDataGifting
        )
        itemDataGifting.bind(requireView().findViewById(R.id.more_data_transfer))

        val moreProfileItem = MoreItemDisplayer(
            itemText = R.string.more_myProfile,
            itemImageId = R.drawable.more_my_profile,
            itemClick = this::navigateToProfile
        )
        moreProfileItem.bind(requireView().findViewById(R.id.more_my_profile))

        val moreMapItem = MoreItemDisplayer(
            itemText = R.string.more_map,
            itemImageId = R.drawable.more_map,
            itemClick = this::navigateToMap
        )
        moreMapItem.bind(requireView().findViewById(R.id.more_map))

        val moreNotificationItem = MoreItemDisplayer(
            itemText = R.string.more_notifications,
            itemImageId = R.drawable.more_notifications,
            notification = notificationCount.notifications,
            itemClick = this::navigateToNotifications
        )
        moreNotificationItem.bind(requireView().findViewById(R.id.more_notifications))

        val morePromotionItem = MoreItemDisplayer(
            itemText = R.string.more_promotion,
            itemImageId = R.drawable.more_promotion,
            notification = notificationCount.promoNotifications,
            itemClick = this::navigateToPromotion
        )
        morePromotionItem.bind(requireView().findViewById(R.id.more_promotion))
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        adapterRefresh()
    }

    override fun adapterRefresh() {
        // Drops cached view holders so rebuilt rows are created fresh rather than reused from the
        // previous build.
        requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
            .recycledViewPool
            .clear()
        adapter.clear()

        // Falls back to zero counts when the subject holds no value yet. For example, 3
        // notifications and 2 promotions give a badge of 5, and no value gives 0.
        val notificationCount = homeViewModel.newNotiCountSubject.value
            ?: NewNotificationCounts(notifications = 0, promoNotifications = 0)
        // context!! throws if the fragment is detached, so a refresh must only run while the
        // fragment is attached.
        BadgeUtils.setBadge(context!!, notificationCount.notifications + notificationCount.promoNotifications)

        adapter.addAll(getHeaderDisplayers(R.string.more_header, false, adapter))
        setupMoreItems(notificationCount)
    }
}
