/*
 * Callbacks a measurement flow reports to: start, live waveform arrays for cun, guan and chi plus
 * a heart value, progress, cancellation, the final result objects, failure and timeout.
 */
package com.weldelio.ble;

import com.weldelio.bean.SanBuJiuHou;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;

import java.util.ArrayList;

public interface IMeasureListener {

    void onStartMeasure();

    void onRealTimeWaveGet(int[] cun, int[] guan, int[] chi, int heart);

    void onProgress(int progress);

    void onCancelMeasure();

    void onPulseResult(Pulsebean mPulseBean, PulseFigure mPulseFigure, ArrayList<SanBuJiuHou> tagList, PulseCharacter mPulseCharacter, TotalPulse mTotalPulse);

    /**
     * Failure still hands over a Pulsebean.
     */
    void onMeasureFailed(Pulsebean mPulseBean);

    void onTimeOut();
}
