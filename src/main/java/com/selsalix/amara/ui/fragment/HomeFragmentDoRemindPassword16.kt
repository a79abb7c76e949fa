/*
 * Int callback delegating to HomeFragment.scrollToIndex with the same index value it receives.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoRemindPassword16(private val fragment: HomeFragment) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        fragment.scrollToIndex(p1)
    }
}
