/*
 * Holds one heart value and three int wave arrays for cun, guan and chi, which the constructor
 * keeps by reference.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

//波形
public class RealtimeWaveItem {
    public int heart;
    public int[] waveCun;
    public int[] waveGuan;
    public int[] waveChi;

    public RealtimeWaveItem(int heart, int[] waveCun, int[] waveGuan, int[] waveChi) {
        this.heart = heart;
        this.waveCun = waveCun;
        this.waveGuan = waveGuan;
        this.waveChi = waveChi;
    }


}
