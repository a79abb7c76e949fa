/*
 * Request body naming a friend by simId, which save() posts through AppService.addFriend.
 */
package com.selsalix.amara.model

import com.selsalix.amara.api.AppService

class DataGiftingFriendRequest constructor(val simId: String, val name: String?) {

    fun save(appService: AppService) = appService.addFriend(this)
}
