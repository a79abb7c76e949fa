/*
 * Lists notifications in a recycler with pull-to-refresh, and swaps in a no-data view when the
 * server returns an empty list. Each refresh runs fetchNotifications, which rebuilds the adapter
 * from the emitted list and then chains the shared HomeViewModel's new-notification count fetch.
 * pullRefresh subscribes to that chain with the swipe layout passed to withProgress and adds the
 * subscription to the fragment's disposable. Opening the screen sets the launcher badge to 0.
 * Tapping a row opens the notification when it has a media URL, or otherwise switches to the home
 * tab when it has a uri.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import io.reactivex.Completable
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class NotificationsFragment : BaseFragment() {

    override val trackerScreenName = TrackerUtils.ScreenName.NOTIFICATIONS
    override val layoutId: Int = R.layout.fragment_notifications


    /**
     * Scoped to the activity, so other fragments of the same activity get the same instance; it is
     * created lazily on first use in fetchNotifications.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(HomeViewModel::class.java)
    }

    private val adapter = DelegateAdapter(lifecycle = lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_notifications, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).layoutManager = LinearLayoutManager(context)
        adapter.clear()
        // The badge is set to 0 as soon as the view is created, before any fetch completes.
        BadgeUtils.setBadge(requireContext(), 0)

        val swipeToRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.notifcationsSwipeRefresh)
        swipeToRefresh.setOnRefreshListener { pullRefresh() }
        NoDataDisplayer(R.string.empty_notifications).bind(requireView().findViewById(R.id.notificationsNoData))
        // The recycler starts shown and the no-data view hidden until the first response decides
        // between them.
        toggleNoDataWarning(false)
        pullRefresh()
    }

    private fun toggleNoDataWarning(show: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).gone(show)
        requireView().findViewById<View>(R.id.notificationsNoData).gone(!show)
    }

    private fun pullRefresh() {
        fetchNotifications()
                .withProgress(requireView().findViewById(R.id.notifcationsSwipeRefresh), disposable)
                .subscribe(
                        {},
                        Throwable::printStackTrace)
                .addTo(disposable)
    }

    private fun fetchNotifications(): Completable {
        // Each emitted list replaces the adapter rows rather than appending. ignoreElements drops
        // the lists, so the count fetch starts only after the notifications stream completes, and
        // an error in that stream skips the count fetch.
        return appService.getNotifications().doOnNext { list ->
            toggleNoDataWarning(list.isEmpty())
            adapter.clear()
            adapter.addAll(getDisplayers(list))
        }.ignoreElements().andThen(homeViewModel.fetchNewNotiCount(appService))
    }

    private fun getDisplayers(list: List<Notification>): List<ItemDisplayer> {
        return list.map { data ->
            NotificationDisplayer(data, ::onNotificationClick)
        }
    }

    private fun onNotificationClick(item: Notification) {
        // The media URL takes priority: an item with both fields opens the notification, and an
        // item with neither does nothing.
        if (item.mediaUrl != null)
            navigateToNotification(item, Notification.Source.NOTIFICATION.name)
        else if (item.uri != null)
            navigateToTab(MainActivity.State.HOME)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_notifications, true)
        // The list stays empty until the re-fetch emits rows in the new locale.
        adapter.clear()

        pullRefresh()
        NoDataDisplayer(R.string.empty_notifications).bind(requireView().findViewById(R.id.notificationsNoData))

    }
}
