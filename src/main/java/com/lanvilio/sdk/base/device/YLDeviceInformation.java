/*
 * Describes the device as its model, serial number and firmware version, and carries them across
 * Binder as three strings. CREATOR rebuilds an object through the private constructor. toString
 * quotes each field, so a null field shows as 'null'.
 */
package com.lanvilio.sdk.base.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel layout is model, serialNumber, firmwareVersion; writeToParcel and the private
 * constructor must keep this same order.
 */
public class YLDeviceInformation implements Parcelable {

    public String model;
    public String serialNumber;
    public String firmwareVersion;

    public YLDeviceInformation() {
    }

    /**
     * Any of the three may come back null, because readString returns null for a null that
     * writeString wrote.
     */
    private YLDeviceInformation(Parcel in) {
        model = in.readString();
        serialNumber = in.readString();
        firmwareVersion = in.readString();
    }

    public static final Creator<YLDeviceInformation> CREATOR = new Creator<YLDeviceInformation>() {
        @Override
        public YLDeviceInformation createFromParcel(Parcel in) {
            return new YLDeviceInformation(in);
        }

        @Override
        public YLDeviceInformation[] newArray(int size) {
            return new YLDeviceInformation[size];
        }
    };

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(model);
        parcel.writeString(serialNumber);
        parcel.writeString(firmwareVersion);
    }

    @Override
    public String toString() {
        return "YLDeviceInformation{" +
                "model='" + model + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }
}
