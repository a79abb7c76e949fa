/*
 * Carries a plan's display and purchase details and implements Parcelable, so it can be passed
 * between Android components. writeToParcel writes the thirteen fields in declaration order, and
 * the Parcel constructor reads them back in that same order. The two must stay aligned, because
 * Parcel data carries no field names.
 */
package com.selsalix.amara.model

import android.os.Parcel
import android.os.Parcelable

class PlanItemInfo(val id: Long,
                   val title: String,
                   val price: Double,
                   val duration: Long,
                   val dataLimit: Double?,
                   val canBePurchased: Boolean,
                   val icon: String?,
                   val description: String,
                   private val showSimCardOptions: Boolean,
                   val coverImage: String,
                   val isRenewable: Boolean,
                   val isPlan: Boolean,
                   val confirmMsg: String?) : Parcelable {

    /**
     * Non-null strings are read with !!, which throws if a null was written. dataLimit is read
     * with readValue, so a null limit survives the round trip. Booleans come back from bytes,
     * where 1 means true and 0 means false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readValue(Long::class.java.classLoader) as? Double,
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeDouble(price)
        parcel.writeLong(duration)
        parcel.writeValue(dataLimit)
        parcel.writeByte(if (canBePurchased) 1 else 0)
        parcel.writeString(icon)
        parcel.writeString(description)
        parcel.writeByte(if (showSimCardOptions) 1 else 0)
        parcel.writeString(coverImage)
        parcel.writeByte(if (isRenewable) 1 else 0)
        parcel.writeByte(if (isPlan) 1 else 0)
        parcel.writeString(confirmMsg)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because the Parcelable framework looks up a static field with that name.
     */
    companion object CREATOR : Parcelable.Creator<PlanItemInfo> {
        override fun createFromParcel(parcel: Parcel): PlanItemInfo {
            return PlanItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<PlanItemInfo?> {
            return arrayOfNulls(size)
        }
    }

}
