/*
 * Passes a received ItemDisplayer unchanged to HomeFragment.showLoginDisplayer, so the fragment
 * gets the same instance the caller supplied.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.ui.adapter.ItemDisplayer

class HomeFragmentDoResetPasswordNewDisplayer1(private val fragment: HomeFragment) : Function1<ItemDisplayer, Unit> {
    override fun invoke(p1: ItemDisplayer) {
        fragment.showLoginDisplayer(p1)
    }
}
