/*
 * Event payload holding a battery level passed to its constructor.
 */
package com.weldelio.ble;

public class BatteryEvent {

    public int battery;

    public BatteryEvent(int battery) {
        this.battery = battery;
    }
}
