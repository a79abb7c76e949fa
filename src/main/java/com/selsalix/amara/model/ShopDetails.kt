package com.selsalix.amara.model

import com.selsalix.amara.api.AppService
import io.reactivex.Observable

/**
 * The Shop fields are passed to the superclass, not redeclared, so Gson sees each name once. A
 * null day means the shop does not work that day.
 */
class ShopDetails(
    id: Long,
    name: String,
    address: String,
    latitude: Double,
    longitude: Double,
    type: ShopType,
    val image: String?,
    val email: String?,
    val phoneNumber: String?,
    val mondayWork: String?,
    val tuesdayWork: String?,
    val wednesdayWork: String?,
    val thursdayWork: String?,
    val fridayWork: String?,
    val saturdayWork: String?,
    val sundayWork: String?
) : Shop(id, name, address, latitude, longitude, type) {

    companion object {

        operator fun get(shop: Shop, appService: AppService): Observable<ShopDetails> = appService.getShopDetails(shop.id)
    }
}
