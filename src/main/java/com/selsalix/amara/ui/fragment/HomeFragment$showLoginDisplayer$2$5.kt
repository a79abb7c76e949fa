/*
 * Wraps a bound HomeFragment as a no-argument callback that runs onDemoClick, matching
 * SetupItemsOnDemoClickReference.
 */
package com.selsalix.amara.ui.fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginOnDemoClickReference(o: Any) : FunctionReferenceImpl(0, o, HomeFragment::class.java, "onDemoClick", "onDemoClick()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as HomeFragment).onDemoClick()
    }
}
