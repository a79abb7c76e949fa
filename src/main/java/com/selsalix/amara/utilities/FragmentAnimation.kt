/*
 * Pairs of enter and exit animation resources; each constant slides in and out on one side, or
 * fades.
 */
package com.selsalix.amara.utilities

import com.selsalix.amara.R

enum class FragmentAnimation(val enter: Int, val exit: Int) {
    ENTER_RIGHT_EXIT_RIGHT(R.anim.slide_in_right, R.anim.slide_out_right),
    ENTER_LEFT_EXIT_LEFT(R.anim.slide_in_left, R.anim.slide_out_left),
    ENTER_UP_EXIT_UP(R.anim.slide_in_up, R.anim.slide_out_up),
    ENTER_DOWN_EXIT_DOWN(R.anim.slide_in_down, R.anim.slide_out_down),
    FADE(R.anim.fade_in, R.anim.fade_out)
}
