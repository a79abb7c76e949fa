/*
 * Turns the shop's device, plan and promotion responses from AppService into lists of
 * ItemDisplayer rows and pushes them through subjects the UI observes. Each fetch method wraps a
 * service call, so nothing is requested until the returned Completable is subscribed. On each
 * emission it builds the rows and emits them, and for devices and plans it also keeps the raw
 * groups in fields. Assigning listGrid rebuilds both lists from those cached groups, so it shows
 * only what the fetches have already delivered.
 */
package com.selsalix.amara.viewmodel

import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.AccountBlockStatus
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.model.Device
import com.selsalix.amara.model.Group
import com.selsalix.amara.model.Plan
import com.selsalix.amara.model.PurchasePlan
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.ShopCardWrapperDisplayer
import com.selsalix.amara.ui.adapter.ShopCarouselDisplayer
import com.selsalix.amara.ui.adapter.ShopDeviceDisplayer
import com.selsalix.amara.ui.adapter.ShopGroupTitleDisplayer
import com.selsalix.amara.ui.adapter.ShopPlanDisplayer
import com.selsalix.amara.utilities.createSubject
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.properties.Delegates
import okhttp3.ResponseBody

class ShopViewModel: ViewModel() {
    /**
     * This class emits on these subjects from the fetch methods and from changeListGrid, one
     * subject per section of the shop screen.
     */
    val shopDevicesSubject = createSubject<List<ItemDisplayer>>()
    val shopPlansSubject = createSubject<List<ItemDisplayer>>()
    val plansCarouselSubject = createSubject<List<ItemDisplayer>>()
    val devicesCarouselSubject = createSubject<List<ItemDisplayer>>()
    val accountBlockStatusSubject = createSubject<AccountBlockStatus>()
    /**
     * Delegates.observable runs the callback after every set, even of an unchanged value, so each
     * assignment logs and rebuilds both lists; changeListGrid does not read the value itself.
     */
    var listGrid by Delegates.observable(0) { prop, old, new ->
        Log.i("LISTGRID", "Name changed from $old to $new")
        changeListGrid()
    }

    /**
     * Replaced by fetchDevices and fetchPlans so changeListGrid can rebuild rows without another
     * request; these stay empty until those fetches emit.
     */
    var devices: List<Group<Device>> = mutableListOf()
    var plans: List<Group<Plan>> = mutableListOf()

    // Rebuilds the device and plan lists from the cached groups
    private fun changeListGrid() {
        if (devices != null && plans != null) {
            // Each group adds two rows, a title and then one wrapper holding all its cards, so two
            // groups give four rows: title, wrapper, title, wrapper.
            var items: MutableList<ItemDisplayer> = mutableListOf()
            for (group in devices) {
                items.add(ShopGroupTitleDisplayer(group.groupName, group.groupImage))
                items.add(
                    ShopCardWrapperDisplayer(
                        group.groupItems.map {
                            ShopDeviceDisplayer(it, this)
                        },
                        this
                    )
                )
            }
            var plansItems: MutableList<ItemDisplayer> = mutableListOf()
            for (group in plans) {
                plansItems.add(ShopGroupTitleDisplayer(group.groupName, group.groupImage))
                plansItems.add(
                    ShopCardWrapperDisplayer(
                        group.groupItems.map {
                            ShopPlanDisplayer(it, this)
                        },
                        this
                    )
                )
            }

            // Both lists are re-emitted together; if only one kind has been fetched, the other
            // subject receives an empty list.
            shopDevicesSubject.onNext(items)
            shopPlansSubject.onNext(plansItems)
        }
    }

    fun fetchDevices(services: AppService): Completable {
        // doOnNext replaces the cache and emits new rows for each group list; ignoreElements drops
        // the value, so the Completable only reports completion or the service's error.
        return services.getDevices()
                .doOnNext {
                    val items: MutableList<ItemDisplayer> = mutableListOf()
                    devices = it
                    for (group in it) {
                        items.add(ShopGroupTitleDisplayer(group.groupName, group.groupImage))
                        items.add(ShopCardWrapperDisplayer(group.groupItems.map { device ->
                            ShopDeviceDisplayer(device, this) }, this))
                    }
                    shopDevicesSubject.onNext(items)
                }
                .ignoreElements()
    }

    fun fetchPlans(services: AppService): Completable {
        return services.getPlans()
                .doOnNext {
                    val items: MutableList<ItemDisplayer> = mutableListOf()
                    plans = it
                    for (group in it) {
                        items.add(ShopGroupTitleDisplayer(group.groupName, group.groupImage))
                        items.add(ShopCardWrapperDisplayer (group.groupItems.map { plan ->
                            ShopPlanDisplayer(plan, this) }, this))
                    }
                    shopPlansSubject.onNext(items)
                }
                .ignoreElements()
    }

    /**
     * Each response becomes a single carousel row, so the subject receives a one-element list; the
     * fragment manager is handed to that row.
     */
    fun fetchPlansPromotions(services: AppService, fragmentManager: FragmentManager): Completable {
        return services.getPlansPromotions()
                .doOnNext {
                    val items: MutableList<ItemDisplayer> = mutableListOf()
                    items.add(ShopCarouselDisplayer(it as MutableList<Carousel>, fragmentManager))
                    plansCarouselSubject.onNext(items)
                }
                .ignoreElements()
    }

    fun fetchDevicesPromotions(services: AppService, fragmentManager: FragmentManager): Completable {
        return services.getDevicesPromotions()
                .doOnNext {
                    val items: MutableList<ItemDisplayer> = mutableListOf()
                    items.add(ShopCarouselDisplayer(it as MutableList<Carousel>, fragmentManager))
                    devicesCarouselSubject.onNext(items)
                }
                .ignoreElements()
    }

    /**
     * Returns the service call unchanged; no subject is updated, and the caller handles the
     * response body.
     */
    fun purchasePlan(services: AppService, body: PurchasePlan): Observable<ResponseBody> {
        return services.purchasePlan(body)
    }

    /**
     * Forwards each emitted status to accountBlockStatusSubject, and only once the Completable is
     * subscribed.
     */
    fun checkAccountBlockStatus(services: AppService): Completable{
        return services.checkAccountBlockStatus()
                .doOnNext { accountBlockStatusSubject.onNext(it) }
                .ignoreElements()
    }

}
