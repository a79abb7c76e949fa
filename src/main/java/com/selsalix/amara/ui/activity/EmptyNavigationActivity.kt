/*
 * Gives an abstract activity an empty body for every NavigationCallback method, so an activity
 * that extends it overrides only the destinations it handles. A call to any other destination does
 * nothing and does not fail. The one exception is navigateTo, which passes its call on to the
 * default body in NavigationCallback rather than doing nothing. Subclasses such as the splash
 * screen and the logged-out live chat screen get the callback type this way without writing their
 * own stubs.
 */
package com.selsalix.amara.ui.activity

import android.content.Intent
import android.os.Bundle
import com.ccpp.my2c2psdk.cores.My2c2pSDK
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.model.Notification
import com.selsalix.amara.model.PlanItemInfo
import com.selsalix.amara.model.Shop
import com.selsalix.amara.ui.fragment.TopupFragment
import com.selsalix.amara.utilities.LoginTutorial
import com.selsalix.amara.utilities.NavigationCallback

/**
 * Extends BaseActivity, so subclasses still get its lifecycle handling; this class adds only the
 * NavigationCallback stubs.
 */
abstract class EmptyNavigationActivity : BaseActivity(), NavigationCallback {
    /**
     * Tab switches are ignored here because the activity has no tabs unless a subclass overrides
     * this.
     */
    override fun navigateToTab(state: MainActivity.State) {}

    override fun navigateToExternalMaps(shop: Shop) {}

    override fun navigateToShopDetails(shop: Shop) {}

    override fun navigateToBrand(brandId: Long, brandName: String) {}

    override fun navigateToPlan(planId: Long, planName: String, plan: PlanItemInfo) {}

    override fun navigateToDevice(deviceId: Long, deviceName: String, device: DeviceItemInfo) {}

    override fun navigateToShowOnMap(shop: Shop) {}

    override fun navigateToGetOtcSuccess(bundle: Bundle) {}

    override fun navigateBack(tag: String?) {}

    override fun navigateToDialogMap() {}

    override fun navigateToAboutCompany() {}

    override fun navigateToFaq() {}

    override fun navigateToPromotion() {}

    override fun navigateToTickets() {}

    override fun navigateToTopup() {}

    override fun navigateToLogin(titleRes: Int, tutorial: LoginTutorial?) {}

    override fun navigateToDemo(tutorial: LoginTutorial) {}

    override fun navigateToRegistration() {}

    override fun navigateToLiveChat() {}

    override fun navigateToMap() {}

    override fun navigateToHelp() {}

    /**
     * The success lambda is never invoked by this stub, so a caller waiting on it gets no callback
     * unless a subclass overrides the method.
     */
    override fun navigateToBioLogin(success: () -> Unit, titleRes: Int, type: LoginTutorial?) {}

    override fun navigateToProfile() {}

    override fun navigateToChangePassword() {}

    /**
     * Payment entry points such as this one and the 2C2P one below start nothing unless a subclass
     * overrides them.
     */
    override fun topupCreditCard(amount: String, storedCardUniqueID: String?) {}

    override fun navigateTo2C2P(amount: String, paymentOption: My2c2pSDK.PaymentOption) {}

    override fun navigateToMobileWallet() {}

    override fun navigateToPurchaseHistory() {}

    override fun navigateToUsageHistory() {}

    override fun navigateToNotifications() {}

    override fun navigateToTopupOnGo(amount: String) {}

    override fun navigateToTopupOk(amount: String) {}

    override fun navigateToResetPassword() {}

    override fun navigateToPhoneVerification() {}

    override fun navigateToGiftDataToFriend(friend: DataGiftingFriend) {}

    override fun navigateToNotification(item: Notification, source: String?) {}

    override fun navigateToTopupAmount(type: TopupFragment.TopupType) {}

    override fun navigateToTopupVoucher() {}

    override fun navigateToAddFriend() {}

    override fun navigateToDataGifting() {}

    override fun navigateToContactList() {}

    override fun navigateToLoyalty() {}

    override fun navigateToDeviceCompatibility() {}

    /**
     * Qualified super names the interface, so the default body declared in NavigationCallback runs
     * rather than an empty stub.
     */
    override fun navigateTo(uri: String, intent: Intent?) {
        super<NavigationCallback>.navigateTo(uri, intent)
    }

    override fun navigateToProduct(productId: Int) {}
}
