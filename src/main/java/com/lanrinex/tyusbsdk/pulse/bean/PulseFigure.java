/*
 * Holds one hand's figure result as a list of CGC values, one per position, together with an int
 * heart rate. Both toString methods print every field.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import java.util.List;

/**
 * The figure result of one hand: cgcs holds cun, guan and chi in that order, and heartRate is the
 * average heart rate.
 */
public class PulseFigure {
    /**
     * Index 0 is cun, 1 is guan and 2 is chi; the list is null until it is filled.
     */
    public List<CGC> cgcs;
    public int heartRate;

    @Override
    public String toString() {
        return "PulseFigure{" +
                "cgcs=" + cgcs +
                ", heartRate=" + heartRate +
                '}';
    }

    /**
     * One position. shi stays 0 when the device sends no kong-shi value.
     */
    public static class CGC {
        public float xian;  //弦-濡
        public float hua;   //滑-涩
        public float fu;    //浮-沉
        /**
         * Because it is 0 when no value is sent, 0 alone does not show that one was received.
         */
        public float shi;   //空-实
        public float shu;   //脉体宽窄

        @Override
        public String toString() {
            return "CGC{" +
                    "xian=" + xian +
                    ", hua=" + hua +
                    ", fu=" + fu +
                    ", shi=" + shi +
                    ", shu=" + shu +
                    '}';
        }
    }
}
