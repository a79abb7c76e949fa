/*
 * Passes two strings and a completion lambda to HomeFragment.onBioRegLoginClick in the order they
 * were received.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentOnBioLoginClickBioLoginDisplayer1(private val fragment: HomeFragment) : Function3<String, String, () -> Unit, Unit> {
    override fun invoke(p1: String, p2: String, p3: () -> Unit) {
        fragment.onBioRegLoginClick(p1, p2, p3)
    }
}
