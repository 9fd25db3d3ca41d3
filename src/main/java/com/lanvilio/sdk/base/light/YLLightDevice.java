/*
 * Holds a light's id, type, capability bit mask and list of supported colors, and can be written
 * to and rebuilt from a Parcel so it can cross process boundaries. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them.
 */
package com.lanvilio.sdk.base.light;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class YLLightDevice implements Parcelable {

    public String id = null;
    public int type = -1;
    public int capabilities = -1;
    public List<Integer> supportedColors = new ArrayList<>();

    public YLLightDevice() {
    }

    private YLLightDevice(Parcel in) {
        id = in.readString();
        type = in.readInt();
        capabilities = in.readInt();
        // Appends into the list already created by the field initializer.
        in.readList(supportedColors, null);
    }

    public boolean hasCapability(int capability) {
        // True when any bit of capability is also set in capabilities, e.g. 5 & 4 = 4 gives true;
        // the default -1 matches every positive mask.
        return (capabilities & capability) > 0;
    }

    public static final Creator<YLLightDevice> CREATOR = new Creator<YLLightDevice>() {
        @Override
        public YLLightDevice createFromParcel(Parcel in) {
            return new YLLightDevice(in);
        }

        @Override
        public YLLightDevice[] newArray(int size) {
            return new YLLightDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeInt(type);
        parcel.writeInt(capabilities);
        parcel.writeList(supportedColors);
    }

    @Override
    public String toString() {
        return "YLLightDevice{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", capability=" + capabilities +
                ", supportedColors.size=" + (supportedColors == null ? 0 : supportedColors.size()) +
                '}';
    }
}
