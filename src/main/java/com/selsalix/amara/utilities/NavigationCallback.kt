/*
 * Declares the navigation actions that an implementing host exposes. Callers invoke them to change
 * screens and pass along the ids, names, amounts, bundles or model objects each destination needs.
 * Most of them take no arguments or only plain values. Two can be called without implementing or
 * supplying everything: navigateBack has a default tag, and navigateTo has an empty default body.
 */
package com.selsalix.amara.utilities

import android.content.Intent
import android.os.Bundle
import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.Shop
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.TopupFragment

interface NavigationCallback {
    /**
     * tag defaults to null, so callers may omit it.
     */
    fun navigateBack(tag: String? = null)
    /**
     * This is the only member with a body. Implementers may leave it out, and calling it then does
     * nothing.
     */
    fun navigateTo(uri: String, intent: Intent?) {}
    fun navigateToAddFriend()
    fun navigateToTopup()
    fun navigateToRegistration()
    fun navigateToPhoneVerification()
    fun navigateToLogin(titleRes: Int, tutorial: LoginTutorial?)
    fun navigateToTickets()
    fun navigateToProduct(productId: Int)
    fun navigateToChangePassword()
    fun navigateToResetPassword()
    fun navigateToProfile()
    fun navigateToUsageHistory()
    fun navigateToShopDetails(shop: Shop)
    fun navigateToMap()
    fun navigateToShowOnMap(shop: Shop)
    fun navigateToExternalMaps(shop: Shop)
    fun navigateToContactList()
    fun navigateToGiftDataToFriend(friend: DataGiftingFriend)
    fun navigateToTopupVoucher()
    fun navigateToTopupOnGo(amount: String)
    fun navigateToTopupOk(amount: String)
    fun navigateToTopupAmount(type: TopupFragment.TopupType)
    fun navigateToTab(state: MainActivity.State)
    fun navigateToFaq()
    fun navigateToHelp()
    fun navigateToLiveChat()
    fun navigateToNotifications()
    fun navigateToPlan(planId: Long, planName: String, plan: PlanItemInfo)
    fun navigateToDevice(deviceId: Long, deviceName: String, device: DeviceItemInfo)
    fun navigateToBrand(brandId: Long, brandName : String)
    fun navigateToPurchaseHistory()
    fun navigateToLoyalty()
    fun navigateToDemo(tutorial: LoginTutorial)
    fun navigateToNotification(item: Notification, source: String?)
    fun navigateToDataGifting()
    fun navigateToMobileWallet()
    fun navigateToPromotion()
    fun navigateToAboutCompany()
    fun navigateToDeviceCompatibility()
    fun navigateToDialogMap()
    fun navigateToGetOtcSuccess(bundle: Bundle)
    fun navigateTo2C2P(amount: String, paymentOption: My2c2pSDK.PaymentOption)
    fun topupCreditCard(amount: String, storedCardUniqueID: String?)
    /**
     * success is a callback handed to the implementer along with the title resource and optional
     * tutorial.
     */
    fun navigateToBioLogin(success: () -> Unit, titleRes: Int, type: LoginTutorial?)
}
