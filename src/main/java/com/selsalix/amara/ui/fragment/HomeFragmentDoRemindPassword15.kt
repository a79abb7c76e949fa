/*
 * No-argument callback that calls onDemoClick on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword15(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.onDemoClick()
    }
}
