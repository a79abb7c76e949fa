/*
 * Binds one payment service choice into a list row by setting the icon from a drawable id and the
 * name, and making the whole row a tap target for this option's TopupType.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import android.widget.ImageView
import com.selsalix.amara.R
import com.selsalix.amara.ui.fragment.TopupFragment
import com.selsalix.amara.view.FontAwareTextView

class PaymentServiceOptionDisplayableItem(
    private val name: String,
    private val image: Int,
    private val type: TopupFragment.TopupType,
    private val onServiceSelected: (TopupFragment.TopupType) -> Unit
) : ItemDisplayer {

    override val viewType: ViewType
        get() = ViewType.PAYMENT_SERVICE_OPTION

    override fun bind(view: View) {
        view.findViewById<ImageView>(R.id.imgPaymentServiceIcon).setImageDrawable(view.resources.getDrawable(image))
        view.findViewById<FontAwareTextView>(R.id.txtPaymentServiceName).text = name
        // The listener is replaced on every bind, so a recycled row reports only the type of the
        // item last bound to it.
        view.setOnClickListener {
            onServiceSelected.invoke(type)
        }
    }
}
