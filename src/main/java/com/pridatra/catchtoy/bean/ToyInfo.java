/*
 * Goods id and name passed between screens as a Parcelable. Page command 2 sends one to
 * MachinesActivity under the extra "data".
 */
package com.pridatra.catchtoy.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ToyInfo implements Parcelable {
    public String goodsId;
    public String goodsName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel, goodsId then goodsName.
        // Swapping one side alone swaps the two values.
        dest.writeString(goodsId);
        dest.writeString(goodsName);
    }

    public static final Creator<ToyInfo> CREATOR = new Creator<ToyInfo>() {
        @Override
        public ToyInfo createFromParcel(Parcel source) {
            ToyInfo info = new ToyInfo();
            info.goodsId = source.readString();
            info.goodsName = source.readString();
            return info;
        }

        @Override
        public ToyInfo[] newArray(int size) {
            return new ToyInfo[size];
        }
    };
}
