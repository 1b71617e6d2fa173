/*
 * Carries a pulse analysis result: a success flag, three nullable Boolean flags for cun, guan and
 * chi, a DescBean with four texts, a heart rate and a score. PulseParam.getParams reads
 * heart_rate, score and desc from it. Both classes implement Parcelable and write and read their
 * fields in one fixed order.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Pulsebean implements Parcelable {
    public boolean success;
    public Boolean cun;
    public Boolean guan;
    public Boolean chi;
    public DescBean desc;
    public int heart_rate;
    public float score;

    @Override
    public String toString() {
        // cun, guan, chi and score are not printed.
        return "Pulsebean{" +
                "success=" + success +
                ", desc=" + desc +
                ", heart_rate=" + heart_rate +
                '}';
    }

    public Pulsebean() {
    }

    /**
     * Reads must follow the exact order of writeToParcel: success, the three flags, desc,
     * heart_rate, score. Any flag byte other than 0 or 1 decodes as false.
     */
    protected Pulsebean(Parcel in) {
        success = in.readByte() != 0;
        // 0 表示 null，1 表示 true，2 表示 false
        byte tmpCun = in.readByte();
        cun = tmpCun == 0 ? null : tmpCun == 1;
        byte tmpGuan = in.readByte();
        guan = tmpGuan == 0 ? null : tmpGuan == 1;
        byte tmpChi = in.readByte();
        chi = tmpChi == 0 ? null : tmpChi == 1;
        // A desc written as null is read back as null.
        desc = in.readParcelable(DescBean.class.getClassLoader());
        heart_rate = in.readInt();
        score = in.readFloat();
    }

    public static final Creator<Pulsebean> CREATOR = new Creator<Pulsebean>() {
        @Override
        public Pulsebean createFromParcel(Parcel in) {
            return new Pulsebean(in);
        }

        @Override
        public Pulsebean[] newArray(int size) {
            return new Pulsebean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        // The nested ternary maps true to 1 and false to 2, matching the decoder in the Parcel
        // constructor.
        dest.writeByte((byte) (cun == null ? 0 : cun ? 1 : 2));
        dest.writeByte((byte) (guan == null ? 0 : guan ? 1 : 2));
        dest.writeByte((byte) (chi == null ? 0 : chi ? 1 : 2));
        dest.writeParcelable(desc, flags);
        dest.writeInt(heart_rate);
        dest.writeFloat(score);
    }

    public static class DescBean implements Parcelable {
        public String cun;
        public String guan;
        public String chi;
        public String shuchi;

        public DescBean() {
        }

        /**
         * The four strings are read in the order writeToParcel writes them; reordering only one
         * side would swap the descriptions.
         */
        protected DescBean(Parcel in) {
            cun = in.readString();
            guan = in.readString();
            chi = in.readString();
            shuchi = in.readString();
        }

        public static final Creator<DescBean> CREATOR = new Creator<DescBean>() {
            @Override
            public DescBean createFromParcel(Parcel in) {
                return new DescBean(in);
            }

            @Override
            public DescBean[] newArray(int size) {
                return new DescBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cun);
            dest.writeString(guan);
            dest.writeString(chi);
            dest.writeString(shuchi);
        }

        @Override
        public String toString() {
            return "DescBean{" +
                    "cun='" + cun + '\'' +
                    ", guan='" + guan + '\'' +
                    ", chi='" + chi + '\'' +
                    ", shuchi='" + shuchi + '\'' +
                    '}';
        }
    }
}
