/*
 * Holds a named device attribute with its value and an importance flag, and implements Parcelable
 * so it can be put into a Bundle or Intent between Android components.
 */
package com.selsalix.amara.model

import android.os.Parcel
import android.os.Parcelable

class DeviceSpecification(
    val name: String,
    val value: String,
    val isImportant: Boolean
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; a null string in the parcel makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        parcel.writeByte(if (isImportant) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeviceSpecification> {
        override fun createFromParcel(parcel: Parcel): DeviceSpecification {
            return DeviceSpecification(parcel)
        }

        override fun newArray(size: Int): Array<DeviceSpecification?> {
            return arrayOfNulls(size)
        }
    }
}
