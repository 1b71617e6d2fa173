/*
 * Builds the upload record for a probe measurement whose float data is referred to by URL.
 * getParams takes session, hand, app and system identity, URL and sort flags from its arguments,
 * and reads the measure id and the device details from the USBDataTemp singleton at call time. The
 * singleton must already hold these values for the current measurement, because whatever it holds
 * at that moment is copied. Time zone and time strings come from QTimeUtil.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import com.lanrinex.tyusbsdk.USBDataTemp;
import com.lanrinex.tyusbsdk.pulse.util.QTimeUtil;

public class PulseParamTen {
    public String session;
    public String device_model;
    public int hand;
    public String alg_version;
    public String hardware_version;
    public String firmware_version;
    public String app_name;
    public String measure_id;
    public String system_name;
    public String consumer;
    public String provider;
    public String system_version;
    public String timezone;
    public String time;
    public String data_url;  //浮点参数URL
    public float score; ///< 置信度
    public int device_version;
    public int channel_id;
    public int upDownFlag;
    public String sortFlag;

    public static PulseParamTen getParams(String access_session,
                                    int hand,
                                    String app_name,
                                    String system_name,
                                    String system_version,
                                    String consumer,
                                    String provider,
                                    String url,
                                    int upDownFlag,
                                    String sortFlag) {
        PulseParamTen pulseParam = new PulseParamTen();
        pulseParam.session = access_session; //token
        // These six singleton values are copied as they stand now; later changes to the singleton
        // do not update this object.
        pulseParam.measure_id = USBDataTemp.getInstance().measure_id; //测量id
        pulseParam.hand = hand; //当前测量的手
        pulseParam.app_name = app_name; //sdk名称
        pulseParam.system_name = system_name;
        pulseParam.system_version = system_version;
        pulseParam.device_version = USBDataTemp.getInstance().device_version; //探头系列
        pulseParam.device_model = USBDataTemp.getInstance().device_model;
        pulseParam.firmware_version = USBDataTemp.getInstance().firmware_version;
        pulseParam.hardware_version = USBDataTemp.getInstance().hardware_version; // 硬件版本号
        pulseParam.alg_version = USBDataTemp.getInstance().alg_version; //算法版本号
        pulseParam.channel_id = 1;//1探头
        pulseParam.timezone = QTimeUtil.getTimeZone();
        pulseParam.time = QTimeUtil.toDatetimeStr();
        pulseParam.consumer = consumer;
        pulseParam.provider = provider;
        pulseParam.data_url = url;
        pulseParam.upDownFlag = upDownFlag;
        pulseParam.sortFlag = sortFlag;
        // score is fixed at 0 here; getParams takes no confidence value for this record.
        pulseParam.score = 0;
        return pulseParam;
    }

    @Override
    public String toString() {
        // upDownFlag and sortFlag are set by getParams but not printed here.
        return "PulseParamTen{" +
                "session='" + session + '\'' +
                ", device_model='" + device_model + '\'' +
                ", hand=" + hand +
                ", alg_version='" + alg_version + '\'' +
                ", hardware_version='" + hardware_version + '\'' +
                ", firmware_version='" + firmware_version + '\'' +
                ", app_name='" + app_name + '\'' +
                ", measure_id='" + measure_id + '\'' +
                ", system_name='" + system_name + '\'' +
                ", consumer='" + consumer + '\'' +
                ", provider='" + provider + '\'' +
                ", system_version='" + system_version + '\'' +
                ", timezone='" + timezone + '\'' +
                ", time='" + time + '\'' +
                ", data_url='" + data_url + '\'' +
                ", score=" + score +
                ", device_version=" + device_version +
                ", channel_id=" + channel_id +
                '}';
    }
}
