/*
 * No-argument callback that calls onResetPasswordClick on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentSetupItemsDisplayer5(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.onResetPasswordClick()
    }
}
