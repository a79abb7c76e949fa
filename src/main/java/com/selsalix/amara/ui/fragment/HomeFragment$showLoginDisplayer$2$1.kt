/*
 * Adapts a bound HomeFragment's onLoginClick into a three-argument callback, forwarding username,
 * password and completion callback unchanged.
 */
package com.selsalix.amara.ui.fragment

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 and the signature string describe onLoginClick's two strings and Function0 parameter and
 * must stay in step with it.
 */
internal class LoginOnLoginClickReference(o: Any) : FunctionReferenceImpl(3, o, HomeFragment::class.java, "onLoginClick", "onLoginClick(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V", 0), Function3<String, String, Function0<Unit>, Unit> {
    override fun invoke(username: String, password: String, onDone: Function0<Unit>) {
        (receiver as HomeFragment).onLoginClick(username, password, onDone)
    }
}
