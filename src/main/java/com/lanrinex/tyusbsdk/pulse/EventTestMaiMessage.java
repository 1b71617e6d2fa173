/*
 * Immutable: the hand type is fixed when the event is built and only read afterwards.
 */
package com.lanrinex.tyusbsdk.pulse;

/**
 * Posted on EventBus to start measuring a hand on MeasureHandsActivity: type 0 left, else right.
 */
public class EventTestMaiMessage {
    private final int type;

    public EventTestMaiMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
