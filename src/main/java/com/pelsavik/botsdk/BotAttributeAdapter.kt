/*
 * Feeds a RecyclerView with one text-input row per Attribute, setting each row's hint, keyboard
 * type, font and alignment. Every edit goes to the AttributeChangeListener together with the row's
 * adapter position. A null attribute list shows as an empty list.
 */
package com.pelsavik.botsdk

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelsavik.botsdk.Constants.LanguageAlignment
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.ui.models.Attribute
import com.pelsavik.botsdk.util.CallbackTextWatcher
import com.pelsavik.botsdk.util.FontUtils
import com.pelsavik.botsdk.util.inflate
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.attribute_list_items_constraint.*

class BotAttributeAdapter(
    val context: Context,
    private val attributes: List<Attribute>?,
    val listener: AttributeChangeListener
) :
    RecyclerView.Adapter<BotAttributeAdapter.AttributeViewHolder>() {

    private fun createHolder(parent: ViewGroup): AttributeViewHolder {
        return AttributeViewHolder(
            parent.inflate(R.layout.attribute_list_items_constraint)
        )
    }

    private fun bindHolder(holder: AttributeViewHolder, position: Int) {
        // This is only reached for positions below getItemCount. When attributes is null no row is
        // bound, so the safe call never hands a null list to bind here.
        holder.bind(attributes?.get(position))
    }

    override fun getItemCount() = attributes?.size ?: 0

    override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) =
        bindHolder(holder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createHolder(parent)

    inner class AttributeViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(attribute: Attribute?) {
            til_attribute_field.hint = attribute?.displayName
            // Maps the attribute type string to a keyboard class: "text" and "email" get text
            // input, while "number" and "mobile" get numeric input. Any other or null type leaves
            // the field's current input type unchanged.
            when(attribute?.attributeType){
                "text", "email"-> {til_attribute_field.inputType = InputType.TYPE_CLASS_TEXT}
                "number","mobile"-> {til_attribute_field.inputType = InputType.TYPE_CLASS_NUMBER}
            }
            // Font and alignment come from the shared ChatBotConfig. When it returns null, the
            // typeface helper receives a null font and a null weight.
            val chatBotConfig = ChatBotConfig.getInstance()
            applyTypeface(context, chatBotConfig?.themeFont, chatBotConfig?.fontWeight)

            // Only the second callback does work. adapterPosition is read when the text changes,
            // so the listener gets the row's position at edit time rather than the position at
            // bind time.
            til_attribute_field.addTextChangedListener(CallbackTextWatcher({}, {
                listener.onAttributeTextChanged(til_attribute_field, adapterPosition)
            }))

            // Right-to-left alignment applies when either the config asks for RTL or the resource
            // flag is set.
            val isRightToLeft = context.resources.getBoolean(R.bool.is_right_to_left)
            if (chatBotConfig?.alignment == LanguageAlignment.RTL || isRightToLeft) {
                FontUtils.setTextAlignment(til_attribute_field, LanguageAlignment.RTL)
            }
        }

        private fun applyTypeface(context: Context, themeFont: String?, fontWeight: String?) {
            til_attribute_field.typeface = FontUtils.getTypeface(context, themeFont, fontWeight)
        }
    }
}
