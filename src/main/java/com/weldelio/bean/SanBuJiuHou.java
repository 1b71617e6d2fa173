/*
 * Parcelable wrapper around one string, so it can be written to and read back from an Android
 * Parcel; the CREATOR rebuilds instances through the protected parcel constructor.
 */
package com.weldelio.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describe:三部九侯
 */
public class SanBuJiuHou  implements Parcelable {
    public String data;

    protected SanBuJiuHou(Parcel in) {
        // Must read fields in the same order writeToParcel writes them; a new field needs changes
        // in both places.
        data = in.readString();
    }

    public static final Creator<SanBuJiuHou> CREATOR = new Creator<SanBuJiuHou>() {
        @Override
        public SanBuJiuHou createFromParcel(Parcel in) {
            return new SanBuJiuHou(in);
        }

        @Override
        public SanBuJiuHou[] newArray(int size) {
            return new SanBuJiuHou[size];
        }
    };

    public SanBuJiuHou() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }
}
