/*
 * Function1 taking a lambda and passing that same lambda to HomeFragment.onBioLoginClick.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentSetupItemsDisplayer4(private val fragment: HomeFragment) : Function1<() -> Unit, Unit> {
    override fun invoke(p1: () -> Unit) {
        fragment.onBioLoginClick(p1)
    }
}
