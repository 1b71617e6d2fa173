/*
 * Immutable pair of code and description, readable only through toString. For example, code 100
 * gives BleException{code=100, description='Timeout Exception Occurred!'}.
 */
package com.lanrinex.pulse.fastble.exception;

/**
 * Why a BLE operation failed: a code (a GATT status, or one of BleManager's own) and a description.
 */
public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
