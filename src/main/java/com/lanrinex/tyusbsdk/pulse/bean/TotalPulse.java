/*
 * Holds one pulse reading as an ordered list of Mai entries, each a level and a value, and turns
 * it into a server payload or a label string. Positions in mMais are fixed: entries 0 to 7 fill
 * the eight fields of PulseToServer that are always set, and 8 and 9 fill shi and kong only when
 * hasKongShi is true. toString and toStringEn apply the same rules and differ only in the label
 * table they read.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TotalPulse implements Parcelable {
    /**
     * Read by position, not by name. toServerData needs at least 8 entries, or 10 when hasKongShi
     * is true, and both string methods need at least 8.
     */
    public List<Mai> mMais;
    private boolean hasKongShi;
    /**
     * Label table read by fixed index. Slots 0 and 2 are used only when no level is positive; each
     * other slot stands for one entry with a positive level. Its order matches strMaiEn.
     */
    private String[] strMai =
            new String[]{"平滑", "滑", "平细", "细", "弦", "软", "浮", "沉", "数", "迟"};
    private String[] strMaiEn =
            new String[]{"Mildly Rolling", "Rolling", "Mildly Thin", "Thin", "Wiry", "Soft",
                    "Superficial", "Deep", "Rapid", "Slow"};

    /**
     * Leaves mMais null, so the public field must be assigned before any method that reads it.
     */
    public TotalPulse(boolean hasKongShi) {
        this.hasKongShi = hasKongShi;
    }

    /**
     * hasKongShi stays false here, so toServerData leaves shi and kong null.
     */
    public TotalPulse(List<Mai> mais) {
        mMais = mais;
    }

    /**
     * Reads back only the list; hasKongShi is not in the parcel, so a rebuilt reading always has
     * it false.
     */
    protected TotalPulse(Parcel in) {
        mMais = in.createTypedArrayList(Mai.CREATOR);
    }

    public static final Creator<TotalPulse> CREATOR = new Creator<TotalPulse>() {
        @Override
        public TotalPulse createFromParcel(Parcel in) {
            return new TotalPulse(in);
        }

        @Override
        public TotalPulse[] newArray(int size) {
            return new TotalPulse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mMais);
    }

    public static class Mai implements Parcelable {
        public int level;
        public int value;

        public Mai() {
        }

        /**
         * Reads level then value, the order writeToParcel writes them; changing one order without
         * the other swaps the two fields.
         */
        protected Mai(Parcel in) {
            level = in.readInt();
            value = in.readInt();
        }

        public static final Creator<Mai> CREATOR = new Creator<Mai>() {
            @Override
            public Mai createFromParcel(Parcel in) {
                return new Mai(in);
            }

            @Override
            public Mai[] newArray(int size) {
                return new Mai[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeInt(value);
        }

        public Mai(int level, int value) {
            this.level = level;
            this.value = value;
        }
    }

    /**
     * Each field is a two-element array of a boxed Integer level and a Float value divided by
     * 1000; shi and kong stay null unless hasKongShi is set.
     */
    public static class PulseToServer {
        public Object[] shu;
        public Object[] chi;
        public Object[] xian;
        public Object[] ruan;
        public Object[] fu;
        public Object[] chen;
        public Object[] hua;
        public Object[] xi;
        public Object[] shi;
        public Object[] kong;
    }

    /**
     * 转传给服务器的脉搏数据
     */
    public PulseToServer toServerData() {
        PulseToServer pulseToServer = new PulseToServer();
        // Multiplying by 1.0f first makes the division floating point, so a value of 1250 becomes
        // 1.25f instead of the integer 1.
        pulseToServer.shu = new Object[]{mMais.get(0).level, mMais.get(0).value * 1.0f / 1000};
        pulseToServer.chi = new Object[]{mMais.get(1).level, mMais.get(1).value * 1.0f / 1000};
        pulseToServer.xian = new Object[]{mMais.get(2).level, mMais.get(2).value * 1.0f / 1000};
        pulseToServer.ruan = new Object[]{mMais.get(3).level, mMais.get(3).value * 1.0f / 1000};
        pulseToServer.fu = new Object[]{mMais.get(4).level, mMais.get(4).value * 1.0f / 1000};
        pulseToServer.chen = new Object[]{mMais.get(5).level, mMais.get(5).value * 1.0f / 1000};
        pulseToServer.hua = new Object[]{mMais.get(6).level, mMais.get(6).value * 1.0f / 1000};
        pulseToServer.xi = new Object[]{mMais.get(7).level, mMais.get(7).value * 1.0f / 1000};

        // Entries 8 and 9 are read only here, so an 8-entry list is enough when hasKongShi is
        // false.
        if (hasKongShi) {
            pulseToServer.shi = new Object[]{mMais.get(8).level, mMais.get(8).value * 1.0f / 1000};
            pulseToServer.kong = new Object[]{mMais.get(9).level, mMais.get(9).value * 1.0f / 1000};
        }

        return pulseToServer;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        boolean isHealthy = true;
        // Any level above zero marks the reading as not healthy. An empty list stays healthy and
        // then fails at get(6) with IndexOutOfBoundsException.
        for (Mai mai : mMais) {
            if (mai.level > 0) {
                isHealthy = false;
                break;
            }
        }

        Mai hua = mMais.get(6);
        Mai xi = mMais.get(7);
        // Labels follow a fixed order unrelated to list position: entries 6, 7, 2, 3, 4, 5, 0 and
        // 1 add table slots 1 and 3 through 9 in turn.
        if (!isHealthy) {
            if (hua.level > 0) {
                sb.append(strMai[1]);
                sb.append(", ");
            }
            if (xi.level > 0) {
                sb.append(strMai[3]);
                sb.append(", ");
            }

            Mai xian = mMais.get(2);
            Mai ruan = mMais.get(3);
            if (xian.level > 0) {
                sb.append(strMai[4]);
                sb.append(", ");
            }
            if (ruan.level > 0) {
                sb.append(strMai[5]);
                sb.append(", ");
            }

            Mai fu = mMais.get(4);
            Mai chen = mMais.get(5);
            if (fu.level > 0) {
                sb.append(strMai[6]);
                sb.append(", ");
            }
            if (chen.level > 0) {
                sb.append(strMai[7]);
                sb.append(", ");
            }

            Mai shu = mMais.get(0);
            Mai chi = mMais.get(1);
            if (shu.level > 0) {
                sb.append(strMai[8]);
                sb.append(", ");
            }
            if (chi.level > 0) {
                sb.append(strMai[9]);
                sb.append(", ");
            }
        } else {
            // Reached only when no level is positive. If the levels at 6 and 7 are both zero, the
            // larger value picks the label and a tie goes to slot 0: values 300 and 500 give slot
            // 2, "平细". A negative level at 6 or 7 yields "".
            if (hua.level == 0 && xi.level == 0) {
                if (hua.value >= xi.value) {
                    sb.append(strMai[0]);
                } else {
                    sb.append(strMai[2]);
                }
                sb.append(", ");
            }
        }
        // Deleting the comma of the last ", " leaves a trailing space; for example, "Wiry, Deep, "
        // becomes "Wiry, Deep ". Readings that name no pulse give "".
        return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 2).toString();
    }

    /**
     * Same rules and order as toString, but labels come from strMaiEn; with only entry 6 positive
     * the result is "Rolling " with its trailing space.
     */
    public String toStringEn() {
        StringBuffer sb = new StringBuffer();
        boolean isHealthy = true;
        for (Mai mai : mMais) {
            if (mai.level > 0) {
                isHealthy = false;
                break;
            }
        }

        Mai hua = mMais.get(6);
        Mai xi = mMais.get(7);
        if (!isHealthy) {
            if (hua.level > 0) {
                sb.append(strMaiEn[1]);
                sb.append(", ");
            }
            if (xi.level > 0) {
                sb.append(strMaiEn[3]);
                sb.append(", ");
            }

            Mai xian = mMais.get(2);
            Mai ruan = mMais.get(3);
            if (xian.level > 0) {
                sb.append(strMaiEn[4]);
                sb.append(", ");
            }
            if (ruan.level > 0) {
                sb.append(strMaiEn[5]);
                sb.append(", ");
            }

            Mai fu = mMais.get(4);
            Mai chen = mMais.get(5);
            if (fu.level > 0) {
                sb.append(strMaiEn[6]);
                sb.append(", ");
            }
            if (chen.level > 0) {
                sb.append(strMaiEn[7]);
                sb.append(", ");
            }

            Mai shu = mMais.get(0);
            Mai chi = mMais.get(1);
            if (shu.level > 0) {
                sb.append(strMaiEn[8]);
                sb.append(", ");
            }
            if (chi.level > 0) {
                sb.append(strMaiEn[9]);
                sb.append(", ");
            }
        } else {
            if (hua.level == 0 && xi.level == 0) {
                if (hua.value >= xi.value) {
                    sb.append(strMaiEn[0]);
                } else {
                    sb.append(strMaiEn[2]);
                }
                sb.append(", ");
            }
        }
        return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 2).toString();
    }

    public boolean isHasKongShi() {
        return hasKongShi;
    }
}
