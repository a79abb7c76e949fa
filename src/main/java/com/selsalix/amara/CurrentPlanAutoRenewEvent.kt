package com.selsalix.amara

import android.widget.CompoundButton

import com.selsalix.amara.model.MainDataPack
import com.selsalix.amara.utilities.ProgressInterface

/**
 * Event posted when the auto-renew switch of the current plan is toggled, carrying the switch's
 * state before the toggle and what the receiver needs to confirm or revert it.
 */
class CurrentPlanAutoRenewEvent(
    val mainPack: MainDataPack,
    val oldState: Boolean,
    val switch: CompoundButton,
    val progressInterface: ProgressInterface,
    val listener: CompoundButton.OnCheckedChangeListener
)
