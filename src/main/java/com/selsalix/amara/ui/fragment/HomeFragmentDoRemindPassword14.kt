/*
 * No-argument callback that calls navigateToRegistration on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword14(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.navigateToRegistration()
    }
}
