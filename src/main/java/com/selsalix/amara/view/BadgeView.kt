/*
 * A text view used as a count badge that starts invisible at zero scale and changes size with a
 * two-step scale animation each time animateBadgeText gets a count. A non-zero count grows past
 * full size and then settles at 1, while zero or null grows past full size and then shrinks back
 * to 0.
 */
package com.selsalix.amara.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class BadgeView : TextView {

    /**
     * Both steps of each animation take BADGE_ANIMATE_DURATION, so a full pop of 1 to 1.1 to 1
     * lasts 600 ms.
     */
    val BADGE_ANIMATE_SCALE = 1.1f
    val BADGE_ANIMATE_DURATION = 300L

    /*
     *   Constructors
     */

    constructor(context: Context): super(context) {
        // Every constructor starts the badge collapsed, so nothing shows until a non-zero count
        // arrives.
        this.scaleX = 0f
        this.scaleY = 0f
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        this.scaleX = 0f
        this.scaleY = 0f
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        this.scaleX = 0f
        this.scaleY = 0f
    }

    /*
     *   Methods
     */

    fun animateBadgeText(amount: Int?) {

        // The text is written before the branch for every count, including zero and null; on those
        // paths the badge then shrinks away.
        this.text = amount.toString()

        if (amount == null || amount == 0) {
            // A badge already at scale 0 is left alone, so repeated zero counts do not make it
            // flash up to 1.1.
            if (this.scaleX != 0f) {
                this.animate()
                    .scaleX(BADGE_ANIMATE_SCALE)
                    .scaleY(BADGE_ANIMATE_SCALE)
                    .setDuration(BADGE_ANIMATE_DURATION)
                    .setStartDelay(0)
                    .withEndAction {
                        // Runs only after the grow step ends, chaining the shrink to 0.
                        this.animate()
                            .scaleX(0f)
                            .scaleY(0f)
                            .setStartDelay(0)
                            .setDuration(BADGE_ANIMATE_DURATION)
                            .start()
                    }
                    .start()
            }
        } else {
            // Every non-zero count pulses, even when the badge is already visible, for example 2
            // then 3 goes 1, 1.1, 1.
            this.animate()
                .scaleX(BADGE_ANIMATE_SCALE)
                .scaleY(BADGE_ANIMATE_SCALE)
                .setStartDelay(0)
                .setDuration(BADGE_ANIMATE_DURATION)
                .withEndAction {
                    this.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setStartDelay(0)
                        .setDuration(BADGE_ANIMATE_DURATION)
                        .start()
                }
                .start()
        }

    }

}
