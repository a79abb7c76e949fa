/*
 * Function1 that passes the given ItemDisplayer straight to showLoginDisplayer on the held
 * HomeFragment.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.ui.adapter.ItemDisplayer

class HomeFragmentOnResetPasswordClick11(private val fragment: HomeFragment) : Function1<ItemDisplayer, Unit> {
    override fun invoke(p1: ItemDisplayer) {
        fragment.showLoginDisplayer(p1)
    }
}
