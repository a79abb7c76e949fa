/*
 * Adapts a bound HomeFragment's onBioLoginClick into a one-argument callback that passes the
 * caller's completion callback straight through.
 */
package com.selsalix.amara.ui.fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginOnBioLoginClickReference(o: Any) : FunctionReferenceImpl(1, o, HomeFragment::class.java, "onBioLoginClick", "onBioLoginClick(Lkotlin/jvm/functions/Function0;)V", 0), Function1<Function0<Unit>, Unit> {
    /**
     * onDone is only forwarded, never called here.
     */
    override fun invoke(onDone: Function0<Unit>) {
        (receiver as HomeFragment).onBioLoginClick(onDone)
    }
}
