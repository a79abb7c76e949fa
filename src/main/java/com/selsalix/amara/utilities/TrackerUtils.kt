/*
 * Sends a Google Analytics screen view for a fragment and defines the screen labels. The extension
 * reads trackerScreenName, gets the App tracker through the fragment's activity or its parent
 * fragment's activity, sets the screen name and sends an app-view hit. The plain function
 * delegates to it.
 */
package com.selsalix.amara.utilities

import com.google.android.gms.analytics.HitBuilders
import com.selsalix.amara.App
import com.selsalix.amara.ui.fragment.BaseFragment

object TrackerUtils {

    fun BaseFragment.trackBaseFragmentScreen() {
        // Nothing is sent when trackerScreenName is null. Inside this block, screenName is
        // resolved on that value.
        trackerScreenName?.apply {
            // When neither activity is available, the tracker is null and no hit is sent.
            val tracker = when {
                activity != null -> (activity!!.application as App).tracker
                this@trackBaseFragmentScreen.parentFragment?.activity != null -> {
                    (this@trackBaseFragmentScreen.parentFragment!!.activity!!.application as App).tracker
                }
                else -> null
            }
            tracker?.setScreenName(screenName)
            tracker?.send(HitBuilders.AppViewBuilder().build())
        }
    }

    /**
     * Both functions compile to the same JVM signature, because the extension receiver becomes the
     * first parameter. The JvmName keeps them apart.
     */
    @JvmName("trackScreenOf")
    fun trackBaseFragmentScreen(fragment: BaseFragment) = fragment.trackBaseFragmentScreen()

    enum class ScreenName(val screenName: String) {
        HOME("Home Screen"),
        TOPUP("Topup Screen"),
        SHOP("Shop Screen"),
        SUPPORT("Support Screen"),
        MORE("More Screen"),
        USAGE_HISTORY("Usage History Screen"),
        PURCHASE_HISTORY("Purchase History Screen"),
        DATA_GIFTING("data Gifting Screen"),
        MY_PROFILE("My Profile Screen"),
        PHONE_VERIFICATION("Phone Verification Screen"),
        MAP("Map Screen"),
        DEVICE_COMPATIBILITY("Device Compatibility Screen"),
        NOTIFICATIONS("Notifications Screen"),
        PROMOTION_MESSAGE("Promotion Message Screen"),
        ABOUT_COMPANY("About Company Screen"),
        REGISTRATION("Registration Screen")
    }
}
