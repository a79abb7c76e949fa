/*
 * Shows shops and network coverage in a ShopListAndMapView with three tabs: map, list with a
 * search field, and coverage. On start, the device location, all shops for an empty query and the
 * coverage data are combined, and the location is passed on only when it comes from a valid
 * provider. Text typed into the search field runs the same combination again after a 300 ms pause,
 * with the typed text as the shop query. The start stream is kept in the shared disposable, while
 * the search stream has its own handle that is released in onDestroyView.
 */
package com.selsalix.amara.ui.fragment

import android.location.Location
import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding2.widget.RxTextView
import com.selsalix.amara.R
import com.selsalix.amara.model.NetworkCoverage
import com.selsalix.amara.model.Shop
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.isValidProvider
import com.selsalix.amara.utilities.logError
import com.selsalix.amara.view.FontAwareEditText
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RoundTabLayout
import com.selsalix.amara.view.ShopListAndMapView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import java.util.Locale
import java.util.concurrent.TimeUnit

class AmaraMapFragment : BaseFragment() {

    override val trackerScreenName = TrackerUtils.ScreenName.MAP
    override val layoutId = R.layout.fragment_map

    /**
     * Kept apart from disposable because it is created in onViewCreated and must end with the view
     * in onDestroyView.
     */
    private var searchDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_map)
        
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds the view to this fragment before any shops or location can be delivered in
        // onStart.
        setupMap()
        view.findViewById<RoundTabLayout>(R.id.mapTabs).listener = object : RoundTabLayout.TabSelectListener {
            override fun onTabSelected(position: Int) {
                onMapTabSelected(position)
            }
        }
        // The field starts hidden to match tabs 0 and 2. Only tab 1 shows it.
        view.findViewById<FontAwareEditText>(R.id.edt_shopsearch).visibility = View.GONE
        searchShop()
    }

    private fun onMapTabSelected(position: Int) {
        // Position 0 is the map with controls, 1 is the list without controls but with the search
        // field, and 2 is coverage with controls. Any other position changes nothing.
        when (position) {
            0 -> {
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).showMap()
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).showControls()
                requireView().findViewById<FontAwareEditText>(R.id.edt_shopsearch).visibility = View.GONE
            }
            1 -> {
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).showList()
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).hideControls()
                requireView().findViewById<FontAwareEditText>(R.id.edt_shopsearch).visibility = View.VISIBLE
            }
            2 -> {
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).showCoverage()
                requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).showControls()
                requireView().findViewById<FontAwareEditText>(R.id.edt_shopsearch).visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // combineLatest emits nothing until all three sources have emitted once, then again
        // whenever any of them emits. takeUntil with a predicate passes on the first location from
        // a valid provider and then completes, so later location updates stop coming.
        Observable.combineLatest(
                // location updates stop once one comes from a valid provider
                getLocation().takeUntil { it.isValidProvider() },
                Shop.getAll(appService, ""),
                NetworkCoverage.getAll(appService),
                // the location is only passed on when it comes from a valid provider
                Function3<Location, List<Shop>, List<NetworkCoverage>, Triple<List<Shop>, List<NetworkCoverage>, Location?>> { location, shops, coverage ->
                    if (location.isValidProvider())
                        Triple(shops, coverage, location)
                    else Triple(shops, coverage, null)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The location reaches the view before the shops are set. setShops also
                    // receives the same location, or null when it came from an invalid provider.
                    if (it.third != null)
                        requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).onLocationReceived(it.third!!, false)
                    onShopsReceived(it)
                }, { logError(it) })
                .addTo(disposable)


    }

    private fun onShopsReceived(it: Triple<List<Shop>, List<NetworkCoverage>, Location?>) {
        // The shops are paired with the possibly null location. navigateToShopDetails is passed as
        // a function reference for the view to call.
        requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).setShops(it.first to it.third, it.second, 112.px.toInt(), ::navigateToShopDetails)
    }

    private fun setupMap() {
        requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).apply {
            bindToFragment(this@AmaraMapFragment)
            showControlsIfNeeded()
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Runs setupMap again after a locale change, then reloads the three tab labels from the
        // new resources.
        setupMap()
        requireView().findViewById<FontAwareTextView>(R.id.storeMapTab).text = resources.getText(R.string.map_storeMap)
        requireView().findViewById<FontAwareTextView>(R.id.storeListTab).text = resources.getText(R.string.map_storeList)
        requireView().findViewById<FontAwareTextView>(R.id.coverageTab).text = resources.getText(R.string.map_coverage)
    }

    private fun searchShop() {
        // textChanges emits the field's current text on subscribe, so a first search also runs 300
        // ms after the view is created. switchMap drops the previous inner stream when new text
        // arrives, so only results for the latest text reach the view. The query text itself is
        // read from the field when the inner stream is built.
        searchDisposable = RxTextView.textChanges(requireView().findViewById<FontAwareEditText>(R.id.edt_shopsearch)).debounce(300, TimeUnit.MILLISECONDS).switchMap {
            Observable.combineLatest(
                    // location updates stop once one comes from a valid provider
                    getLocation().takeUntil { it.isValidProvider() },
                    Shop.getAll(appService, requireView().findViewById<FontAwareEditText>(R.id.edt_shopsearch).text.toString()),

                    NetworkCoverage.getAll(appService),
                    // the location is only passed on when it comes from a valid provider
                    Function3<Location, List<Shop>, List<NetworkCoverage>, Triple<List<Shop>, List<NetworkCoverage>, Location?>> { location, shops, coverage ->
                        if (location.isValidProvider())
                            Triple(shops, coverage, location)
                        else Triple(shops, coverage, null)
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    // A failed query is logged and leaves the search running for the next text.
                    .doOnError { logError(it) }
                    .onErrorResumeNext(Observable.empty())
        }.subscribe({
                        // Inner errors are logged and swallowed above, so this handler only sees
                        // failures of the text stream itself.
                        if (it.third != null)
                            requireView().findViewById<ShopListAndMapView>(R.id.mapShopListAndMap).onLocationReceived(it.third!!, false)
                        onShopsReceived(it)
                    }, { logError(it) })
    }

    override fun onDestroyView() {
        // Ends the search stream together with the view. Clearing the field keeps a later dispose
        // from acting on the old handle.
        searchDisposable?.dispose()
        searchDisposable = null
        super.onDestroyView()
    }

}
