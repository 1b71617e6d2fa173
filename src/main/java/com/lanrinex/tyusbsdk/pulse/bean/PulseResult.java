/*
 * Holds one stored measurement entry as five strings, filled in one step by create, and is
 * Serializable so it can be written out whole.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import java.io.Serializable;

public class PulseResult implements Serializable {

    public String measureId;    // 测量Id
    public String pulseUrl;      // 原始数据 文件名
    public String handStyle;    // 左手/右手
    public String createTime;   // 创建时间
    public String pulseResult;  // 测量结果

    public static PulseResult create(String measureId, String pulseUrl, String handStyle, String createTime, String pulseResult) {
        PulseResult pr = new PulseResult();
        pr.measureId = measureId;
        pr.pulseUrl = pulseUrl;
        pr.handStyle = handStyle;
        pr.createTime = createTime;
        pr.pulseResult = pulseResult;
        return pr;
    }

    @Override
    public String toString() {
        // Every field is printed inside double quotes in a JSON-style object, so a null field
        // shows as the text null inside quotes.
        return "{ \"measureId\":\"" + measureId + "\", \"pulseUrl\":\"" + pulseUrl
                + "\", \"handStyle\":\"" + handStyle + "\", \"createTime\":\"" + createTime + "\", \"pulseResult\":\"" + pulseResult + "\"}" ;
    }
}
