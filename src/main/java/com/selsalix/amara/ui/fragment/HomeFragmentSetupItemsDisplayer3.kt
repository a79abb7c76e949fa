/*
 * Passes two strings and a completion lambda, in order and unchanged, to
 * HomeFragment.onLoginClick.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentSetupItemsDisplayer3(private val fragment: HomeFragment) : Function3<String, String, () -> Unit, Unit> {
    override fun invoke(p1: String, p2: String, p3: () -> Unit) {
        fragment.onLoginClick(p1, p2, p3)
    }
}
