package com.pelsavik.botsdk.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * What the user did with the identity form: skip is true when it was skipped, false when it was
 * submitted.
 */
class Action(
    @Expose
    @SerializedName("skip")
    var skip: Boolean = false
)
