/*
 * No-argument callback that calls onRegistrationDemoClick on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentSetupItemsDisplayer2(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.onRegistrationDemoClick()
    }
}
