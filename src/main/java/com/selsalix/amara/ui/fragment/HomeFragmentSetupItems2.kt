/*
 * Forwards a ChangePassword model and a completion lambda, in the received order, to
 * HomeFragment.onPasswordChangeClick.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.model.ChangePassword

class HomeFragmentSetupItems2(private val fragment: HomeFragment) : Function2<ChangePassword, () -> Unit, Unit> {
    override fun invoke(p1: ChangePassword, p2: () -> Unit) {
        fragment.onPasswordChangeClick(p1, p2)
    }
}
