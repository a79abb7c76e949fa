/*
 * Lists promotion notifications from appService in a RecyclerView with pull-to-refresh, reusing
 * the notifications layout. Each refresh replaces the adapter contents with NotificationDisplayer
 * rows and switches between the list and the empty-state view. After the promotion request
 * completes, it fetches the new notification count through HomeViewModel. Tapping a row opens the
 * full notification when it has media, or switches to the home tab when it has only a uri.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.selsalix.amara.R
import com.selsalix.amara.model.Notification
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.ui.adapter.NotificationDisplayer
import com.selsalix.amara.utilities.BadgeUtils
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_notifications.*
import java.util.Locale

class PromotionFragment : BaseFragment() {

    override val trackerScreenName = TrackerUtils.ScreenName.PROMOTION_MESSAGE

    override val layoutId: Int
        get() = R.layout.fragment_notifications

    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    /**
     * The adapter is a field, so it outlives view recreation; onViewCreated clears it before the
     * new load fills it.
     */
    private val adapter = DelegateAdapter(lifecycle = lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_promotion, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        notificationsRecycler.adapter = adapter
        notificationsRecycler.layoutManager = LinearLayoutManager(context)
        adapter.clear()
        // Opening the screen resets the app badge count to zero.
        BadgeUtils.setBadge(context!!, 0)

        notifcationsSwipeRefresh.setOnRefreshListener { pullRefresh() }

        NoDataDisplayer(R.string.empty_promotion_messages)
                .bind(notificationsNoData)

        // The list is shown and the empty view hidden until the first response decides which one
        // stays.
        toggleNoDataWarning(false)
        pullRefresh()
    }

    private fun toggleNoDataWarning(show: Boolean) {
        // gone(true) hides a view, so show = true hides the list and reveals the no-data view.
        notificationsRecycler.gone(show)
        notificationsNoData.gone(!show)
    }

    private fun pullRefresh() {
        // withProgress drives the swipe indicator; errors are only printed and leave the current
        // rows in place.
        fetchNotifications()
                .withProgress(notifcationsSwipeRefresh, disposable)
                .subscribe({}, Throwable::printStackTrace)
                .addTo(disposable)
    }

    /**
     * Each emitted list redraws the rows. ignoreElements drops the lists, so the count request is
     * subscribed only after the promotion stream completes.
     */
    private fun fetchNotifications() = appService
            .getPromotionNotifications()
            .doOnNext {
                toggleNoDataWarning(it.isEmpty())
                adapter.clear()
                adapter.addAll(it.getDisplayers())
            }
            .ignoreElements()
            .andThen(homeViewModel.fetchNewNotiCount(appService))

    /**
     * Each notification gets its own displayer whose click calls back into onNotificationClick.
     */
    private fun List<Notification>.getDisplayers() = map { NotificationDisplayer(it, ::onNotificationClick) }

    private fun onNotificationClick(item: Notification) {
        // mediaUrl is checked before uri; a notification with neither does nothing when tapped.
        when {
            item.mediaUrl != null -> navigateToNotification(item, Notification.Source.PROMOTION.name)
            item.uri != null -> navigateToTab(MainActivity.State.HOME)
        }
    }

    /**
     * Resets the title and reloads the list after clearing it; the empty-state text is bound again
     * so it is read from resources in the new locale.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_promotion, true)
        adapter.clear()
        pullRefresh()

        NoDataDisplayer(R.string.empty_promotion_messages)
                .bind(notificationsNoData)
    }
}
