/*
 * Builds the upload record for a pulse measurement. getParams copies device and app identity from
 * its arguments, reads per-position values from a Pulsebean, PulseFigure, PulseCharacter and
 * TotalPulse, scales a few of them, and stamps the current time zone and local time. All four
 * sources are dereferenced without null checks, so each must be non-null and filled before the
 * call. Fields that getParams does not assign keep their initializer values unless a caller
 * changes them on the returned object.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PulseParam {
    /**
     * getParams never assigns this, so it stays the empty string unless set on the returned
     * object.
     */
    public String access_session = "";
    public String measure_id;
    /**
     * getParams keeps this initializer value, as it does for upDownFlag and sortFlag below.
     */
    public String app_name = "20";
    public String appId;
    public String uid;
    public String system_name;
    public String system_version;
    public String device_model;
    public String firmware_version;
    public String hardware_version;
    public String alg_version;
    public String consumer;
    public String provider;
    public int hand;
    public int heart_rate;  //平均心率
    public float cun_xian_ruan;      //寸脉弦-濡
    public float cun_hua_xi;     //寸脉滑-涩
    public float cun_fu_chen;    //寸脉浮-沉
    public float cun_kong_shi;   //寸脉空-实
    public float guan_xian_ruan;     //关脉弦-濡
    public float guan_hua_xi;    //关脉滑-涩
    public float guan_fu_chen;   //关脉浮-沉
    public float guan_kong_shi;     //关脉空-实

    public float chi_xian_ruan;   //尺脉弦-濡
    public float chi_hua_xi;      //尺脉滑-涩
    public float chi_fu_chen;     //尺脉浮-沉
    public float chi_kong_shi;    //尺脉空-实

    public float shu_chi;  //脉体宽窄

    public float cun_amp_max;  //寸脉幅度
    /**
     * The int character fields (emerge_force, a_w_ratio, vital_pres and the three solid fields)
     * are copied unscaled, unlike amp_max and width.
     */
    public int cun_emerge_force;  //血管应力
    public float cun_width;  //血管粗细
    public int cun_a_w_ratio;  //血管弹性
    public int cun_vital_pres;  //心室本构模型压力
    public float guan_amp_max;  //关脉幅度
    public int guan_emerge_force;  //血管应力
    public float guan_width;  //血管粗细
    public int guan_a_w_ratio;  //血管弹性
    public int guan_vital_pres;  //心室本构模型压力
    public float chi_amp_max;  //尺脉幅度
    public int chi_emerge_force;  //血管应力
    public float chi_width;  //血管粗细
    public int chi_a_w_ratio;  //血管弹性
    public int chi_vital_pres;  //心室本构模型压力
    public String cun_desc;   //寸脉描述
    public String guan_desc;  //关脉描述
    public String chi_desc;  //尺脉描述
    public String shuchi_desc;  //脉体描述
    public Object[] shu; //脉描率参数上报
    public Object[] chi;//脉描率参数上报
    public Object[] hua;//脉描率参数上报
    public Object[] xi;//脉描率参数上报
    public Object[] xian;//脉描率参数上报
    public Object[] ruan;//脉描率参数上报
    public Object[] fu;//脉描率参数上报
    public Object[] chen;//脉描率参数上报
    public Object[] shi;//脉描率参数上报
    public Object[] kong;//脉描率参数上报
    public float score; //置信度
    public int cal_qiblood = 1;//计算气血指数
    public int channel_id; //渠道标识 注意：当上报体脉时：属于体脉渠道：0，上报三部脉：属于探头渠道：1
    public int cun_solid; //寸脉虚实
    public int guan_solid;  //关脉虚实
    public int chi_solid;  //尺脉虚实
    public String timezone; //时区
    public String time; //时间
    public int upDownFlag = 0;
    public String sortFlag = "F";
    public String heatmap_data_raw_url;

    /**
     * cgcs in pulseFigure is read by position: entry 0 feeds the cun_* figure fields and shu_chi,
     * entry 1 the guan_* ones and entry 2 the chi_* ones, so it must hold at least three entries.
     * Each xian_ruan, hua_xi, fu_chen and kong_shi field takes only the xian, hua, fu or shi
     * member of its entry.
     */
    public static PulseParam getParams(String appId, String uid, String system_name, String system_version,
                                       String device_model, String consumer, String provider,
                                       Pulsebean data, PulseFigure pulseFigure, PulseCharacter pulseCharacter, TotalPulse totalPulse,
                                       String url, String measure_id, int firmware_version, int hardware_version,
                                       int alg_version, int hand) {
        PulseParam pulseParam = new PulseParam();
        // measure_id and the identity strings are stored as passed, null included.
        pulseParam.measure_id = measure_id;
        pulseParam.appId = appId;
        pulseParam.uid = uid;
        pulseParam.system_name = system_name;
        pulseParam.system_version = system_version;
        pulseParam.device_model = device_model;
        // Integer versions become decimal strings, e.g. 3 becomes "3".
        pulseParam.firmware_version = String.valueOf(firmware_version);
        pulseParam.hardware_version = String.valueOf(hardware_version); //硬件版本号
        pulseParam.alg_version = String.valueOf(alg_version); //算法版本号
        pulseParam.channel_id = 0;//0体脉
        pulseParam.consumer = consumer;
        pulseParam.provider = provider;
        // hand is stored as the caller's int with no range check.
        pulseParam.hand = hand;

        //body
        pulseParam.heart_rate = data.heart_rate;  //平均心率
        // toServerData is called once, and its ten arrays are assigned by reference, so these
        // fields and the PulseToServer result point at the same array objects.
        TotalPulse.PulseToServer pulseToServer = totalPulse.toServerData();
        pulseParam.shu = pulseToServer.shu; //脉描率参数上报
        pulseParam.chi = pulseToServer.chi;//脉描率参数上报
        pulseParam.hua = pulseToServer.hua;//脉描率参数上报
        pulseParam.xi = pulseToServer.xi;//脉描率参数上报
        pulseParam.xian = pulseToServer.xian;//脉描率参数上报
        pulseParam.ruan = pulseToServer.ruan;//脉描率参数上报
        pulseParam.fu = pulseToServer.fu;//脉描率参数上报
        pulseParam.chen = pulseToServer.chen;//脉描率参数上报
        pulseParam.shi = pulseToServer.shi;//脉描率参数上报
        pulseParam.kong = pulseToServer.kong;//脉描率参数上报
        pulseParam.cun_xian_ruan = pulseFigure.cgcs.get(0).xian;      //寸脉弦-濡
        pulseParam.cun_hua_xi = pulseFigure.cgcs.get(0).hua;     //寸脉滑-涩
        pulseParam.cun_fu_chen = pulseFigure.cgcs.get(0).fu;    //寸脉浮-沉
        pulseParam.cun_kong_shi = pulseFigure.cgcs.get(0).shi;   //寸脉空-实
        pulseParam.guan_xian_ruan = pulseFigure.cgcs.get(1).xian;     //关脉弦-濡
        pulseParam.guan_hua_xi = pulseFigure.cgcs.get(1).hua;    //关脉滑-涩
        pulseParam.guan_fu_chen = pulseFigure.cgcs.get(1).fu;   //关脉浮-沉
        pulseParam.guan_kong_shi = pulseFigure.cgcs.get(1).shi;     //关脉空-实

        pulseParam.chi_xian_ruan = pulseFigure.cgcs.get(2).xian;   //尺脉弦-濡
        pulseParam.chi_hua_xi = pulseFigure.cgcs.get(2).hua;      //尺脉滑-涩
        pulseParam.chi_fu_chen = pulseFigure.cgcs.get(2).fu;     //尺脉浮-沉
        pulseParam.chi_kong_shi = pulseFigure.cgcs.get(2).shi;    //尺脉空-实

        // shu_chi comes from entry 0 only, not from the guan or chi entries.
        pulseParam.shu_chi = pulseFigure.cgcs.get(0).shu;  //脉体宽窄

        // Amplitude and width are divided by 100f to give floats, e.g. a raw cun_amp_max of 1234
        // becomes 12.34.
        pulseParam.cun_amp_max = pulseCharacter.cun_amp_max / 100f;  //寸脉幅度
        pulseParam.cun_emerge_force = pulseCharacter.cun_emerge_force;  //血管应力
        pulseParam.cun_width = pulseCharacter.cun_width / 100f;  //血管粗细
        pulseParam.cun_a_w_ratio = pulseCharacter.cun_a_w_ratio;  //血管弹性
        pulseParam.cun_vital_pres = pulseCharacter.cun_vital_pres;  //心室本构模型压力

        pulseParam.guan_amp_max = pulseCharacter.guan_amp_max / 100f;  //关脉幅度
        pulseParam.guan_emerge_force = pulseCharacter.guan_emerge_force;  //血管应力
        pulseParam.guan_width = pulseCharacter.guan_width / 100f;  //血管粗细
        pulseParam.guan_a_w_ratio = pulseCharacter.guan_a_w_ratio;  //血管弹性
        pulseParam.guan_vital_pres = pulseCharacter.guan_vital_pres;  //心室本构模型压力

        pulseParam.chi_amp_max = pulseCharacter.chi_amp_max / 100f;  //尺脉幅度
        pulseParam.chi_emerge_force = pulseCharacter.chi_emerge_force;  //血管应力
        pulseParam.chi_width = pulseCharacter.chi_width / 100f;  //血管粗细
        pulseParam.chi_a_w_ratio = pulseCharacter.chi_a_w_ratio;  //血管弹性
        pulseParam.chi_vital_pres = pulseCharacter.chi_vital_pres;  //心室本构模型压力

        pulseParam.cun_solid = pulseCharacter.cun_solid; //（寸脉虚实）
        pulseParam.guan_solid = pulseCharacter.guan_solid; //（关脉虚实）
        pulseParam.chi_solid = pulseCharacter.chi_solid; //（尺脉虚实）

        // data.desc must be non-null; each description string is copied as is, so a missing text
        // stays null.
        pulseParam.cun_desc = data.desc.cun;   //寸脉描述
        pulseParam.guan_desc = data.desc.guan;  //关脉描述
        pulseParam.chi_desc = data.desc.chi;  //尺脉描述
        pulseParam.shuchi_desc = data.desc.shuchi;  //脉体描述
        // Sets the same value of 1 that the field initializer already gives.
        pulseParam.cal_qiblood = 1;
        pulseParam.score = data.score; //置信度
        // The caller's url is stored unchanged; null stays null.
        pulseParam.heatmap_data_raw_url = url;
        // 时区，"GMT" 前缀换成 "UTC"
        Date date = new Date();
        // On Android the ZZZZ pattern formats the offset in the GMT-08:00 style, which the replace
        // below turns into UTC-08:00.
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ", Locale.US);
        pulseParam.timezone = sdf.format(date).replace("GMT", "UTC");

        // The time is the device's local clock in the default zone, with no offset in the text;
        // the offset is carried only by timezone. A second Date is created here, so the two stamps
        // come from separate clock reads.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        pulseParam.time = sdf2.format(new Date());
        return pulseParam;
    }

    @Override
    public String toString() {
        // Fields are printed in declaration order up to time; upDownFlag, sortFlag and
        // heatmap_data_raw_url are left out. Arrays go through Arrays.toString, which prints null
        // for an unset array.
        return "PP{" +
                "access_session='" + access_session + '\'' +
                ", measure_id='" + measure_id + '\'' +
                ", app_name='" + app_name + '\'' +
                ", appId='" + appId + '\'' +
                ", uid='" + uid + '\'' +
                ", system_name='" + system_name + '\'' +
                ", system_version='" + system_version + '\'' +
                ", device_model='" + device_model + '\'' +
                ", firmware_version='" + firmware_version + '\'' +
                ", hardware_version='" + hardware_version + '\'' +
                ", alg_version='" + alg_version + '\'' +
                ", consumer='" + consumer + '\'' +
                ", provider='" + provider + '\'' +
                ", hand=" + hand +
                ", heart_rate=" + heart_rate +
                ", cun_xian_ruan=" + cun_xian_ruan +
                ", cun_hua_xi=" + cun_hua_xi +
                ", cun_fu_chen=" + cun_fu_chen +
                ", cun_kong_shi=" + cun_kong_shi +
                ", guan_xian_ruan=" + guan_xian_ruan +
                ", guan_hua_xi=" + guan_hua_xi +
                ", guan_fu_chen=" + guan_fu_chen +
                ", guan_kong_shi=" + guan_kong_shi +
                ", chi_xian_ruan=" + chi_xian_ruan +
                ", chi_hua_xi=" + chi_hua_xi +
                ", chi_fu_chen=" + chi_fu_chen +
                ", chi_kong_shi=" + chi_kong_shi +
                ", shu_chi=" + shu_chi +
                ", cun_amp_max=" + cun_amp_max +
                ", cun_emerge_force=" + cun_emerge_force +
                ", cun_width=" + cun_width +
                ", cun_a_w_ratio=" + cun_a_w_ratio +
                ", cun_vital_pres=" + cun_vital_pres +
                ", guan_amp_max=" + guan_amp_max +
                ", guan_emerge_force=" + guan_emerge_force +
                ", guan_width=" + guan_width +
                ", guan_a_w_ratio=" + guan_a_w_ratio +
                ", guan_vital_pres=" + guan_vital_pres +
                ", chi_amp_max=" + chi_amp_max +
                ", chi_emerge_force=" + chi_emerge_force +
                ", chi_width=" + chi_width +
                ", chi_a_w_ratio=" + chi_a_w_ratio +
                ", chi_vital_pres=" + chi_vital_pres +
                ", cun_desc='" + cun_desc + '\'' +
                ", guan_desc='" + guan_desc + '\'' +
                ", chi_desc='" + chi_desc + '\'' +
                ", shuchi_desc='" + shuchi_desc + '\'' +
                ", shu=" + Arrays.toString(shu) +
                ", chi=" + Arrays.toString(chi) +
                ", hua=" + Arrays.toString(hua) +
                ", xi=" + Arrays.toString(xi) +
                ", xian=" + Arrays.toString(xian) +
                ", ruan=" + Arrays.toString(ruan) +
                ", fu=" + Arrays.toString(fu) +
                ", chen=" + Arrays.toString(chen) +
                ", shi=" + Arrays.toString(shi) +
                ", kong=" + Arrays.toString(kong) +
                ", score=" + score +
                ", cal_qiblood=" + cal_qiblood +
                ", channel_id=" + channel_id +
                ", cun_solid=" + cun_solid +
                ", guan_solid=" + guan_solid +
                ", chi_solid=" + chi_solid +
                ", timezone='" + timezone + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
