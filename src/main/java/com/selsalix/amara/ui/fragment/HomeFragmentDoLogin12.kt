/*
 * Function1 callback passing its Int straight to scrollToIndex on the held HomeFragment.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentDoLogin12(private val fragment: HomeFragment) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        fragment.scrollToIndex(p1)
    }
}
