/*
 * Turns changes in the root view's height into an Observable of keyboard open and closed events,
 * by listening to global layouts for as long as a subscription lasts.
 */
package com.selsalix.amara.utilities

import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity

import com.selsalix.amara.ui.fragment.YoutubeFragment

import io.reactivex.Observable

class KeyboardManager(
    private val activity: AppCompatActivity,
    private val rootView: View
) {
    /**
     * Last height seen, shared by every subscription; starting at 0 makes the first measured
     * layout report CLOSED.
     */
    var oldSize = 0

    fun status() : Observable<KeyboardStatus> {
        return Observable.create<KeyboardStatus> { emitter ->
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                val fragments = activity.supportFragmentManager.fragments
                // lastOrNull() gives null if the fragment manager holds no fragments.
                val fragment = fragments.lastOrNull()
                   // Layouts while no fragment exists or the top one is a YoutubeFragment are
                   // ignored and leave oldSize unchanged.
                   if (fragment != null && fragment !is YoutubeFragment) {
                        val newSize = rootView.height
                        if (oldSize != newSize) {
                            // 1000 to 600 gives OPEN and 600 to 1000 gives CLOSED; smaller changes
                            // only update oldSize.
                            if (oldSize < newSize * 0.7F) {
                                emitter.onNext(KeyboardStatus.CLOSED)
                            } else if (oldSize > newSize * 1.1F) {
                                emitter.onNext(KeyboardStatus.OPEN)
                            }

                            oldSize = newSize
                        }
                    }
                }

            rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)

            emitter.setCancellable {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
                .distinctUntilChanged()
    }

}
