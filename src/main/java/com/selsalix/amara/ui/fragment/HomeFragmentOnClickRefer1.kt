/*
 * No-argument callback that calls navigateToContactList on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentOnClickRefer1(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.navigateToContactList()
    }
}
