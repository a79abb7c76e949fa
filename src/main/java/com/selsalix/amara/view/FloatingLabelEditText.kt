/*
 * Wraps a Material text input layout around an inner edit field that it inflates itself, and
 * copies input type, enabled state, IME options, line count and focusability from XML onto that
 * field. It registers itself as a text watcher, so each edit clears the error. Setting an error
 * swaps the field background to an error drawable, and clearing the error swaps it back.
 * trySetError picks a message from an ErrorResponse for the given error codes.
 */
package com.selsalix.amara.view

import android.content.Context
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.selsalix.amara.R
import com.selsalix.amara.api.ErrorResponse
import com.selsalix.amara.api.ErrorResponse.ErrorCode
import com.selsalix.amara.api.ErrorResponse.ErrorField
import com.selsalix.amara.utilities.SimpleTextWatcher

open class FloatingLabelEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FontAwareTextInputLayout(context, attrs, defStyleAttr), SimpleTextWatcher {


    init {
        inflate(context, R.layout.floating_label_edit_text, this)
        // The reads sit in try/finally so the TypedArray is recycled even if a lookup throws.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.FloatingLabelEditText, 0, 0)
        try {
            // The inflated view's own inputType is the default, so it is kept when the attribute
            // is absent.
            val editTextDefaultInputType = findViewById<TextInputEditText>(R.id.floatingLabelEditText).inputType
            val inputType = a.getInt(R.styleable.FloatingLabelEditText_android_inputType, editTextDefaultInputType)
            editText?.inputType = inputType
            isEnabled = a.getBoolean(R.styleable.FloatingLabelEditText_android_enabled, true)
            editText?.isEnabled = isEnabled

            val imeOptionsDefault = findViewById<TextInputEditText>(R.id.floatingLabelEditText).imeOptions
            editText?.imeOptions = a.getInt(R.styleable.FloatingLabelEditText_android_imeOptions, imeOptionsDefault)

            // -1 marks a missing lines attribute, and then the layout's own line setting is left
            // as it is.
            val lines = a.getInt(R.styleable.FloatingLabelEditText_android_lines, -1)
            if (lines != -1) {
                editText?.setLines(lines)
            }
            editText?.isFocusable = a.getBoolean(R.styleable.FloatingLabelEditText_android_focusable, true)
            editText?.isFocusableInTouchMode = a.getBoolean(R.styleable.FloatingLabelEditText_android_focusableInTouchMode, true)
        } finally {
            a.recycle()
        }
        // This is registered last, so this layout's onTextChanged hears every edit from here on.
        editText?.addTextChangedListener(this)
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        editText?.addTextChangedListener(watcher)
    }

    fun removeTextChangedListener(watcher: TextWatcher) {
        editText?.removeTextChangedListener(watcher)
    }

    override fun setError(error: CharSequence?) {
        super.setError(error)
        // Null means the error is cleared. onTextChanged reaches here with null on each edit and
        // restores the normal background.
        if (error == null) {
            editText?.setBackgroundResource(R.drawable.bg_edit_field_floating)
        } else {
            editText?.setBackgroundResource(R.drawable.bg_edit_field_floating_error)
        }
        editText?.background?.clearColorFilter()
    }

    fun setSelection(index: Int) { editText?.setSelection(index) }

    var text: String
        get() = editText?.text.toString()
        @JvmName("assignText") set(value) = setText(value)

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        error = null
        isErrorEnabled = false
    }

    fun setTextColor(textColor: Int) {
        editText?.setTextColor(textColor)
    }

    fun addFilters(toAdd: Array<InputFilter>) {
        val list = arrayListOf<InputFilter>()
        // Existing filters come first and new ones follow: old = [A] and toAdd = [B, C] gives [A,
        // B, C].
        val old = findViewById<TextInputEditText>(R.id.floatingLabelEditText).filters
        list.addAll(old)
        list.addAll(toAdd)
        editText?.filters = list.toTypedArray()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        editText?.background?.clearColorFilter()
    }

    //transform ErrorResponse to messages for given InputField
    fun trySetError(response: ErrorResponse, vararg expectedCodes: ErrorCode) {
        val expectedFields = arrayListOf<ErrorField?>()
        // Codes are tried in the order given, and the first code that any field reports wins. With
        // codes (X, Y) and only Y reported, Y's message is shown; with no match, the error becomes
        // null.
        for (i in expectedCodes.indices)  expectedFields.add(response.fields.find { f -> f.error == expectedCodes[i] })
        val existingErrorField = expectedFields.find { it != null }
        error = existingErrorField?.message
    }
}
