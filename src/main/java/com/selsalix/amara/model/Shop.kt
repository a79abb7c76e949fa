package com.selsalix.amara.model

import android.content.Context
import android.location.Location
import com.selsalix.amara.R
import com.selsalix.amara.api.AppService
import io.reactivex.Observable
import java.util.Locale

/**
 * Open so ShopDetails can be passed where a Shop is expected. Only plain fields, so Gson can
 * write it into a Bundle and read it back.
 */
open class Shop(
    val id: Long,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val type: ShopType
) {

    companion object {

        fun getAll(appService: AppService, q: String): Observable<List<Shop>> = appService.getShops(q)
    }

    /**
     * Metres from location to this shop.
     */
    fun distanceTo(location: Location): Float {
        val results = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, latitude, longitude, results)
        return results[0]
    }

    /**
     * Kilometres with one decimal, e.g. 1234 m gives "1.2 km" with a format of "%.1f km".
     */
    fun distanceToText(context: Context, location: Location): String = String.format(
        Locale("en"),
        context.getString(R.string.format_distance_km),
        distanceTo(location) / 1000
    )
}
