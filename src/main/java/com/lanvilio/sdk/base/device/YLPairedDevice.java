/*
 * Carries one paired remote device across Binder as a single string, its uuid. CREATOR and
 * writeToParcel read and write only that field.
 */
package com.lanvilio.sdk.base.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote device paired with this one, known by the uuid that pairWithRemoteDevice takes.
 */
public class YLPairedDevice implements Parcelable {

    public String uuid;

    public YLPairedDevice() {
    }

    /**
     * A null uuid written by writeToParcel reads back as null.
     */
    private YLPairedDevice(Parcel in) {
        uuid = in.readString();
    }

    public static final Creator<YLPairedDevice> CREATOR = new Creator<YLPairedDevice>() {
        @Override
        public YLPairedDevice createFromParcel(Parcel in) {
            return new YLPairedDevice(in);
        }

        @Override
        public YLPairedDevice[] newArray(int size) {
            return new YLPairedDevice[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
    }

    @Override
    public String toString() {
        return "YLPairedDevice{uuid='" + uuid + "'}";
    }
}
