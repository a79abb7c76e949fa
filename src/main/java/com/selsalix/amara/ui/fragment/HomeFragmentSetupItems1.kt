/*
 * Hands the received ItemDisplayer to HomeFragment.switchChangePasswordToBalances without changing
 * or inspecting it.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.ui.adapter.ItemDisplayer

class HomeFragmentSetupItems1(private val fragment: HomeFragment) : Function1<ItemDisplayer, Unit> {
    override fun invoke(p1: ItemDisplayer) {
        fragment.switchChangePasswordToBalances(p1)
    }
}
