/*
 * Serves the top-up amount list, reusing a weakly held copy until the garbage collector clears it.
 */
package com.selsalix.amara.model

import com.selsalix.amara.api.AppService
import io.reactivex.Observable
import java.lang.ref.WeakReference

object TopupAmount {

    /**
     * Null before the first fetch; being weak, the list can be reclaimed and then fetched again.
     */
    private var topupAmountCache: WeakReference<List<Int>>? = null

    fun getAll(appService: AppService): Observable<List<Int>> {
        // A hit emits the cached list at once without calling the service.
        topupAmountCache?.get()?.let {
            return Observable.just(it)
        }
        return appService.getTopupAmounts()
                .doOnNext {
                    // Each list the service emits replaces the cache.
                    topupAmountCache = WeakReference(it)
                }
    }
}
