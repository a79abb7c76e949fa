/*
 * Shows the shop screen: a header, a list/grid switch, a two-tab bar, and then the plan or device
 * carousels and lists held in a ShopViewModel scoped to the activity. When the view is created and
 * on each pull-to-refresh, four fetches run together through Completable.mergeArray. Whether they
 * succeed or fail, the adapter is then rebuilt from the view model's data. Switching tabs keeps
 * every row up to and including the tab bar and replaces only the rows after it. Event bus
 * handlers for plan, device and carousel clicks load the full item and navigate to its detail
 * screen, and every subscription is added to the shared disposable.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.PlanBuyEvent
import com.selsalix.amara.R
import com.selsalix.amara.ShopCarouselItemClicked
import com.selsalix.amara.ShopDeviceClickedEvent
import com.selsalix.amara.ShopPlanClickedEvent
import com.selsalix.amara.model.PromotionType
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.TabsDisplayer
import com.selsalix.amara.ui.adapter.TabsListGridDisplayer
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.withProgress
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.ShopViewModel
import io.reactivex.Completable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_shop.*
import kotlinx.android.synthetic.main.fragment_shop.view.*
import org.greenrobot.eventbus.Subscribe
import java.util.Locale

class ShopFragment : FirstLevelFragment() {
    // ----------------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------------
    override val trackerScreenName: TrackerUtils.ScreenName = TrackerUtils.ScreenName.SHOP
    override val layoutId: Int = R.layout.fragment_shop
    val adapter = DelegateAdapter(lifecycle = lifecycle)

    private val shopViewModel: ShopViewModel by lazy {
        // Scoped to the activity, so other fragments of the same activity get this same instance.
        // It is lazy, so the first access must happen while the fragment is attached, or
        // activity!! throws.
        ViewModelProviders.of(activity!!).get(ShopViewModel::class.java)
    }

    /**
     * Both tab callbacks only swap the content rows below the tab bar; the tab bar itself reports
     * which tab is selected.
     */
    private val tabDisplayer = TabsDisplayer(
        firstString = R.string.shop_tab_plans,
        secondString = R.string.shop_tab_devices,
        onFirstTabClicked = this::onShopPlansTabSelected,
        onSecondTabClicked = this::onShopDevicesTabSelected
    )

    /**
     * Lazy because it needs shopViewModel, which in turn needs the activity.
     */
    private val tabsListGridDisplayer: TabsListGridDisplayer by lazy {
        TabsListGridDisplayer(this::onListClick, this::onGridClick, shopViewModel)
    }

    @Subscribe
    fun onEvent(event: PlanBuyEvent) {
        tabDisplayer.selectTab()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shopRecycler.adapter = adapter
        shopRecycler.setCustomGridLayout(adapter, 5)

        fetchPlansAndDevices()
    }

    private fun fetchPlansAndDevices() {
        // mergeArray subscribes to all four sources at once. It completes only when all of them
        // have completed and errors as soon as any one of them fails.
        Completable.mergeArray(
            shopViewModel.fetchPlansPromotions(appService, fragmentManager!!),
            shopViewModel.fetchPlans(appService),
            shopViewModel.fetchDevicesPromotions(appService, fragmentManager!!),
            shopViewModel.fetchDevices(appService)
        ).withProgress(requireView().shopSwipeRefresh, disposable)
            .subscribe({
                setupItemsToDisplay()
            }, {
                // The screen is still rebuilt on failure, so it shows whatever data the view model
                // already holds.
                it.printStackTrace()
                setupItemsToDisplay()
            })
            .addTo(disposable)
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart so the listener is attached again each time the fragment starts.
        requireView().shopSwipeRefresh.setOnRefreshListener {
            pullRefresh()
        }
    }

    private fun pullRefresh() {
        fetchPlansAndDevices()
    }

    internal fun onShopPlansTabSelected() {
        refreshItemsAndDisplay()
    }

    internal fun onShopDevicesTabSelected() {
        refreshItemsAndDisplay()
    }

    internal fun onListClick() {
        // The choice is stored in the shared view model, which the TabsListGridDisplayer also
        // receives: 0 here and 1 in onGridClick.
        shopViewModel.listGrid = 0
    }

    internal fun onGridClick() {
        shopViewModel.listGrid = 1
    }

    @Subscribe
    fun onEvent(event: ShopPlanClickedEvent) {
        // Navigation uses the id and title of the loaded plan, not values from the event.
        appService.getPlan(event.planId).withProgress(
            refresh = requireView().shopSwipeRefresh,
            disposable = disposable
        ).subscribe({
            navigateToPlan(it.id, it.title, it)
        }, {
            it.printStackTrace()
        }).addTo(disposable)
    }

    @Subscribe
    fun onEvent(event: ShopDeviceClickedEvent) {
        appService.getDevice(event.deviceId).withProgress(
            refresh = requireView().shopSwipeRefresh,
            disposable = disposable
        ).subscribe({
            // Unlike the plan handler, this passes the event's own id and name along with the
            // loaded device.
            navigateToDevice(event.deviceId, event.deviceName, it)
        }, {
            it.printStackTrace()
        }).addTo(disposable)
    }

    @Subscribe
    fun onEvent(event: ShopCarouselItemClicked) {
        // The carousel type decides whether packageId is looked up as a plan or as a device; any
        // other type is ignored.
        when (event.carousel.type) {
            PromotionType.Plan -> {
                appService.getPlan(event.packageId).withProgress(
                    refresh = requireView().shopSwipeRefresh,
                    disposable = disposable
                ).subscribe({
                    navigateToPlan(event.packageId, event.planName, it)
                }, {
                    it.printStackTrace()
                }).addTo(disposable)
            }
            PromotionType.Device -> {
                appService.getDevice(event.packageId).withProgress(
                    refresh = requireView().shopSwipeRefresh,
                    disposable = disposable
                ).subscribe({
                    navigateToDevice(it.id, it.title, it)
                }, {
                    it.printStackTrace()
                }).addTo(disposable)
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Refetches only plans and stops the spinner on success; it does not rebuild the adapter, so
     * new data shows only after the next rebuild.
     */
    private fun getPlans() {
        shopViewModel.fetchPlans(appService)
            .withProgress(
                refresh = requireView().shopSwipeRefresh,
                disposable = disposable
            )
            .subscribe({
                requireView().shopSwipeRefresh.isRefreshing = false
            }, {
                // On error only the trace is printed; isRefreshing is not reset here.
                it.printStackTrace()
            })
            .addTo(disposable)
    }

    private fun getDevices() {
        shopViewModel.fetchDevices(appService)
            .withProgress(
                refresh = requireView().shopSwipeRefresh,
                disposable = disposable
            )
            .subscribe({
                requireView().shopSwipeRefresh.isRefreshing = false
            }, {
                it.printStackTrace()
            })
            .addTo(disposable)
    }

    private fun getPlansPromotions() {
        shopViewModel.fetchPlansPromotions(appService, fragmentManager!!)
            .withProgress(
                refresh = requireView().shopSwipeRefresh,
                disposable = disposable
            )
            .subscribe({
                requireView().shopSwipeRefresh.isRefreshing = false
            }, {
                it.printStackTrace()
            })
            .addTo(disposable)
    }

    private fun getDevicesPromotions() {
        shopViewModel.fetchDevicesPromotions(appService, fragmentManager!!)
            .withProgress(
                refresh = requireView().shopSwipeRefresh,
                disposable = disposable
            )
            .subscribe({
                requireView().shopSwipeRefresh.isRefreshing = false
            }, {
                it.printStackTrace()
            })
            .addTo(disposable)
    }

    private fun setupItemsToDisplay() {
        // The order here matters: header, list/grid switch, then tab bar. refreshItemsAndDisplay
        // finds the tab bar by position and treats every row after it as content.
        adapter.clear()
        adapter.addAll(
            getHeaderDisplayers(
                headerTestRes = R.string.tab_shop,
                withFlag = false,
                adapter = adapter
            )
        )
        adapter.add(tabsListGridDisplayer)
        adapter.add(tabDisplayer)

        if (tabDisplayer.isFirstTabSelected()) {
            adapter.addAll(shopViewModel.plansCarouselSubject)
            adapter.addAll(shopViewModel.shopPlansSubject)
        } else {
            adapter.addAll(shopViewModel.devicesCarouselSubject)
            adapter.addAll(shopViewModel.shopDevicesSubject)
        }
    }

    private fun refreshItemsAndDisplay() {
        // The second argument equals the number of rows after the tab bar. For example, with 10
        // rows and the tab bar at index 3, the call is removeRange(4, 6), which covers indices 4
        // to 9.
        adapter.removeRange(
            adapter.lastIndexOf(tabDisplayer) + 1,
            adapter.size - adapter.lastIndexOf(tabDisplayer) - 1
        )

        // Same content choice as in setupItemsToDisplay; the data is read from the view model, so
        // no fetch happens on a tab switch.
        if (tabDisplayer.isFirstTabSelected()) {
            adapter.addAll(shopViewModel.plansCarouselSubject)
            adapter.addAll(shopViewModel.shopPlansSubject)
        } else {
            adapter.addAll(shopViewModel.devicesCarouselSubject)
            adapter.addAll(shopViewModel.shopDevicesSubject)
        }
    }

    override fun adapterRefresh() {
        // Drops pooled row views so rows are created anew when the refetched data is displayed.
        requireView().shopRecycler.recycledViewPool.clear()

        pullRefresh()
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // A language change triggers a full refetch and rebuild through adapterRefresh.
        adapterRefresh()
    }
}
