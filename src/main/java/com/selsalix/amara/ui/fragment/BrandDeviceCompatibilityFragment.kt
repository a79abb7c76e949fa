/*
 * Shows device brands in a grid for the device compatibility screen and opens a brand when one is
 * picked. onViewCreated wires the recycler to the adapter and asks the activity-scoped
 * MoreViewModel to fetch brands. The result comes back through brandCompatibilitySubject, which
 * onStart subscribes to and feeds into setItems. Brand clicks arrive as EventBus
 * DeviceBrandSelectionEvents and lead to navigateToBrand.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import com.selsalix.amara.DeviceBrandSelectionEvent
import com.selsalix.amara.R
import com.selsalix.amara.model.BrandCompatibility
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.DeviceBrandDisplayer
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.MoreViewModel
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.brand_list_of_device_compatibility_fragment.view.*
import org.greenrobot.eventbus.Subscribe
import java.util.Locale

class BrandDeviceCompatibilityFragment : BaseFragment() {
    override val trackerScreenName = TrackerUtils.ScreenName.DEVICE_COMPATIBILITY
    override val layoutId = R.layout.brand_list_of_device_compatibility_fragment

    val adapter = DelegateAdapter(lifecycle = lifecycle)

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * subject. lazy delays the activity!! lookup until first use in onViewCreated, when the
     * fragment is attached.
     */
    private val moreViewModel by lazy { ViewModelProviders.of(activity!!)[MoreViewModel::class.java] }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_deviceCompatibility)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().deviceBrandRecycler.adapter = adapter
        requireView().deviceBrandRecycler.setCustomGridLayout(adapter,5)
        requireView().deviceBrandRecycler.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // This only starts the request; results are delivered through the subject that onStart
        // subscribes to.
        moreViewModel.fetchCompatibleBrands(appService)
    }

    override fun onStart() {
        super.onStart()


        moreViewModel.brandCompatibilitySubject
                .attachProgressInterface(this)
                .subscribe(::setItems, Throwable::printStackTrace)
                .addTo(disposable)
    }

    /**
     * Clears first so each emission replaces the grid rather than appending to it; an empty list
     * leaves the grid empty.
     */
    fun setItems(brandList: List<BrandCompatibility>) {
        adapter.apply {
            clear()
            brandList.forEach {
                add(DeviceBrandDisplayer(it))
            }

        }
    }

    @Subscribe
    fun onEvent(event: DeviceBrandSelectionEvent) {
        navigateToBrand(event.brandId,event.brandName)
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
    }
}
