/*
 * Draws one data pack as a titled row with a validity date, a remaining-data label and a coloured
 * seek bar. Whether the pack is paused and whether the base plan is unlimited choose between the
 * grey paused colours and the pack's own colours. The data values decide between an unlimited full
 * bar and a bar scaled to remaining over max.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.selsalix.amara.R
import com.selsalix.amara.model.DataPack
import com.selsalix.amara.utilities.colorPause
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.validityToString
import com.selsalix.amara.view.CustomSeekBar
import com.selsalix.amara.view.FontAwareTextView

class PackSliderDisplayer(private val pack: DataPack, private val isPaused: Boolean, private val isBasePlanUnlimited: Boolean) : ItemDisplayer {

    val adapter = DelegateAdapter()

    override val viewType: ViewType get() = ViewType.PACK_SLIDER

    override fun bind(view: View) {
        // && binds tighter than ||. The row is grey when a limited pack is paused, or whenever the
        // base plan is unlimited. A paused unlimited pack on a limited base plan keeps its own
        // colours.
        val color = if (isPaused && !pack.isUnlimited || isBasePlanUnlimited) {
            ContextCompat.getColor(view.context, R.color.pausedPlanPrimary)
        } else pack.getPrimaryColor(view.context)

        val secondaryColor = if (isPaused && !pack.isUnlimited || isBasePlanUnlimited) {
            ContextCompat.getColor(view.context, R.color.pausedPlanSecondary)
        } else pack.getSecondaryColor(view.context)

        // colorPause is skipped only for an unlimited pack on a limited base plan. When it runs,
        // it receives true if either the base plan is unlimited or the pack is paused.
        if ((isBasePlanUnlimited || !pack.isUnlimited)) {
            (view as ViewGroup).colorPause(isBasePlanUnlimited || isPaused)
        }
        view.findViewById<FontAwareTextView>(R.id.packTitle).text = pack.title
        view.findViewById<FontAwareTextView>(R.id.packValid).text = pack.validUntil.validityToString(view.context)
        view.findViewById<FontAwareTextView>(R.id.packValid).setTextColor(ContextCompat.getColor(view.context, android.R.color.darker_gray))
        view.findViewById<CustomSeekBar>(R.id.packSeek).setProgressColor(color)
        view.findViewById<CustomSeekBar>(R.id.packSeek).setSeekBarBackgroundColor(secondaryColor)

        // A missing max or remaining value is treated as unlimited, the same as both being
        // negative. A bar with max 1 and progress 1 is always full.
        if (pack.maxData != null && pack.remainingData != null) {
            // Both values must be negative. If only one is, the pack falls through to the numeric
            // branch.
            if (pack.maxData < 0 && pack.remainingData < 0) {
                view.findViewById<FontAwareTextView>(R.id.packLeft).text = view.context.getString(R.string.pack_unlimited)
                view.findViewById<CustomSeekBar>(R.id.packSeek).max = 1f
                view.findViewById<CustomSeekBar>(R.id.packSeek).animateProgress(1f)
            } else {
                view.findViewById<FontAwareTextView>(R.id.packLeft).text =
                        view.context.getString(R.string.pack_left, pack.remainingData.dataToStringFromGB(view.context))
                // For example, max 10 and remaining 2.5 give a bar a quarter full, and the label
                // shows the remaining 2.5 formatted by dataToStringFromGB.
                view.findViewById<CustomSeekBar>(R.id.packSeek).max = pack.maxData
                view.findViewById<CustomSeekBar>(R.id.packSeek).animateProgress(pack.remainingData)
            }
        } else {
            view.findViewById<FontAwareTextView>(R.id.packLeft).text = view.context.getString(R.string.pack_unlimited)
            view.findViewById<CustomSeekBar>(R.id.packSeek).max = 1f
            view.findViewById<CustomSeekBar>(R.id.packSeek).animateProgress(1f)
        }
    }
}
