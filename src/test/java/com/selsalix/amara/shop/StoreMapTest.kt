/*
 * Robolectric tests reach the store map from the More tab or from a device's details, open its
 * store list, search it, open a shop's details and follow the navigate buttons. One test covers
 * the device compatibility screens. openStoreList waits until the list shows the three shops in
 * order, tapShop opens one row and waits for its details, and workingHours reads back the day and
 * hours rows. installMaps decides whether navigation targets the maps app or falls back to its
 * store page.
 */
package com.selsalix.amara.shop

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.fragment.AmaraMapFragment
import com.selsalix.amara.ui.fragment.BrandDeviceCompatibilityFragment
import com.selsalix.amara.ui.fragment.DeviceCompatibilityFragment
import com.selsalix.amara.ui.fragment.ShopDetailsFragment
import com.selsalix.amara.ui.fragment.ShopDetailsMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class StoreMapTest : ShopTestBase() {
    /**
     * The store list must show exactly these names, in this order, before openStoreList returns.
     */
    private val shops = listOf("Experience Center Downtown", "Dealer Kamayut", "Dealer Sanchaung")

    /** The shop rows of the store list, in their order. */
    private fun MainActivity.storeList(): List<String> =
        (shown(R.id.shopRecyclerView).single() as ViewGroup).all().filter { it.id == R.id.shopName }.map { (it as TextView).text.toString() }

    private fun MainActivity.openStoreList() {
        fragment<AmaraMapFragment>()
        text(getString(R.string.map_storeList)).performClick()
        // The wait needs both the recycler and the full, ordered list, so a partly filled list
        // does not pass.
        idleUntil { shown(R.id.shopRecyclerView).isNotEmpty() && storeList() == shops }
    }

    private fun MainActivity.tapShop(name: String) {
        var v: View = text(name)
        // Climbs from the name text to the row, the view whose parent is the RecyclerView. For a
        // name outside any RecyclerView the climb reaches the decor view, whose parent is not a
        // View, and the cast throws.
        while (v.parent !is RecyclerView) v = v.parent as View
        v.performClick()
        // The list row shows the name too, so the wait is for the details' own title.
        val details = fragment<ShopDetailsFragment>().requireView().findViewById<TextView>(R.id.shopDetailsName)
        idleUntil { details.text.toString() == name }
    }

    /**
     * Days and hours come out interleaved in the order all() lists them: day, hours, day, hours.
     */
    private fun MainActivity.workingHours(): List<String> = shown(R.id.shopDetailsWorkHoursContainer).single().let { c ->
        (c as ViewGroup).all().filter { it.id == R.id.workingHoursRowDay || it.id == R.id.workingHoursRowHours }.map { (it as TextView).text.toString() }
    }

    /**
     * Registering the maps package in the shadow package manager lets the navigate button target
     * the app. Without it the Play Store page opens instead, as the second test checks.
     */
    private fun installMaps(main: MainActivity) =
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })

    @Test
    fun storeListFromTheMoreTabSearchesAndNavigatesToAShop() {
        val main = start()
        // Tab index 4 is the More tab, and up() moves from the label to its clickable map row.
        main.selectTab(4)
        main.text(main.getString(R.string.more_map)).up(R.id.more_map).performClick()
        main.openStoreList()

        main.shown(R.id.edt_shopsearch).single().let { (it as EditText).setText("baho") }
        // Only Dealer Sanchaung is left for "baho", which its address "22 Baho Road" contains with
        // a capital B.
        idleUntil { main.storeList() == listOf("Dealer Sanchaung") }
        main.tapShop("Dealer Sanchaung")
        listOf("22 Baho Road", "sanchaung@example.com").forEach { main.text(it) }
        assertEquals(listOf("Monday", "08:00-17:00", "Tuesday", "08:00-17:00", "Wednesday", "08:00-17:00", "Thursday", "08:00-17:00",
            "Friday", "08:00-17:00", "Saturday", "08:00-17:00", "Sunday", "08:00-12:00"), main.workingHours())
        // This shop has no phone, so its phone row is not shown.
        assertFalse(main.shown(R.id.shopDetailsPhoneContainer).any())

        installMaps(main)
        main.text(main.getString(R.string.map_shopDetails_navigate)).performClick()
        val navigation = shadowOf(main).nextStartedActivity
        // Navigation uses the shop's coordinates as a google.navigation query, pinned to the
        // installed maps package.
        assertEquals("google.navigation:q=16.801,96.131", navigation.dataString)
        assertEquals("com.google.android.apps.maps", navigation.`package`)
    }

    @Test
    fun shopsFromADeviceGroupClosedDaysAndSendToTheStoreWithoutMaps() {
        val main = start()
        main.selectTab(2)
        main.text(main.getString(R.string.shop_tab_devices)).performClick()
        main.text("Phone A1").up(R.id.deviceCard).performClick()
        // The where-to-buy button of a device's details opens the same map with its store list.
        main.text(main.getString(R.string.device_info_button)).performClick()
        main.openStoreList()

        main.tapShop("Dealer Kamayut")
        // Dealer Kamayut has no email row, and its closed days read "Closed" in place of hours.
        assertFalse(main.shown(R.id.shopDetailsEmailContainer).any())
        assertEquals(listOf("Monday", "10:00-20:00", "Tuesday", "10:00-20:00", "Wednesday", "Closed", "Thursday", "10:00-20:00",
            "Friday", "10:00-20:00", "Saturday", "10:00-16:00", "Sunday", "Closed"), main.workingHours())
        // Back returns from the details to the store list for the next tap.
        main.onBackPressed()
        main.tapShop("Experience Center Downtown")
        // Downtown shows Saturday and Sunday as one "Saturday-Sunday" row, so this list has 12
        // entries instead of 14.
        assertEquals(listOf("Monday", "09:00-18:00", "Tuesday", "09:00-18:00", "Wednesday", "09:00-18:00", "Thursday", "09:00-18:00",
            "Friday", "09:00-18:00", "Saturday-Sunday", "Closed"), main.workingHours())

        main.text(main.getString(R.string.map_shopDetails_viewOnMap)).performClick()
        main.fragment<ShopDetailsMapFragment>()
        main.shown(R.id.shopDetailsMapNavigate).single().performClick()
        // Maps is not installed in this test, so navigate opens the Play Store page for the maps
        // package.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun deviceCompatibilityListsBrandsThenTheirDevices() {
        val main = start()
        main.navigateToDeviceCompatibility()
        main.fragment<BrandDeviceCompatibilityFragment>()
        // Tapping a brand card opens that brand's device list.
        main.text("Brand One").up(R.id.brandCard).performClick()

        main.fragment<DeviceCompatibilityFragment>()
        main.text("One Mini")
        // Each device name is paired with the compatibility icon in the same row, read as the
        // drawable resource it was created from.
        val icons = main.shown(R.id.deviceName).associate { (it as TextView).text.toString() to
            shadowOf((it.parent as View).findViewById<ImageView>(R.id.deviceCompatibilityIcon).drawable).createdFromResId }
        // One X shows the compatible icon and One Mini the not-compatible one.
        assertEquals(mapOf("One X" to R.drawable.ic_device_compatible, "One Mini" to R.drawable.ic_device_not_compatible), icons)
    }
}
