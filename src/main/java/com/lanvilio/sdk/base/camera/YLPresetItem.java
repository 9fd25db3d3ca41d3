/*
 * Carries a camera preset across Binder, for instance in the preset list that SDKCallbackImpl
 * hands to camera listeners. CREATOR rebuilds an item through the private constructor, which reads
 * the fields back in the order writeToParcel wrote them.
 */
package com.lanvilio.sdk.base.camera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A camera preset. The parcel layout is index, presetName, cameraId; writeToParcel and the private
 * constructor must keep this same order.
 */
public class YLPresetItem implements Parcelable {

    public int index;
    public String presetName;
    public String cameraId;

    public YLPresetItem() {
    }

    private YLPresetItem(Parcel in) {
        index = in.readInt();
        presetName = in.readString();
        cameraId = in.readString();
    }

    /**
     * Android finds this public static field by its name when it unparcels the class, so the field
     * must keep the name CREATOR.
     */
    public static final Creator<YLPresetItem> CREATOR = new Creator<YLPresetItem>() {
        @Override
        public YLPresetItem createFromParcel(Parcel in) {
            return new YLPresetItem(in);
        }

        @Override
        public YLPresetItem[] newArray(int size) {
            return new YLPresetItem[size];
        }
    };

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(index);
        parcel.writeString(presetName);
        parcel.writeString(cameraId);
    }

    @Override
    public String toString() {
        return "YLPresetItem{" +
                "index=" + index +
                ", presetName='" + presetName + '\'' +
                ", cameraId='" + cameraId + '\'' +
                '}';
    }
}
