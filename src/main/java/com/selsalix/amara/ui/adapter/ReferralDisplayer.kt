/*
 * Binds a referral banner row. It sizes the image to half the screen width less 24.px, loads the
 * image from the status's URL, and wires the refer button to pass the same ReferralStatus back to
 * the callback.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.model.ReferralStatus
import com.selsalix.amara.utilities.loadUrl
import com.selsalix.amara.utilities.px
import com.selsalix.amara.view.RippleButton

class ReferralDisplayer(private val activity: Activity, private val onClickRefer: (ReferralStatus) -> Unit, private val info: ReferralStatus) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.REFERRAL

    override fun bind(view: View) {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // For example, on a 1080-pixel-wide display where 24.px came to 72, the image height would
        // be (1080 − 72) / 2 = 504.
        val deviceWidth = displayMetrics.widthPixels - 24.px.toInt()
        view.findViewById<ImageView>(R.id.imgReferral).layoutParams.height = deviceWidth / 2
        view.findViewById<ImageView>(R.id.imgReferral).loadUrl(info.image)
        view.findViewById<RippleButton>(R.id.btnRefer).setOnClickListener {
            onClickRefer(info)
        }
    }
}
