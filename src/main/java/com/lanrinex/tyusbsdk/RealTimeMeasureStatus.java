/*
 * Five constants in declaration order, each with fixed text. ordinal() follows that order, from
 * WAITING_INFLATE at 0 to END_MEASURE at 4.
 */
package com.lanrinex.tyusbsdk;

/**
 * States of a drop measurement, in the order they are passed. The description is shown and spoken.
 */
public enum RealTimeMeasureStatus {
    WAITING_INFLATE("请加压"),
    COMPLETE_INFLATE("加压完成，请保持"),
    START_MEASURE("开始测量"),
    FINISH_MEASURE("测量完成，请放气"),
    END_MEASURE("测量结束");

    private final String description;

    RealTimeMeasureStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
