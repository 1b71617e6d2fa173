/*
 * Holds the scan rule BleManager reads: service UUIDs become scanner filters, names are checked
 * for each result, and the timeout ends the scan. The Builder writes into a single instance, so
 * build returns that same object, and setters called after build still change it.
 */
package com.lanrinex.pulse.fastble.scan;

import java.util.UUID;

/**
 * What a scan reports: devices advertising one of the service UUIDs (none given: any) whose name
 * contains (fuzzy) or equals one of the names (none given: any), until the timeout in ms.
 */
public class BleScanRuleConfig {

    private UUID[] serviceUuids = new UUID[0];
    private String[] deviceNames = new String[0];
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            // null means no UUID filter, like an empty array; the array is stored as given.
            config.serviceUuids = uuids == null ? new UUID[0] : uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            // Without names, every device passes whatever fuzzy says.
            config.deviceNames = names == null ? new String[0] : names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
