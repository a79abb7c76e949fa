/*
 * Wraps a bound HomeFragment as a no-argument callback that calls its navigateToTopup when
 * invoked.
 */
package com.selsalix.amara.ui.fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class NotEnoughMoneyNavigateToTopupReference(o: Any) : FunctionReferenceImpl(0, o, HomeFragment::class.java, "navigateToTopup", "navigateToTopup()V", 0), Function0<Unit> {
    /**
     * The receiver must be a HomeFragment or the cast throws.
     */
    override fun invoke() {
        (receiver as HomeFragment).navigateToTopup()
    }
}
