/*
 * Stand-in for the card payment SDK's My2c2pResponse (com.ccpp.my2c2psdk.cores), a vendor library
 * that no registry serves: the result the payment screen returns under the "Response" extra. The
 * app reads only its status ("A" is the value it takes as paid).
 */
package com.ccpp.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

public class My2c2pResponse implements Parcelable {
    private final String status;

    public My2c2pResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
    }

    public static final Creator<My2c2pResponse> CREATOR = new Creator<My2c2pResponse>() {
        @Override
        public My2c2pResponse createFromParcel(Parcel source) {
            return new My2c2pResponse(source.readString());
        }

        @Override
        public My2c2pResponse[] newArray(int size) {
            return new My2c2pResponse[size];
        }
    };
}
