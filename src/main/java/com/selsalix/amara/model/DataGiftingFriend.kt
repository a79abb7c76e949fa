/*
 * Friend entry for data gifting whose methods forward to AppService to list friends, delete by
 * simId and transfer data. letters() builds short display initials.
 */
package com.selsalix.amara.model

import com.selsalix.amara.api.AppService
import io.reactivex.Observable

class DataGiftingFriend constructor(val id: Long, val simId: Long, val phoneNumber: String, val name: String?) {

    companion object {

        fun getAll(appService: AppService): Observable<List<DataGiftingFriend>> = appService.getFriends()
    }

    fun delete(appService: AppService) = appService.deleteFriend(simId)

    fun giftData(appService: AppService, body: TransferDataRequest) = appService.transferData(body)

    /**
     * Without a name, returns the first one or two characters of the phone number ("5" gives "5",
     * "5551" gives "55", empty gives empty). With a name, joins the first letter of each
     * space-separated word, so "Blue Sky" gives "BS".
     */
    fun letters(): CharSequence = if (name == null) {
        if (phoneNumber.length != 0) {
            when (phoneNumber.length) {
                1 -> phoneNumber.substring(0, 1)
                else -> phoneNumber.substring(0, 2)
            }
        } else {
            ""
        }
    } else {
        "${name.split(" ")
            .map {
                it.take(1)
            }
            .joinToString("") { it }}"
    }
}
