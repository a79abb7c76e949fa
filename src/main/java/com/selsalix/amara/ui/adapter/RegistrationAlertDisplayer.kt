/*
 * Binds the registration alert row: the image height is set to half the screen width minus 24.px,
 * and the fill-out button calls the supplied callback.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.utilities.px
import com.selsalix.amara.view.RippleButton

class RegistrationAlertDisplayer(private val activity: Activity, private val onClickFillOut: () -> Unit) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.REGISTRATION_ALERT

    override fun bind(view: View) {
        val displayMetrics = DisplayMetrics()
        // Metrics come from the activity's default display, so the height follows the display
        // width rather than the parent's measured width.
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val deviceWidth = displayMetrics.widthPixels - 24.px.toInt()
        view.findViewById<ImageView>(R.id.imgRegistrationAlert).layoutParams.height = deviceWidth / 2
        view.findViewById<RippleButton>(R.id.btnFillOutNow).setOnClickListener {
            onClickFillOut()
        }
    }
}
