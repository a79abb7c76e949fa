/*
 * Shows the support screen as a list built from the SupportInfo that SupportViewModel emits
 * through helpInfoSubject. onViewCreated attaches the adapter and starts
 * fetchHelpInfo(appService), and onStart subscribes so that each emission rebuilds the rows in
 * displayButtons. The rows call back into this fragment for navigation, for external messaging
 * apps and for the dialer, and they report their expanded state through supportExpended. A
 * language change goes through adapterRefresh, which resubscribes and rebuilds the rows so they
 * pick up the new locale.
 */
package com.selsalix.amara.ui.fragment

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.selsalix.amara.R
import com.selsalix.amara.model.SupportInfo
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.SupportLiveChatAndFaqDisplayer
import com.selsalix.amara.ui.adapter.SupportOtherOptionsDisplayer
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.view.setCustomGridLayout
import com.selsalix.amara.viewmodel.SupportViewModel

import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_help.*

import java.util.Locale

class SupportFragment : FirstLevelFragment() {
    /**
     * Expanded state of the other-options row, kept here because each rebuild creates a new
     * SupportOtherOptionsDisplayer that is seeded with this value.
     */
    private var supportOtherOptionsExpended: Boolean = false

    override val trackerScreenName: TrackerUtils.ScreenName
        get() = TrackerUtils.ScreenName.SUPPORT

    override val layoutId: Int
        get() = R.layout.fragment_help

    private val adapter = DelegateAdapter(lifecycle = lifecycle)
    /**
     * Scoped to the activity, so the same SupportViewModel instance and its subject outlive this
     * fragment's view; the lazy getter throws if first read while the fragment has no activity.
     */
    private val supportViewModel: SupportViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SupportViewModel::class.java)
    }

    override fun adapterRefresh() {
        // Recycled holders are dropped so rebuilt rows get fresh views for the new locale instead
        // of reusing old ones.
        supportRecyclerView.recycledViewPool.clear()
        supportViewModel.helpInfoSubject
            .attachProgressInterface(this)
            .subscribe(
                {
                    adapter.clear()
                    displayButtons(it)
                },
                {
                    it.printStackTrace()
                }
            )
            .addTo(disposable)
    }

    /**
     * Replaces the whole list on every emission, in this order: header rows, the FAQ/live
     * chat/about row, then the other-options row holding the contact data from the given
     * SupportInfo.
     */
    private fun displayButtons(it: SupportInfo) {
        adapter.clear()
        adapter.addAll(getHeaderDisplayers(R.string.tab_support, false, adapter))

        adapter.add(SupportLiveChatAndFaqDisplayer(
            onFaqClicked = this::onFaqClicked,
            onLiveChatClicked = this::onLiveChatClicked,
            onAboutClicked = this::onAboutClicked
        ))

        adapter.add(SupportOtherOptionsDisplayer(
            expanded = supportOtherOptionsExpended,
            info = it,
            onTicketsClicked = this::navigateToTickets,
            onFacebookClicked = this::onFacebookClicked,
            onViberClicked = this::onViberClicked,
            onWhatsappClicked = this::onWhatsappClicked,
            onCallUsClicked = this::onCallUsClicked,
            tellIfExpended = this::supportExpended
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        supportRecyclerView.adapter = adapter
        supportRecyclerView.layoutManager = LinearLayoutManager(context)
        supportRecyclerView.setCustomGridLayout(adapter, 5)
        // The result is ignored here; the data reaches the list through helpInfoSubject, which
        // onStart and adapterRefresh subscribe to.
        supportViewModel.fetchHelpInfo(appService)
            .subscribe(
                {},
                Throwable::printStackTrace
            )
            .addTo(disposable)
    }

    override fun onStart() {
        super.onStart()
        // Subscribes on every start, and each emission clears and redraws the list through
        // displayButtons.
        supportViewModel.helpInfoSubject
        .attachProgressInterface(this)
        .subscribe(
            {
                displayButtons(it)
            },
            {
                it.printStackTrace()
            }
        )
        .addTo(disposable)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onFaqClicked() {
        navigateToFaq()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onLiveChatClicked() {
        navigateToLiveChat()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onAboutClicked() {
        navigateToAboutCompany()
    }

    /**
     * Called back by the other-options row when it expands or collapses, so the next rebuild in
     * displayButtons restores that state.
     */
    fun supportExpended(isExpended: Boolean) {
        supportOtherOptionsExpended = isExpended
    }

    /**
     * If Messenger is installed, opens a chat with the given numeric id, otherwise opens its Play
     * Store page.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onFacebookClicked(messengerId: String) {
        val context = context!!
        val packageName = "com.facebook.orca"
        if (isAppInstalled(context, packageName)) {
            try {
                val uri =
                    ContentUris.withAppendedId(
                        Uri.parse("fb-messenger://user/"),
                        messengerId.toLong()
                    )
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                Toast.makeText(context, getText(R.string.error_messenger), Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }


    @Suppress("UNUSED_PARAMETER")
    fun onViberClicked(viberId: String) {
        val context = context!!
        val packageName = "com.viber.voip"
        if (isAppInstalled(
                context, packageName
            )
        ) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("viber://pa?chatURI=$viberId&text=Hello")
                    )
                )
            } catch (e: Exception) {
                Toast.makeText(context, getText(R.string.error_viber), Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onWhatsappClicked(whatsappId: String) {
        val context = context!!
        val packageName = "com.whatsapp"
        if (isAppInstalled(
                context, packageName
            )
        ) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/message/$whatsappId")
                    )
                )
            } catch (e: Exception) {
                Toast.makeText(context, getText(R.string.error_whatsapp), Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, for example "tel:5551234", and
     * the user must still place the call.
     */
    fun onCallUsClicked(phoneNumber: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    /**
     * Method to check whether an App was installed
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        // Becomes true only when getApplicationInfo returns normally; an unknown package throws
        // NameNotFoundException and leaves false.
        var appInstalled = false
        try {
            val pm = context.packageManager
            pm.getApplicationInfo(packageName, 0)
            appInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return appInstalled
    }


    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Rebuilds the list so the rows show strings for the new locale.
        adapterRefresh()
    }
}
