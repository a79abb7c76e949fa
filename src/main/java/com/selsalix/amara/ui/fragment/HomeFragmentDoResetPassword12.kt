/*
 * Function1 that forwards its Int argument unchanged to scrollToIndex on the held HomeFragment.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoResetPassword12(private val fragment: HomeFragment) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        fragment.scrollToIndex(p1)
    }
}
