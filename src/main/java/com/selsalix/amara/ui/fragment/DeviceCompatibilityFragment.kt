/*
 * Shows the compatible devices of one brand in a list. The brand id and name travel in the
 * fragment arguments; onCreate reads them back and titles the toolbar, and onViewCreated wires the
 * RecyclerView and asks the activity-shared view model to fetch that brand's devices. The results
 * come back through the view model's deviceCompatibilitySubject, which onStart and
 * onLanguageChanged subscribe to, and every emission rebuilds the whole adapter through setItems.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.CompatibleDevice
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.DeviceCompatibilityDisplayer
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.MoreViewModel
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class DeviceCompatibilityFragment : BaseFragment() {

    companion object {
        private const val BRAND_ID = "brandId"
        private const val BRAND_NAME = "brandName"
        /**
         * Packs both values into the arguments Bundle so that onCreate can read them, including
         * after the system recreates the fragment.
         */
        fun getInstance(brandId: Long, brandName: String): DeviceCompatibilityFragment {
            val fragment = DeviceCompatibilityFragment()
            val bundle = Bundle()
            bundle.putLong(BRAND_ID, brandId)
            bundle.putString(BRAND_NAME, brandName)
            fragment.arguments = bundle
            return fragment
        }

    }

    override val layoutId = R.layout.device_compatibility_fragment
    
    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance;
     * the first access throws if the fragment is not attached.
     */
    private val moreViewModel by lazy {
        ViewModelProviders.of(activity!!).get(MoreViewModel::class.java)
    }
    
    val adapter = DelegateAdapter(lifecycle = lifecycle)
    
    /**
     * Placeholder values until onCreate overwrites both fields from the arguments.
     */
    var brandId: Long = 1
    var brandName: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        brandId = arguments!!.getLong(BRAND_ID)
        // The !! makes a missing name throw here, while a missing id would read as 0 instead.
        brandName = arguments!!.getString(BRAND_NAME)!!
        setToolbarItems(R.drawable.ic_up_arrow, brandName)
    }

    override fun onStart() {
        super.onStart()

        /*
        ** Observing subject of CompatibleDevices to get once
        ** this exact method is called with filled data from network call in onViewCreated
        ** and to observe onLanguageChanged method to set translated data to displayers
        * */
        val subscription = moreViewModel.deviceCompatibilitySubject
            .attachProgressInterface(this)
            .subscribe(
                { setItems(it) },
                { it.printStackTrace() }
            )

        // Kept in the fragment's shared disposable container so it is disposed together with the
        // other subscriptions held there.
        subscription.addTo(disposable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // RecyclerView adapter init
        requireView().findViewById<RecyclerView>(R.id.deviceRecycler).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.deviceRecycler).setCustomGridLayout(adapter, 5)
        requireView().findViewById<RecyclerView>(R.id.deviceRecycler).addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))

        // Runs after the adapter is attached, so the list is ready before onStart subscribes to
        // the results.
        moreViewModel.fetchCompatibleDevices(appService, brandId)
    }

    private fun setItems(brandList: List<CompatibleDevice>) {
        // Clearing first makes each emission replace the list rather than append to it; an empty
        // list leaves the adapter empty.
        adapter.clear()
        brandList.forEach {
            adapter.add(
                DeviceCompatibilityDisplayer(
                    it
                )
            )
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        val subscription = moreViewModel.deviceCompatibilitySubject
            .attachProgressInterface(this)
            .subscribe(
                { setItems(it) },
                { it.printStackTrace() }
            )

        subscription.addTo(disposable)
    }

}
