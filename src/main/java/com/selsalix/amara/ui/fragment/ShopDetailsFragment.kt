/*
 * Shows one shop's details. onCreate reads the Shop from the arguments, then onStart combines a
 * device-location stream with the ShopDetails stream for that shop and hands each combined pair to
 * onShopDetailsReceived. That method fills the header, distance, contact rows and map buttons, and
 * displayWorkingHours rebuilds the weekly hours list from getAllDays. onLanguageChanged relabels
 * the buttons and subscribes again so the localized texts are rebuilt. Subscriptions are added to
 * the inherited disposable, and every view access uses view!!, so results must arrive while the
 * view exists.
 */
package com.selsalix.amara.ui.fragment

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopDetails
import com.selsalix.amara.utilities.getValue
import com.selsalix.amara.utilities.isValidProvider
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.utilities.setValue
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_shop_details.view.*
import kotlinx.android.synthetic.main.view_working_hours_row.view.*
import java.util.Locale

class ShopDetailsFragment : BaseFragment() {
    override val layoutId = R.layout.fragment_shop_details
    /**
     * Set only in onCreate from the argument bundle; onStart and onLanguageChanged read it, so
     * neither may run before onCreate.
     */
    private lateinit var shop: Shop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no arguments; getInstance is the path that supplies them
        // under KEY_SHOP, and the !! on the read value fails if that entry is absent.
        arguments!!.apply {
            shop = this.getValue(KEY_SHOP, Shop::class.java)!!
            setToolbarItems(
                R.drawable.ic_up_arrow,
                shop.name
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // takeUntil with a predicate passes locations through up to and including the first one
        // with a valid provider, then completes. combineLatest emits only after both streams have
        // produced a value, then again on each new value from either. Earlier locations without a
        // valid provider are paired with null so the distance stays hidden.
        Observable.combineLatest(
            getLocation().takeUntil { it.isValidProvider() },
            ShopDetails[shop, appService],
            BiFunction<Location, ShopDetails, Pair<ShopDetails, Location?>> { location, shopDetails ->
                if (location.isValidProvider()) Pair(
                    shopDetails,
                    location
                ) else Pair(shopDetails, null)
            })
            .subscribe(
                {
                    onShopDetailsReceived(it.first, it.second)
                },
                Throwable::printStackTrace
            ).addTo(disposable)

    }

    /**
     * Runs once per combined emission, so each call overwrites every text and visibility instead
     * of assuming a fresh layout.
     */
    private fun onShopDetailsReceived(
        shopDetails: ShopDetails,
        location: Location?
    ) {
        view!!.shopDetailsImage.loadUrl(shopDetails.image)
        view!!.shopDetailsName.text = shopDetails.name
        view!!.shopDetailsAddress.text = shopDetails.address
        // A null location means no valid provider yet, so the distance row is hidden; a later
        // emission with a valid fix shows it.
        if (location != null) {
            view!!.shopDetailsDistance.text = shopDetails.distanceToText(context!!, location)
            view!!.shopDetailsDistance.visibility = View.VISIBLE
        } else {
            view!!.shopDetailsDistance.visibility = View.GONE
        }

        if (shopDetails.email == null) view!!.shopDetailsEmailContainer.visibility = View.GONE
        else view!!.shopDetailsEmailContainer.visibility = View.VISIBLE

        if (shopDetails.phoneNumber == null) view!!.shopDetailsPhoneContainer.visibility =
            View.GONE
        else view!!.shopDetailsPhoneContainer.visibility = View.VISIBLE

        // Set even when null, because the containers above are already hidden in that case.
        view!!.shopDetailsEmail.text = shopDetails.email
        view!!.shopDetailsPhone.text = shopDetails.phoneNumber

        displayWorkingHours(shopDetails)
        // Listeners are replaced on each call, so they always use the latest ShopDetails.
        view!!.shopDetailsViewOnMap.setOnClickListener {
            navigateToShowOnMap(shopDetails)
        }
        view!!.shopDetailsNavigate.setOnClickListener {
            navigateToExternalMaps(shopDetails)
        }
    }


    // Consecutive non-working days are collapsed into a single "first-last" row.
    private fun displayWorkingHours(
        shopDetails: ShopDetails
    ) {
        // Cleared first because this runs on every emission and after language changes; without it
        // the rows would pile up.
        view!!.shopDetailsWorkHoursContainer.removeAllViews()
        val daysMap = getAllDays(shopDetails)
        // Collects consecutive closed day names until an open day or the end of the week flushes
        // them as one row.
        val rangeStartsAt = mutableListOf<String>()
        val notWorking = getString(R.string.map_shopDetails_notWorking)
        for (it in daysMap) {
            when {
                // A day counts as closed when its text equals the localized not-working string,
                // including days whose hours were null and defaulted to it in getAllDays.
                it.value == notWorking -> {
                    rangeStartsAt.add(it.key)
                }
                it.value != notWorking -> {
                    if (rangeStartsAt.size > 0) {
                        val row = LayoutInflater.from(context).inflate(
                            R.layout.view_working_hours_row,
                            view!!.shopDetailsWorkHoursContainer,
                            false
                        )

                        // For example, Tuesday and Wednesday closed and Thursday open:
                        // rangeStartsAt holds [Tuesday, Wednesday], giving "Tuesday-Wednesday". A
                        // single closed day shows just its name.
                        val range =
                            if (rangeStartsAt.size > 1)
                                "${rangeStartsAt.first()}-${rangeStartsAt.last()}"
                            else
                                rangeStartsAt.first()

                        row.workingHoursRowDay.setText(range)
                        row.workingHoursRowHours.setText(notWorking)

                        view!!.shopDetailsWorkHoursContainer.addView(row)
                        rangeStartsAt.clear()
                    }
                    val row = LayoutInflater.from(context).inflate(
                        R.layout.view_working_hours_row,
                        view!!.shopDetailsWorkHoursContainer,
                        false
                    )
                    row.workingHoursRowDay.setText(it.key)
                    row.workingHoursRowHours.setText(it.value)

                    view!!.shopDetailsWorkHoursContainer.addView(row)
                }
            }
        }
        // Flushes a closed run that reaches the last day. For example, closed Saturday and Sunday
        // become one "Saturday-Sunday" row because no open day follows to trigger the flush.
        if (rangeStartsAt.size > 0) {
            val range =
                if (rangeStartsAt.size > 1)
                    "${rangeStartsAt.first()}-${rangeStartsAt.last()}"
                else
                    rangeStartsAt.first()
            val row = LayoutInflater.from(context).inflate(
                R.layout.view_working_hours_row,
                view!!.shopDetailsWorkHoursContainer,
                false
            )
            row.workingHoursRowDay.setText(range)
            row.workingHoursRowHours.setText(notWorking)

            view!!.shopDetailsWorkHoursContainer.addView(row)
            rangeStartsAt.clear()
        }
    }

    private fun getAllDays(shopDetails: ShopDetails): Map<String, String> {
        val notWorking = getString(R.string.map_shopDetails_notWorking)

        // mutableMapOf keeps insertion order, so displayWorkingHours walks Monday to Sunday. The
        // strings are fetched here, so they follow the current locale.
        return mutableMapOf(
            getString(R.string.map_shopDetails_monday) to (shopDetails.mondayWork ?: notWorking),
            getString(R.string.map_shopDetails_tuesday) to (shopDetails.tuesdayWork
                ?: notWorking),
            getString(R.string.map_shopDetails_wednesday) to (shopDetails.wednesdayWork
                ?: notWorking),
            getString(R.string.map_shopDetails_thursday) to (shopDetails.thursdayWork
                ?: notWorking),
            getString(R.string.map_shopDetails_friday) to (shopDetails.fridayWork ?: notWorking),
            getString(R.string.map_shopDetails_saturday) to (shopDetails.saturdayWork
                ?: notWorking),
            getString(R.string.map_shopDetails_sunday) to (shopDetails.sundayWork ?: notWorking)
        )
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        view!!.shopDetailsViewOnMap.text =
            resources.getString(R.string.map_shopDetails_viewOnMap)
        view!!.shopDetailsNavigate.text =
            resources.getString(R.string.map_shopDetails_navigate)

        // Same pipeline as onStart, run again so getAllDays and the not-working label are re-read
        // in the new locale; each call adds another subscription to disposable.
        Observable.combineLatest(
            getLocation().takeUntil { it.isValidProvider() },
            ShopDetails[shop, appService],
            BiFunction<Location, ShopDetails, Pair<ShopDetails, Location?>> { location, shopDetails ->
                if (location.isValidProvider()) Pair(
                    shopDetails,
                    location
                ) else Pair(shopDetails, null)
            })
            .subscribe(
                {
                    onShopDetailsReceived(it.first, it.second)
                },
                Throwable::printStackTrace
            ).addTo(disposable)
    }

    companion object {
        /**
         * Stores the shop under KEY_SHOP in the argument bundle so onCreate can read it back,
         * including after the system recreates the fragment.
         */
        fun getInstance(shop: Shop): ShopDetailsFragment {
            val fragment = ShopDetailsFragment()
            val args = Bundle()
            args.setValue(KEY_SHOP, shop)
            fragment.arguments = args
            return fragment
        }

        private val KEY_SHOP = "shop"
    }
}
