/*
 * No-argument callback that calls resumeCircle on the held HomeFragment when invoked.
 */
package com.selsalix.amara.ui.fragment

class HomeFragmentOnClickOffer2(private val fragment: HomeFragment) : Function0<Unit> {
    override fun invoke() {
        fragment.resumeCircle()
    }
}
