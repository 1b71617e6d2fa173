package com.lanrinex.tyusbsdk;

/**
 * Receives the outcome of a finished measurement, set by the caller of the SDK through
 * LanrinexManager.setResultListener.
 */
public interface ResultListener {
    /**
     * @param pr         the stored PulseResult, as its JSON text
     * @param measureId  the combined id of the report
     * @param reportData the report fetched from the backend
     */
    void onResult(String pr, String measureId, String reportData);
}
