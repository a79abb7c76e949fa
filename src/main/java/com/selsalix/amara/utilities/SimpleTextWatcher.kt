package com.selsalix.amara.utilities

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher whose implementers need only onTextChanged.
 */
interface SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
