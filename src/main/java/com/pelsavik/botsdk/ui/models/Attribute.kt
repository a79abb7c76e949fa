package com.pelsavik.botsdk.ui.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One identity form field. attributeType ("text", "email", "number", "mobile") picks the keyboard;
 * the value entered is sent under attributeId.
 */
class Attribute(
    var attributeId: String = "",
    var displayName: String = "",
    var attributeType: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attributeId)
        parcel.writeString(displayName)
        parcel.writeString(attributeType)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Attribute> {
            override fun createFromParcel(parcel: Parcel) =
                Attribute(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<Attribute>(size)
        }
    }
}
