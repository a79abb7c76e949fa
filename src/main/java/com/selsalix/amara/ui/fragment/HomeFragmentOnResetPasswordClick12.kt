/*
 * Forwards two strings and a completion lambda, in the received order, to
 * HomeFragment.resetPassword.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentOnResetPasswordClick12(private val fragment: HomeFragment) : Function3<String, String, () -> Unit, Unit> {
    override fun invoke(p1: String, p2: String, p3: () -> Unit) {
        fragment.resetPassword(p1, p2, p3)
    }
}
