/*
 * Forwards a RemindPassword model and a completion lambda to HomeFragment.remindPassword, keeping
 * the argument order the caller used.
 */
package com.selsalix.amara.ui.fragment

import com.selsalix.amara.model.RemindPassword

class HomeFragmentDoResetPasswordNewDisplayer2(private val fragment: HomeFragment) : Function2<RemindPassword, () -> Unit, Unit> {
    override fun invoke(p1: RemindPassword, p2: () -> Unit) {
        fragment.remindPassword(p1, p2)
    }
}
