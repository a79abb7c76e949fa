/*
 * Describes one network coverage overlay: a rectangle bounded by north, south, east and west
 * coordinates, plus the URL of its image. The two corner points feed a LatLngBounds builder, so
 * map code can place the overlay from latLngBounds. The bitmap property downloads and decodes the
 * image with OkHttp. It stores the first decoded bitmap in a transient field, so later reads emit
 * that bitmap at once.
 */
package com.selsalix.amara.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.selsalix.amara.api.AppService
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NetworkCoverage(val north: Double, val south: Double, val east: Double, val west: Double, val imageUrl: String) {

    companion object {

        fun getAll(appService: AppService) = appService.getNetworkCoverage()

    }

    /**
     * North-west and south-east corners, which together span the whole rectangle.
     */
    val latLngs: List<LatLng>
        get() = listOf(LatLng(north, west), LatLng(south, east))

    val latLngBounds: LatLngBounds
        get() {
            val builder = LatLngBounds.builder()
            latLngs.forEach { builder.include(it) }
            return builder.build()
        }

    // Cached after the first successful download
    @Transient private var _bitmap: Bitmap? = null

    val bitmap: Observable<Bitmap>
    get() {

        if (_bitmap == null) {
            // Observable.create runs this body on every subscription, and execute() blocks, so
            // subscribers must subscribe off the main thread. Until a download succeeds, each
            // subscription builds a new client and sends a new request.
            return Observable.create { emmitter ->
                val client = OkHttpClient()
                val request = Request.Builder().url(imageUrl).build()
                try {
                    val response = client.newCall(request).execute()
                    // A non-2xx response becomes an error carrying the HTTP code. A body that
                    // cannot be decoded also becomes an error and leaves the cache empty.
                    if (response.isSuccessful) {
                        val bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream())
                        if (bitmap != null) {
                            this@NetworkCoverage._bitmap = bitmap
                            emmitter.onNext(bitmap)
                            emmitter.onComplete()
                        } else {
                            bitmapNullError(emmitter, response)
                        }
                    } else {
                        emmitter.onError(Exception("http error: ${response.code()}"))
                    }
                    response.body()?.close()
                } catch (e: Exception) {
                    emmitter.onError(e)
                }
            }
        } else {
            return Observable.just(this._bitmap)
        }
    }

    private fun bitmapNullError(emmitter: ObservableEmitter<Bitmap>, response: Response) {
        emmitter.onError(Exception("Bitmap returned null, responseBody = ${response.body()}, byteStream null =${response.body()!!.byteStream() == null}"))
    }

}
