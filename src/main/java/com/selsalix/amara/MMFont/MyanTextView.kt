/*
 * Shows any text passed through setText(CharSequence, BufferType) after converting it with
 * MyFontChanger.changeFont and then parsing the result as HTML.
 */
package com.selsalix.amara.MMFont

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.example.zgunicomponents.MyFontChanger

open class MyanTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attributeSet, defStyleAttr) {

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Only toString() is converted, so any spans already on the text are dropped; null text
        // becomes an empty string.
        super.setText(
            Html.fromHtml(MyFontChanger.changeFont(text?.toString() ?: "")), type
        )
    }

}
