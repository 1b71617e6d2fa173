/*
 * An enum with no behavior of its own; a caller picks one of the two constants to choose the kind
 * of measurement.
 */
package com.lanrinex.tyusbsdk;

/**
 * Step measuring runs for a fixed time from the measure command; drop measuring follows the cuff
 * pressure through the RealTimeMeasureStatus states.
 */
public enum MeasureType {
    STEP_TYPE,
    DROP_TYPE
}
