/*
 * Adapts TextWatcher to two lambdas: beforeChange receives the text before each edit and
 * afterChange the edited Editable. onTextChanged does nothing, so the edit's start and counts are
 * not passed on.
 */
package com.pelsavik.botsdk.util

import android.text.Editable
import android.text.TextWatcher

class CallbackTextWatcher(
  private val beforeChange: (CharSequence?) -> Unit,
  private val afterChange: (Editable?) -> Unit,
) : TextWatcher {
  //region region Overrides
  override fun afterTextChanged(s: Editable?) {
    afterChange(s)
  }

  override fun beforeTextChanged(
    s: CharSequence?,
    start: Int,
    count: Int,
    after: Int,
  ) {
    beforeChange(s)
  }

  override fun onTextChanged(
    s: CharSequence?,
    start: Int,
    before: Int,
    count: Int,
  ) {
  }
  //endregion
}
