/*
 * A plain data holder for one measurement's characteristic values: six ints each for cun, guan and
 * chi, with the fields in the same order for every position. Callers fill the fields directly, and
 * toString prints all of them at once.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

/**
 * Characteristic values of cun, guan and chi as the device sends them (amp_max and width are
 * hundredths). The solid fields stay 0 when the device sends no kong-shi values.
 */
public class PulseCharacter {
    /**
     * Stored as the integer received: a value of 125 stands for 1.25, so divide by 100 before
     * showing it. The same rule holds for width.
     */
    public int cun_amp_max;  //寸脉幅度
    public int cun_emerge_force;  //血管应力
    public int cun_width;  //血管粗细
    public int cun_a_w_ratio;  //血管弹性
    public int cun_vital_pres;  //心室本构模型压力
    /**
     * The default of 0 means a missing kong-shi value cannot be told apart from a sent 0.
     */
    public int cun_solid;  //寸脉虚实

    public int guan_amp_max;  //关脉幅度
    public int guan_emerge_force;
    public int guan_width;
    public int guan_a_w_ratio;
    public int guan_vital_pres;
    public int guan_solid;  //关脉虚实

    public int chi_amp_max;  //尺脉幅度
    public int chi_emerge_force;
    public int chi_width;
    public int chi_a_w_ratio;
    public int chi_vital_pres;
    public int chi_solid;  //尺脉虚实

    /**
     * Lists all eighteen fields in declaration order: cun, then guan, then chi.
     */
    @Override
    public String toString() {
        return "PulseCharacter{" +
                "cun_amp_max=" + cun_amp_max +
                ", cun_emerge_force=" + cun_emerge_force +
                ", cun_width=" + cun_width +
                ", cun_a_w_ratio=" + cun_a_w_ratio +
                ", cun_vital_pres=" + cun_vital_pres +
                ", cun_solid=" + cun_solid +
                ", guan_amp_max=" + guan_amp_max +
                ", guan_emerge_force=" + guan_emerge_force +
                ", guan_width=" + guan_width +
                ", guan_a_w_ratio=" + guan_a_w_ratio +
                ", guan_vital_pres=" + guan_vital_pres +
                ", guan_solid=" + guan_solid +
                ", chi_amp_max=" + chi_amp_max +
                ", chi_emerge_force=" + chi_emerge_force +
                ", chi_width=" + chi_width +
                ", chi_a_w_ratio=" + chi_a_w_ratio +
                ", chi_vital_pres=" + chi_vital_pres +
                ", chi_solid=" + chi_solid +
                '}';
    }
}
