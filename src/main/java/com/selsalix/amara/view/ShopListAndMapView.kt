/*
 * A RelativeLayout that shows a set of shops either as a list sorted by distance or as map
 * markers, or shows network coverage overlays on the same map. setShops stores the latest shops
 * and coverage and fills the list adapter. It then redraws whichever map layer the current state
 * selects, while showMap, showList and showCoverage switch visibility and state and redraw. Marker
 * clicks are resolved through a marker-to-shop map that is rebuilt on each marker redraw.
 * bindToFragment must run before coverage is drawn, because coverage subscriptions are added to
 * the fragment disposable captured there.
 */
package com.selsalix.amara.view

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.amara.R
import com.selsalix.amara.model.NetworkCoverage
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopType
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ShopDisplayableItem
import com.selsalix.amara.ui.fragment.BaseFragment
import com.selsalix.amara.utilities.bindToLifecycle
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.isValidProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import kotlin.Unit
import kotlinx.android.synthetic.main.view_shop_list_and_map.view.*

class ShopListAndMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var latestShops: List<Shop> = listOf()
    private var latestCoverage: List<NetworkCoverage> = listOf()
    private val adapter: DelegateAdapter = DelegateAdapter()

    enum class State {
        MAP,
        LIST,
        COVERAGE
    }

    var currentState = State.MAP

    // Handed back to bindToLifecycle on the next bindToFragment call, together with the new
    // fragment's lifecycle.
    private var previousMapObserver: LifecycleObserver? = null

    // Filled only by addShopsToMap, so marker clicks resolve to shops only while shop markers are
    // drawn.
    private val markerShopMap = mutableMapOf<Marker, Shop>()

    private lateinit var fragmentDisposable: CompositeDisposable

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Adds the layout's children to this view; the synthetic view references used below
        // resolve only after this call.
        inflate(context, R.layout.view_shop_list_and_map, this)
        shopRecyclerView.adapter = adapter
        shopRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        shopRecyclerView.layoutManager = LinearLayoutManager(context)
        // At this point latestShops is empty, so bounds.build() throws IllegalStateException,
        // which addShopsToMap catches and records.
        showMap()
        hideControls()
        shopMapLegend.setOnClickListener {
            showLegend()
        }

    }

    private fun showLegend() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setView(R.layout.view_shop_map_legend)
        alertDialogBuilder.show()
    }

    fun bindToFragment(fragment: BaseFragment) {
        fragmentDisposable = fragment.disposable
        previousMapObserver = shopMapView.bindToLifecycle(fragment.lifecycle, previousMapObserver)
        shopMyLocation.setOnClickListener {
            val disposable = fragment.getLocation()
                    .takeUntil {
                        it.isValidProvider()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        onLocationReceived(it, true)
                    }, Throwable::printStackTrace)
            // Tied to the fragment's disposable so the location stream is disposed with the
            // fragment.
            disposable.addTo(fragment.disposable)
        }
    }

    fun onLocationReceived(location: Location, fromUser: Boolean) {
        shopMapView.getMapAsync { googleMap ->
            if (location.isValidProvider()) {
                // Centres on the fix at zoom 15; a user press animates there, while a programmatic
                // update jumps instantly.
                val update = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15f)
                if (fromUser) {
                    googleMap.animateCamera(update)
                } else {
                    googleMap.moveCamera(update)
                }
                // Shows the location dot but hides the built-in button, because shopMyLocation
                // triggers the same centring.
                googleMap.isMyLocationEnabled = true
                googleMap.uiSettings.isMyLocationButtonEnabled = false
                googleMap.setPadding(30, 0, 0, 100)
            }
        }
    }

    fun setShops(
            shopResults: Pair<List<Shop>, Location?>,
            coverageResults: List<NetworkCoverage> = listOf(),
            listPaddingTop: Int = 162.px.toInt(),
            onShopSelected: (shop: Shop) -> Unit
    ) {
        shopRecyclerView.setPadding(0, listPaddingTop, 0, 0)
        adapter.clear()
        // With a location, shops are ordered nearest first, so shops 3 km and 1 km away end up as
        // 1 km, 3 km; with a null location the input order is kept.
        var sortedShops = shopResults.first
        shopResults.second?.run {
            sortedShops = sortedShops.sortedBy {
                it.distanceTo(this)
            }
        }
        sortedShops.map {
            ShopDisplayableItem(it, shopResults.second, onShopSelected)
        }.let { items ->
            adapter.addAll(items)
            adapter.notifyDataSetChanged()
        }
        // Stored so that a later showMap or showCoverage redraws the same data without another
        // setShops call.
        latestShops = sortedShops
        latestCoverage = coverageResults
        // In LIST state nothing is drawn; the map is redrawn when showMap or showCoverage is
        // called.
        when (currentState) {
            State.MAP -> {
                addShopsToMap()
            }
            State.COVERAGE -> {
                addCoverageToMap()
            }
            else -> {

            }
        }
        // The listener is replaced on each call so it uses the latest onShopSelected. Returning
        // true consumes the click, so the default info window and camera move do not happen.
        shopMapView.getMapAsync { googleMap ->
            googleMap.setOnMarkerClickListener { marker ->
                val shop = markerShopMap.get(marker)
                if (shop != null) {
                    onShopSelected(shop)
                }
                true
            }
        }
    }

    private fun addShopsToMap() {
        shopMapView.getMapAsync { googleMap ->
            markerShopMap.clear()
            googleMap.clear()
            val bounds = LatLngBounds.Builder()
            latestShops.forEach { shop ->
                val position = LatLng(shop.latitude, shop.longitude)
                bounds.include(position)
                val markerIcon = when (shop.type) {
                    ShopType.EXP_CENTER -> {
                        R.drawable.ic_exp_center
                    }
                    ShopType.AUTHORIZED -> {
                        R.drawable.ic_authorized_dealers
                    }
                }
                val markerOptions = MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromResource(markerIcon))
                        .title(shop.name)
                        .snippet(shop.address)
                val marker = googleMap.addMarker(markerOptions)
                markerShopMap.set(marker!!, shop)
            }
            try {
                // Zero padding fits all markers edge to edge. IllegalStateException arises when
                // there are no shops or the map has not been laid out yet; it is recorded instead
                // of crashing.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0))
            } catch (e: IllegalStateException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun addCoverageToMap() {
        shopMapView.getMapAsync { googleMap ->
            googleMap.clear()
            val bounds = LatLngBounds.Builder()
            latestCoverage.forEach { coverage ->
                coverage.latLngs.forEach {
                    bounds.include(it)
                }
                // Each bitmap is loaded on the IO thread and added on the main thread, and the
                // subscription is disposed with the fragment.
                coverage.bitmap
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            // The bitmap may arrive after the user has left coverage mode; in that
                            // case the overlay is dropped.
                            if (currentState == State.COVERAGE) {
                                val groundOverlayOptions = GroundOverlayOptions()
                                        .positionFromBounds(coverage.latLngBounds)
                                        .image(BitmapDescriptorFactory.fromBitmap(it))
                                googleMap.addGroundOverlay(groundOverlayOptions)
                            }
                        }, Throwable::printStackTrace)
                        .addTo(fragmentDisposable)
            }
            try {
                // Fits every coverage polygon's points; an empty coverage list ends in the same
                // caught IllegalStateException.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0))
            } catch (e: IllegalStateException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun showControls() {
        shopMyLocation.show()
        shopMapLegend.visibility = View.VISIBLE
    }

    fun hideControls() {
        shopMyLocation.hide()
        shopMapLegend.visibility = View.GONE
    }

    fun showList() {
        shopMapView.visibility = View.GONE
        shopRecyclerView.visibility = View.VISIBLE
        currentState = State.LIST
    }

    fun showMap() {
        shopMapView.visibility = View.VISIBLE
        shopRecyclerView.visibility = View.GONE
        currentState = State.MAP
        // Markers are rebuilt from latestShops on every switch to the map.
        addShopsToMap()
    }

    fun showCoverage() {
        shopMapView.visibility = View.VISIBLE
        shopRecyclerView.visibility = View.GONE
        currentState = State.COVERAGE
        addCoverageToMap()
    }

    fun showControlsIfNeeded() {
        // Controls are only shown in map state; in list or coverage state they keep their current
        // visibility.
        if (currentState == State.MAP) {
            showControls()
        }
    }

}
