/*
 * Callback that hands its lambda argument unchanged to HomeFragment.onBioLoginClick when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword12(private val fragment: HomeFragment) : Function1<() -> Unit, Unit> {
    override fun invoke(p1: () -> Unit) {
        fragment.onBioLoginClick(p1)
    }
}
