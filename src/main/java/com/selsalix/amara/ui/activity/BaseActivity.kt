/*
 * Base class for the app's screens: it supplies lazily built API services, location and permission
 * helpers, a full-screen progress overlay and a shared CompositeDisposable. From onStart to onStop
 * it listens to EventBus, to connectivity broadcasts and to Api.errorSubject, and onStop undoes
 * all three. Global API errors become a single alert dialog, and lost connectivity swaps a
 * NoInternetFragment over the content for screens that set requiresNetworkConnectivity.
 */
package com.selsalix.amara.ui.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.selsalix.amara.App
import com.selsalix.amara.Config
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.RestartAppEvent
import com.selsalix.amara.api.Api
import com.selsalix.amara.api.AppService
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.ui.fragment.NoInternetFragment
import com.selsalix.amara.utilities.NetworkChangeReceiver
import com.selsalix.amara.utilities.ProgressInterface
import com.selsalix.amara.utilities.UnauthorizedEvent
import com.selsalix.amara.utilities.setCurrentLocale
import com.selsalix.amara.view.FontAwareTextView
import com.patloew.rxlocation.RxLocation
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : AppCompatActivity(), ProgressInterface {
    /**
     * When false, the connectivity callbacks leave the fragment stack untouched.
     */
    abstract val requiresNetworkConnectivity: Boolean
    val rxLocation: RxLocation by lazy {
        (application as App).rxLocation
    }
    val appService: AppService by lazy {
        Api.getAppService(
            this,
            Config.defaultApiEndpoint
        )
    }
    val getpayAppService: AppService by lazy {
        Api.getAppService(
            this,
            Config.getpayApiEndpoint
        )
    }
    val rxPermissions by lazy { RxPermissions(this) }

    /**
     * Built with this activity's hideNoInternet and showNoInternet, so the receiver drives the
     * offline screen.
     */
    private val networkChangeReceiver: NetworkChangeReceiver by lazy { NetworkChangeReceiver(::hideNoInternet, ::showNoInternet) }

    /**
     * One overlay instance is reused, so show and hide add and remove the same view.
     */
    private val progressOverlay by lazy {
        FrameLayout(this).also {
            val progressBar = ProgressBar(this)
            val progressBarParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            progressBarParams.gravity = Gravity.CENTER
            it.addView(progressBar, progressBarParams)
            it.setBackgroundColor(ContextCompat.getColor(this, R.color.progressOverlay))
        }
    }

    private var mLastAlertDialog: AlertDialog? = null
    val disposable by lazy { CompositeDisposable() }
    private val noInternetFragment by lazy { NoInternetFragment() }
    /**
     * Posts to the UI thread so callers on any thread can show it. The window token ties the panel
     * to this activity's window. Any exception from addView, such as when the overlay is already
     * attached, is swallowed.
     */
    override fun show() {
        runOnUiThread {
            try {
                val params = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL).apply {
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.MATCH_PARENT
                    format = PixelFormat.RGBA_8888
                    flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    token = window.decorView.rootView.windowToken
                }
                (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(progressOverlay, params)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Removing an overlay that was never added throws, and that exception is ignored here.
     */
    override fun hide() {
        runOnUiThread {
            try {
                (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(progressOverlay)
            } catch (e: Exception) {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so events reach only started activities.
        EventBus.getDefault().register(this)

        // Register BroadcastReceiver to track network connection changes.
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        registerReceiver(networkChangeReceiver, filter)


        // Errors are observed on the main thread because onGlobalError builds dialogs.
        Api.errorSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onGlobalError, Throwable::printStackTrace)
            .addTo(disposable)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        // Dismissed so the dialog is not left attached to a stopped activity.
        mLastAlertDialog?.dismiss()
        // clear disposes everything added so far, including subclass subscriptions, while keeping
        // the container reusable on the next onStart.
        disposable.clear()

        // Balances the registerReceiver call made in onStart.
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only errors with an empty fields collection produce a dialog. Any showing dialog is
     * dismissed first, so at most one is visible.
     */
    fun onGlobalError(globalErrorEvent: ErrorResponse) {
        if (globalErrorEvent.fields.isEmpty()) {
            if (mLastAlertDialog?.isShowing == true) {
                mLastAlertDialog?.dismiss()
                mLastAlertDialog = null
            }
            mLastAlertDialog = AlertDialog.Builder(this)
                .setMessage(globalErrorEvent.message)
                .setPositiveButton(android.R.string.ok, null)
                .create().also { it.show() }
        }
    }

    internal fun hideNoInternet() {
        if (requiresNetworkConnectivity) {
            supportFragmentManager.beginTransaction().remove(noInternetFragment).commit()
        }
    }

    internal fun showNoInternet() {
        if (requiresNetworkConnectivity) {
            // Replacing android.R.id.content puts the fragment over the whole content area.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, noInternetFragment).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCurrentLocale()
    }

    /**
     * Clears the stored login by setting the preference to null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnauthorizedEvent) {
        Preferences.loginPref.setValue(this, null, true)
    }
    /**
     * With the default thread mode, this runs on the posting thread. It finishes this activity and
     * starts SplashActivity in a new task, clearing any copy above it.
     */
    @Subscribe
    fun onEvent(event: RestartAppEvent) {
        val mainIntent = Intent(this, SplashActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        startActivity(mainIntent)
    }

    /**
     * The dialog is shown before its text is set. Because cancel also dismisses, onDismiss runs
     * after the button tap as well as after a back press or outside tap.
     */
    protected fun showSuccessDialog(successText: String, onDismiss: () -> Unit) {
        this.apply {
            val view = View.inflate(this, R.layout.view_success_gifting_dialog, null)
            val dialog = AlertDialog.Builder(this)
                .setView(view)
                .show()

            view.findViewById<FontAwareTextView>(R.id.successText).text = successText
            dialog.setView(view)
            dialog.setOnDismissListener { onDismiss() }

            view.findViewById<LinearLayout>(R.id.dismissButton).setOnClickListener {
                dialog.cancel()
            }
        }
    }

}
