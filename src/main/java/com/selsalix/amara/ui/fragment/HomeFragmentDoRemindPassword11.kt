/*
 * Forwards two strings and a completion lambda, in the same order, to HomeFragment.onLoginClick
 * and returns Unit.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword11(private val fragment: HomeFragment) : Function3<String, String, () -> Unit, Unit> {
    override fun invoke(p1: String, p2: String, p3: () -> Unit) {
        fragment.onLoginClick(p1, p2, p3)
    }
}
