/*
 * Wraps HomeFragment.scrollToIndex as a Function1 that forwards each Int argument unchanged.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoChangePassword12(private val fragment: HomeFragment) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        fragment.scrollToIndex(p1)
    }
}
