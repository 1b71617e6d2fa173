/*
 * One shared instance holds the caller's listeners and the latest pulse result and report, while
 * the settings are read lazily, once per process, from a class-path properties file into a static
 * Config. setPulseResult opens a round and clears the report, and onResult later stores the new
 * report and forwards it to the result listener, so getPulseReport is null between those two
 * calls. getUrl joins the report base address with the token that HttpUtil holds at call time,
 * which is empty before one is assigned.
 */
package com.lanrinex.tyusbsdk.pulse;

import com.lanrinex.tyusbsdk.ResultListener;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facade of the SDK: the settings, the stored pulse result and report, and the caller's result
 * and skip listeners.
 */
public class LanrinexManager {

    private static final LanrinexManager INSTANCE = new LanrinexManager();
    /**
     * Static and shared by every caller; it stays null until the first getConfig, and getConfig is
     * synchronized, so two threads never both build it.
     */
    private static Config config;

    private ResultListener resultListener;
    private SkipInterface skipInterface;
    private String pulseResult;
    private String pulseReport;

    public static LanrinexManager getInstance() {
        return INSTANCE;
    }

    /**
     * The settings, loaded once from the class-path resource /lanrinex.properties.
     */
    public static synchronized Config getConfig() {
        if (config == null) {
            Properties p = new Properties();
            // An IOException while reading becomes an unchecked IllegalStateException, so callers
            // need no checked handling.
            try (InputStream in = LanrinexManager.class.getResourceAsStream("/lanrinex.properties")) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Config c = new Config();
            // A key absent from the file leaves its field null.
            c.backendUrl = p.getProperty("backendUrl");
            c.reportUrl = p.getProperty("reportUrl");
            c.ossEndpoint = p.getProperty("ossEndpoint");
            c.ossBucket = p.getProperty("ossBucket");
            c.ossAccessKeyId = p.getProperty("ossAccessKeyId");
            c.ossAccessKeySecret = p.getProperty("ossAccessKeySecret");
            c.appId = p.getProperty("appId");
            c.uid = p.getProperty("uid");
            // Only delayDisconnect is parsed. A missing key falls back to "0" and surrounding
            // spaces are trimmed. A non-number throws NumberFormatException from this call before
            // config is assigned, so the next call reads the file again.
            c.delayDisconnect = Integer.parseInt(p.getProperty("delayDisconnect", "0").trim());
            config = c;
        }
        return config;
    }

    public String getAppId() {
        return getConfig().appId;
    }

    public String getUid() {
        return getConfig().uid;
    }

    /**
     * Drops the stored pulse result and report.
     */
    public void clearMeasure() {
        pulseResult = null;
        pulseReport = null;
    }

    public void setSkipInterface(SkipInterface skipInterface) {
        this.skipInterface = skipInterface;
    }

    public SkipInterface getSkipInterface() {
        return skipInterface;
    }

    /**
     * Tells the skip listener, if one is set, that the user skipped the measurement.
     */
    public void onSkip() {
        if (skipInterface != null) {
            skipInterface.onSkip();
        }
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * A new result starts a new round, so the report of the previous one is dropped.
     */
    public void setPulseResult(String pulseResult) {
        this.pulseResult = pulseResult;
        this.pulseReport = null;
    }

    public String getPulseResult() {
        return pulseResult;
    }

    public String getPulseReport() {
        return pulseReport;
    }

    /**
     * Keeps the report and hands the result to the result listener, if one is set.
     */
    public void onResult(String pr, String measureId, String report) {
        // The report is kept even when no listener is set, so getPulseReport still returns it
        // afterwards.
        pulseReport = report;
        if (resultListener != null) {
            resultListener.onResult(pr, measureId, report);
        }
    }

    /**
     * The report page of a combined id, under the report base address of the settings.
     */
    public String getUrl(String measureId) {
        // No separator is added, so reportUrl must end with one. Example: reportUrl "R/", id 42,
        // token T and app id A give "R/report.html#/?mid=42&access_session=T&appId=A".
        return getConfig().reportUrl + "report.html#/?mid=" + measureId + "&access_session="
                + HttpUtil.AuthorizationValue + "&appId=" + getAppId();
    }

    /**
     * Told when the user skips the measurement.
     */
    public interface SkipInterface {
        void onSkip();
    }

    /**
     * The settings of lanrinex.properties, one field per key.
     */
    public static class Config {
        public String backendUrl;
        public String reportUrl;
        public String ossEndpoint;
        public String ossBucket;
        public String ossAccessKeyId;
        public String ossAccessKeySecret;
        public String appId;
        public String uid;
        /** Seconds before an idle BLE device is disconnected; 0 disconnects at once. */
        public int delayDisconnect;
    }
}
