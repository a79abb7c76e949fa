/*
 * Shows one shop on a map, with a button that hands navigation to an external maps app.
 * getInstance stores the shop in the arguments bundle, and onCreate reads it back before any view
 * work. onViewCreated ties the MapView to the fragment lifecycle and keeps the observer it
 * returns. onStart subscribes to location updates, and each update redraws the marker and camera
 * through displayShop. The subscription is added to disposable.
 */
package com.selsalix.amara.ui.fragment

import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.selsalix.amara.R
import com.selsalix.amara.model.Shop
import com.selsalix.amara.model.ShopType
import com.selsalix.amara.utilities.bindToLifecycle
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.getValue
import com.selsalix.amara.utilities.isValidProvider
import com.selsalix.amara.utilities.setValue
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class ShopDetailsMapFragment : BaseFragment() {

  private lateinit var shop: Shop
  /**
   * Holds the observer returned by bindToLifecycle, which is passed back in when the view is
   * created again.
   */
  private var previousMapObserver: LifecycleObserver? = null

  override val layoutId: Int = R.layout.fragment_shop_details_map

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both !! throw if the fragment was created without the bundle that getInstance builds.
    shop = arguments!!.getValue(KEY_SHOP, Shop::class.java)!!
    setToolbarItems(R.drawable.ic_up_arrow, shop.name)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    previousMapObserver = requireView()
      .findViewById<MapView>(R.id.shopDetailsMapMapView)
      .bindToLifecycle(lifecycle, previousMapObserver)

    requireView()
      .findViewById<AppCompatButton>(R.id.shopDetailsMapNavigate)
      .setOnClickListener { navigateToExternalMaps(shop) }
  }

  override fun onStart() {
    super.onStart()

    // Redraw the map on each location update until one comes from a valid provider
    getLocation()
      .takeUntil { it.isValidProvider() }
      .subscribe { displayShop(it) }
      .addTo(disposable)
  }

  private fun displayShop(location: Location) {
    requireView()
      .findViewById<MapView>(R.id.shopDetailsMapMapView)
      .getMapAsync { googleMap ->

        googleMap.clear()

        val shopLatLng = LatLng(shop.latitude, shop.longitude)

        // Used as an expression, so it must cover every ShopType; a new type needs a drawable
        // here.
        val markerImage = when (shop.type) {
          ShopType.EXP_CENTER -> R.drawable.ic_exp_center
          ShopType.AUTHORIZED -> R.drawable.ic_authorized_dealers
        }

        googleMap.addMarker(
          MarkerOptions()
            .position(shopLatLng)
            .icon(BitmapDescriptorFactory.fromResource(markerImage))
            .title(shop.name)
        )
        // Only a location from a valid provider frames both points; any other location falls back
        // to the shop alone.
        val cameraUpdate: CameraUpdate
        if (location.isValidProvider()) {
          googleMap.isMyLocationEnabled = true
          googleMap.uiSettings.isMyLocationButtonEnabled = false
          // Fits the user and the shop on screen, with 64.px of padding around the bounds.
          cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            LatLngBounds.builder()
              .include(LatLng(location.latitude, location.longitude))
              .include(LatLng(shop.latitude, shop.longitude))
              .build(),
            64.px.toInt()
          )
        } else {
          // With no usable fix, the camera centres on the shop at zoom 15.
          cameraUpdate =
            CameraUpdateFactory.newCameraPosition(
              CameraPosition.fromLatLngZoom(
                LatLng(
                  shop.latitude, shop.longitude
                ), 15f
              )
            )
        }
        // The camera jumps without animation, so each update before the valid one snaps the view
        // again.
        googleMap.moveCamera(cameraUpdate)
      }
  }

  override fun onLanguageChanged(newLocale: Locale) {
    super.onLanguageChanged(newLocale)
    // Reloads the label from resources so it follows the new locale.
    requireView()
      .findViewById<AppCompatButton>(R.id.shopDetailsMapNavigate)
      .text = resources.getString(R.string.map_shopDetails_navigate)
  }

  companion object {

    private const val KEY_SHOP = "shop"

    /**
     * Builds the bundle that onCreate later reads under KEY_SHOP.
     */
    fun getInstance(shop: Shop) =
      ShopDetailsMapFragment().apply {
        arguments = Bundle().apply {
          setValue(KEY_SHOP, shop)
        }
      }
  }
}
