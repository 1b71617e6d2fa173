/*
 * Extends IMeasureListener with an onPulseResult overload that adds a heat-map string;
 * implementers must provide both the five-argument and six-argument versions.
 */
package com.weldelio.ble;

import com.weldelio.bean.SanBuJiuHou;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;

import java.util.ArrayList;

public interface IMeasureListenerHeatMap extends IMeasureListener {

    void onPulseResult(Pulsebean mPulseBean, PulseFigure mPulseFigure, ArrayList<SanBuJiuHou> tagList,
                       PulseCharacter mPulseCharacter, TotalPulse mTotalPulse, String heatMapData);
}
