/*
 * Callback taking an ItemDisplayer and handing that same object to
 * HomeFragment.showLoginDisplayer, with nothing checked or changed.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.ui.adapter.ItemDisplayer

class HomeFragmentOnBioLoginClickBioLoginDisplayer2(private val fragment: HomeFragment) : Function1<ItemDisplayer, Unit> {
    override fun invoke(p1: ItemDisplayer) {
        fragment.showLoginDisplayer(p1)
    }
}
