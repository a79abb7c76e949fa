/*
 * Shows one shop device: a picture carousel, the price, the important specifications and an
 * optional description link on top, and a tabbed list below. getInstance packs the id, the name
 * and the device into arguments. onCreate uses the name as the toolbar title, and onViewCreated
 * decodes the device and fills both lists. Each tab click pushes either the description list or
 * the remaining specifications into deviceInfoSubject, and the bottom adapter shows that stream.
 * Setup runs in onViewCreated because it looks views up through requireView().
 */
package com.selsalix.amara.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selsalix.amara.R
import com.selsalix.amara.model.DeviceItemInfo
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.DeviceDetailsPicturesCarouselDisplayer
import com.selsalix.amara.ui.adapter.DeviceDetailsSpecificationDisplayer
import com.selsalix.amara.ui.adapter.DeviceInfoDescriptionDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.TabsDisplayer
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.utilities.putJson
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton

import io.reactivex.subjects.BehaviorSubject

import java.util.Locale

@Suppress("DEPRECATION")
class ShopDeviceDetailsFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_device_info

    /**
     * Holds the carousel followed by the specifications flagged important.
     */
    private val topAdapter = DelegateAdapter()
    /**
     * Unlike topAdapter it gets the fragment lifecycle, and it is the adapter given the subject
     * stream in setupItemsToDisplay.
     */
    private val bottomAdapter = DelegateAdapter(lifecycle = lifecycle)

    /**
     * After setDeviceInfoDisplayers this holds exactly one description displayer.
     */
    private val deviceDescriptionDisplayer = mutableListOf<ItemDisplayer>()
    /**
     * Holds the specifications not flagged important, so together with topAdapter each
     * specification appears once.
     */
    private val deviceSpecificationListOfDisplayers = mutableListOf<ItemDisplayer>()

    var deviceId: Long? = null
    lateinit var deviceInfo: DeviceItemInfo
    var deviceName = ""

    /**
     * A BehaviorSubject replays its latest list to a new subscriber, so the bottom list can show
     * the current tab's content even when it subscribes after the emission.
     */
    private val deviceInfoSubject = BehaviorSubject.create<List<ItemDisplayer>>()

    /**
     * The callbacks follow the same order as the labels: the first tab shows the description and
     * the second shows the specifications.
     */
    private val tabsDisplayer = TabsDisplayer(
        R.string.deviceInfo_tab_aboutDevice,
        R.string.deviceInfo_tab_specifications,
        this::onDeviceInfoAboutTabClick,
        this::onDeviceInfoSpecificationsTabClicked)

    /**
     * Only the name is needed here, so the toolbar title can be set before any view exists; the
     * `!!` throws if no name was passed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            bundle.getLong(ARG_DEVICE_ID)
            deviceName = bundle.getString(ARG_DEVICE_NAME)!!
        }

        setToolbarItems(R.drawable.ic_up_arrow, deviceName, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.deviceSpecificationsRecycler).adapter = topAdapter

        requireView().findViewById<RecyclerView>(R.id.deviceSpecificationsRecycler).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.deviceInfoRecycler).adapter = bottomAdapter
        requireView().findViewById<RecyclerView>(R.id.deviceInfoRecycler).layoutManager =
            LinearLayoutManager(context)

        requireView().findViewById<RippleButton>(R.id.deviceInfoButton).setOnClickListener {
            navigateToDialogMap()
        }

        // setupItemsToDisplay reads the lateinit deviceInfo, so it must already be set, either by
        // this parse or by an earlier assignment.
        arguments?.let { bundle ->

            deviceId = bundle.getLong(ARG_DEVICE_ID)
            deviceName = bundle.getString(ARG_DEVICE_NAME)!!
            val gson = Gson()
            // The TypeToken gives Gson the target type, and the result is null when the device
            // argument is absent.
            val info: DeviceItemInfo? = bundle.getString(ARG_DEVICE)?.let { value ->
                gson.fromJson(value, object : TypeToken<DeviceItemInfo>() {}.type)
            }
            info?.let { deviceInfo = it }
            setupItemsToDisplay(deviceInfo)
            setupItemsToDisplay(deviceInfo)
            setDeviceInfoDisplayers(deviceInfo)
        }

        // Pushes the list for whichever tab is already selected, so the bottom list has content on
        // first display.
        if (tabsDisplayer.isFirstTabSelected()) {
            onDeviceInfoAboutTabClick()
        } else {
            onDeviceInfoSpecificationsTabClicked()
        }
    }

    /**
     * Because bottomAdapter is bound to deviceInfoSubject, emitting here replaces the bottom
     * content.
     */
    internal fun onDeviceInfoAboutTabClick() {
        deviceInfoSubject.onNext(deviceDescriptionDisplayer)
    }

    internal fun onDeviceInfoSpecificationsTabClicked() {
        deviceInfoSubject.onNext(deviceSpecificationListOfDisplayers)
    }

    /**
     * Clears both adapters before adding, so running it again rebuilds the items instead of
     * appending them.
     */
    private fun setupItemsToDisplay(device: DeviceItemInfo) {
        val wrap = requireView().findViewById<LinearLayout>(R.id.deviceInfoWraper)
        wrap.visibility = View.VISIBLE
        with(topAdapter) {
            clear()
            // Added first, so the carousel sits above the important specifications.
            add(DeviceDetailsPicturesCarouselDisplayer(device.devicePictures, fragmentManager!!))
            device.specifications.filter {
                it.isImportant
            }.forEach {
                add(DeviceDetailsSpecificationDisplayer(it.name, it.value))
            }

        }


        with(bottomAdapter) {
            clear()
            add(tabsDisplayer)
            addAll(deviceInfoSubject)
        }

        // moneyToString needs a Context, so `context!!` throws if the fragment is detached.
        val price = device.price.moneyToString(context!!)

        requireView().findViewById<FontAwareTextView>(R.id.deviceInfoPrice).text = price
        val url = requireView().findViewById<FontAwareTextView>(R.id.deviceDescriptionUrl)

        // The link and its divider share one condition and are always shown or hidden together.
        url.gone(device.descriptionUrl == null)
        requireView().findViewById<View>(R.id.deviceDescriptionUrlDivider).gone(device.descriptionUrl == null)

        requireView().findViewById<FontAwareTextView>(R.id.deviceDescriptionUrl)
                .setOnClickListener {
                    device.descriptionUrl?.let {
                        // Links without a scheme are opened as plain http
                        if (!it.startsWith("http://", true) && !it.startsWith("https://", true)) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + it)))
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                        }
                    }


                }
    }

    /**
     * Uses the opposite filter from setupItemsToDisplay, so each specification lands either on top
     * or in this tab list.
     */
    private fun setDeviceInfoDisplayers(deviceInfo: DeviceItemInfo) {
        deviceSpecificationListOfDisplayers.clear()
        deviceInfo.specifications.filterNot {
            it.isImportant
        }.forEach {
            deviceSpecificationListOfDisplayers.add(DeviceDetailsSpecificationDisplayer(it.name, it.value))
        }

        deviceDescriptionDisplayer.clear()
        deviceDescriptionDisplayer.add(DeviceInfoDescriptionDisplayer(deviceInfo.description))
        deviceDescriptionDisplayer.size
    }

    /**
     * Reloads the fixed labels from resources for the new locale. The link view gets a fixed label
     * string rather than the URL itself.
     */
    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)

        with(requireView()) {
            findViewById<FontAwareTextView>(R.id.deviceItemPriceLabel)
                .text = this@ShopDeviceDetailsFragment.resources.getString(R.string.deviceInfo_label_price)
            findViewById<FontAwareTextView>(R.id.deviceItemInformationLabel)
                .text = this@ShopDeviceDetailsFragment.resources.getString(R.string.deviceInfo_label)
            findViewById<FontAwareTextView>(R.id.deviceDescriptionUrl)
                .text = this@ShopDeviceDetailsFragment.resources.getString(R.string.deviceInfo_descriptionUrl)
            findViewById<RippleButton>(R.id.deviceInfoButton)
                .text = this@ShopDeviceDetailsFragment.resources.getString(R.string.device_info_button)
        }
    }

    /**
     * These keys are shared by getInstance, which writes the arguments, and by onCreate and
     * onViewCreated, which read them.
     */
    companion object {
        private const val ARG_DEVICE_NAME = "deviceName"
        private const val ARG_DEVICE_ID = "deviceId"
        private const val ARG_DEVICE = "device"

        /**
         * @return A new instance of fragment ShopDeviceDetailsFragment.
         */
        fun getInstance(
            deviceId: Long,
            deviceName: String,
            device: DeviceItemInfo
        ): ShopDeviceDetailsFragment {
            val fragment = ShopDeviceDetailsFragment()
            val args = Bundle().apply {
                putLong(ARG_DEVICE_ID, deviceId)
                putString(ARG_DEVICE_NAME, deviceName)
                // onViewCreated reads this key back as a string and parses it with Gson into
                // DeviceItemInfo.
                putJson(ARG_DEVICE, device)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
