package com.selsalix.amara.account

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.view.*
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.android.material.tabs.TabLayout
import com.selsalix.amara.*
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.Login
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.*
import com.selsalix.amara.ui.fragment.*
import com.selsalix.amara.view.FloatingLabelEditText
import org.junit.After
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.crypto.*
import javax.crypto.spec.SecretKeySpec

val app get() = RuntimeEnvironment.getApplication()

/** The first shown view under this one that matches, once there is one. */
private fun View.await(match: (View) -> Boolean): View {
    fun find(view: View): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    var found: View? = null
    idleUntil { found = find(this); found != null }
    return found!!
}

@Suppress("UNCHECKED_CAST")
fun <T : View> View.shown(id: Int): T = await { it.id == id } as T

/** Taps the text as a person does: the tap reaches the row or button that holds it. */
fun View.tapText(text: String) {
    var view = await { it is TextView && it.text.toString() == text }
    while (!view.hasOnClickListeners()) view = view.parent as? View ?: error("$text is not tappable")
    view.performClick()
}

/** Taps as a person can: only an enabled view. */
fun View.tap(id: Int) {
    val view = shown<View>(id)
    assertTrue("${view.resources.getResourceEntryName(id)} is disabled", view.isEnabled)
    view.performClick()
}

fun View.type(id: Int, text: String) = shown<FloatingLabelEditText>(id).setText(text)

fun View.awaitError(id: Int, error: String) {
    val field = shown<FloatingLabelEditText>(id)
    idleUntil { field.error?.toString() == error }
}

/** Fills a login form (the Home card's or the dialog's) and taps its login button. */
fun View.logIn(user: String, password: String) {
    type(R.id.loginId, user)
    type(R.id.loginPassword, password)
    tap(R.id.loginButton)
}

val MainActivity.screen: View get() = window.decorView

fun MainActivity.shows(text: String) = idleUntil { text in texts(screen) }

fun MainActivity.selectTab(state: MainActivity.State) = findViewById<TabLayout>(R.id.mainBottomNavigation).getTabAt(state.ordinal)!!.select()

fun storedLogin() = Preferences.loginPref.getValue(app)

fun awaitLogin() = idleUntil { storedLogin() != null }

/** Logs in through the app's own service, as the next login does. */
fun canLogIn(user: String, password: String) =
    Api.getAppService(app, Config.defaultApiEndpoint).login(Login(user, password)).await().isSuccess

/** The shown fragment of this type, on the activity or inside a tab. */
fun <T : Fragment> MainActivity.fragment(type: Class<T>): T {
    fun all(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { all(it.childFragmentManager.fragments) }
    var found: T? = null
    idleUntil { found = all(supportFragmentManager.fragments).filterIsInstance(type).firstOrNull { it.isVisible }; found != null }
    return found!!
}

/** The Home list's row of this displayer type, scrolled into view once the row is there. */
fun MainActivity.homeRow(type: Class<*>): View {
    val home = fragment(HomeFragment::class.java)
    val list = home.requireView().findViewById<RecyclerView>(R.id.homeRecycler)
    var index = -1
    idleUntil { index = home.adapter.indexOfFirst { type.isInstance(it) }; index >= 0 }
    list.scrollToPosition(index)
    var row: View? = null
    idleUntil { row = list.findViewHolderForAdapterPosition(index)?.itemView; row != null }
    return row!!
}

/** Taps the Home list's logout row and confirms. */
fun MainActivity.logOut() {
    homeRow(LogoutDisplayer::class.java).performClick()
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** The MainActivity started in place of this one (its intent names this one's tab); this one ends. */
fun MainActivity.restarted(): MainActivity {
    var intent: Intent? = null
    idleUntil { intent = generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.getStringExtra("navigation_uri") == getState()?.name }; isFinishing && intent != null }
    end(this)
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idleUntil { main.supportFragmentManager.fragments.any { it.isVisible } }
    return main
}

/** Ends the activity as the system does. */
private fun end(activity: Activity) = InstrumentationRegistry.getInstrumentation().run {
    val state = (activity as ComponentActivity).lifecycle.currentState
    if (state == Lifecycle.State.RESUMED) callActivityOnPause(activity)
    if (state.isAtLeast(Lifecycle.State.STARTED)) callActivityOnStop(activity)
    callActivityOnDestroy(activity)
}

abstract class AccountTest : BackendTest() {
    /** Activities that a test leaves running end with it, so that they hear no later test's events. */
    @After
    fun endRunning() = Stage.values().filter { it < Stage.DESTROYED }
        .flatMap { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(it) }.forEach(::end)
}

/** The device's "AndroidKeyStore", which Robolectric lacks: generated AES keys stay in memory under their alias. */
class DeviceKeyStore : Provider("AndroidKeyStore", 1.0, "device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(a: String, p: CharArray?): Key? = keys[a]
        override fun engineGetCertificateChain(a: String): Array<Certificate>? = null
        override fun engineGetCertificate(a: String): Certificate? = null
        override fun engineGetCreationDate(a: String) = null
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) { keys[a] = k as SecretKey }
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(a: String, c: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(a: String) { keys.remove(a) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(a: String) = a in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(a: String) = a in keys
        override fun engineIsCertificateEntry(a: String) = false
        override fun engineGetCertificateAlias(c: Certificate): String? = null
        override fun engineStore(s: OutputStream?, p: CharArray?) {}
        override fun engineLoad(s: InputStream?, p: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(r: SecureRandom?) {}
        override fun engineInit(size: Int, r: SecureRandom?) {}
        override fun engineInit(spec: AlgorithmParameterSpec, r: SecureRandom?) { alias = (spec as KeyGenParameterSpec).keystoreAlias }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        val keys = HashMap<String, SecretKey>()
    }
}

/** A device with a secure lock screen, its key store, one enrolled finger and the app's fingerprint permission. */
fun fingerprintDevice(): ShadowFingerprintManager {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(DeviceKeyStore())
    shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
    return Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
        setIsHardwareDetected(true)
        setDefaultFingerprints(1)
    }
}
