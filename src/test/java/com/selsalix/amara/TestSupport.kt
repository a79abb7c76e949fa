package com.selsalix.amara

import io.reactivex.Observable
import org.junit.After
import org.junit.Before
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendServer

/**
 * Runs the main looper (where the app's requests deliver their results) until the condition
 * holds, for at most timeoutMs.
 */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    ShadowLooper.idleMainLooper()
}

/** Subscribes and waits for the first value or the error. */
fun <T> Observable<T>.await(): Result<T> {
    var result: Result<T>? = null
    val disposable = firstOrError().subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
    idleUntil { result != null }
    disposable.dispose()
    return result!!
}

/**
 * Starts the backend stand-in on a free port and points the app's endpoints at it. Also starts the
 * manifest's content provider, as the system would.
 */
abstract class BackendTest {
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.selsalix.amara.com.squareup.picasso")
        backend = BackendServer.start(0)
        Config.defaultApiEndpoint = backend.url()
        Config.getpayApiEndpoint = backend.url()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }
}
