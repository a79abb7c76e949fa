package com.pelsavik.botsdk

import android.widget.EditText

/**
 * Told each time the text of an identity form field changes, with the field's row position.
 */
interface AttributeChangeListener {
    fun onAttributeTextChanged(attributeEditText: EditText, position: Int)
}
