/*
 * Int callback that calls HomeFragment.scrollToIndex with the received value unchanged.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentOnSuccess2(private val fragment: HomeFragment) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        fragment.scrollToIndex(p1)
    }
}
