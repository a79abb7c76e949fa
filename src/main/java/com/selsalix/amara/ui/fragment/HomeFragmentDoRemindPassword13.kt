/*
 * No-argument callback that calls onResetPasswordClick on the held HomeFragment each time it runs.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword13(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.onResetPasswordClick()
    }
}
