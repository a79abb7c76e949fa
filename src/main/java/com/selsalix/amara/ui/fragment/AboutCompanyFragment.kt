/*
 * Shows the company information text in a WebView, taking it from a MoreViewModel shared with the
 * host activity. The fetch starts once the view exists. The fragment subscribes to the view
 * model's companyInfoSubject on start, and again after a language change, after first removing its
 * earlier subscription. Text that does not begin with "<html" is wrapped in html and body tags
 * before it is loaded.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProviders
import com.selsalix.amara.R
import com.selsalix.amara.model.CompanyInfo
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.viewmodel.MoreViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class AboutCompanyFragment : BaseFragment() {
    override val trackerScreenName = TrackerUtils.ScreenName.ABOUT_COMPANY
    override val layoutId = R.layout.fragment_about_company
    /**
     * Scoped to the activity, so other fragments of the same activity get this same instance and
     * its subject. It needs an attached activity when it is first used in onViewCreated.
     */
    private val moreViewModel by lazy { ViewModelProviders.of(activity!!).get(MoreViewModel::class.java) }
    private var companyInfoDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_about)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        moreViewModel.fetchCompanyInfo(appService)
    }

    override fun onStart() {
        super.onStart()
        getCompanyInfo()

    }

    fun getCompanyInfo() {
        // Removing the previous subscription before subscribing again keeps onStart and language
        // changes from stacking duplicate subscribers on the subject.
        companyInfoDisposable?.let { disposable.remove(it) }
        companyInfoDisposable = moreViewModel.companyInfoSubject
            .attachProgressInterface(this)
            .subscribe({ showCompanyInfo(it) }, Throwable::printStackTrace)
            .addTo(disposable)
    }

    fun showCompanyInfo(companyInfo: CompanyInfo) {
            val infoString = companyInfo.text
                // The check is case sensitive. For example, "<p>Hi</p>" becomes
                // "<html><body><p>Hi</p></body></html>", and a text starting with "<HTML" would
                // also be wrapped.
                if (!infoString.startsWith("<html")) {
                    val htmlString = "<html><body>$infoString</body></html>"
                    // Needs the view to exist, because view!! throws if a value arrives after the
                    // view is destroyed.
                    view!!.findViewById<WebView>(R.id.aboutCompanyWebview)
                        .loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
                } else {
                    view!!.findViewById<WebView>(R.id.aboutCompanyWebview)
                        .loadDataWithBaseURL(null, infoString, "text/html", "UTF-8", null)
                }


    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        getCompanyInfo()
    }
}
