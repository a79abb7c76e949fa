/*
 * Wraps a bound HomeFragment as a no-argument callback that calls navigateToRegistration, doing
 * the same as SetupItemsNavigateToRegistrationReference.
 */
package com.selsalix.amara.ui.fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginNavigateToRegistrationReference(o: Any) : FunctionReferenceImpl(0, o, HomeFragment::class.java, "navigateToRegistration", "navigateToRegistration()V", 0), Function0<Unit> {
    /**
     * Casts the receiver on each call.
     */
    override fun invoke() {
        (receiver as HomeFragment).navigateToRegistration()
    }
}
