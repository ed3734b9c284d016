/*
 * Room id plus goods. It is made Parcelable by writing the whole object as one Gson JSON string
 * and parsing it back, so every non-transient field travels through an intent without per-field
 * parcel code.
 */
package com.pridatra.catchtoy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class RoomInfo implements Parcelable {
    public String roomId;
    public GoodsInfoBean goodsArr;

    public static class GoodsInfoBean {
        public String goodsId;
        public String goodsName;

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds exactly one string, and createFromParcel must read exactly one string
        // back.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<RoomInfo> CREATOR = new Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), RoomInfo.class);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
