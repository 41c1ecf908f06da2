/*
 * Holds one crash record: device, build and channel details plus a text log. The fields are public
 * so that Gson can turn the record into JSON and back when CrashRecord stores it and writes the
 * log file.
 */
package com.lorsabex.hcmobile.plugins.crash;

import java.io.Serializable;

/**
 * expires_in holds the epoch seconds at which CrashRecord.add stored the item. CrashRecord uses
 * that number both as the item's preferences key and as its age for expiry.
 */
public class CrashItem implements Serializable {

    /**
     * 主键
     */
    public long expires_in;
    /**
     * 手机型号
     */
    public String mobileType;
    /**
     * 手机品牌
     */
    public String mobileBrand;
    /**
     * 手机操作系统
     */
    public String system;
    /**
     * 发放渠道
     */
    public String channel;
    /**
     * 易动平台应用码
     */
    public String appID;
    /**
     * 手机操作系统版本
     */
    public String systemVersion;
    /**
     * 包名
     */
    public String bundleID;
    /**
     * 是否线上环境 (true 为线上环境   false为非线上环境)
     */
    public boolean isRelease;
    /**
     * 应用版本
     */
    public String appVersion;
    /**
     * 记录时间
     */
    public long recordTime;
    /**
     * 日志内容
     */
    public String logData;

    @Override
    public String toString() {
        // Puts each field on its own line and wraps the string values in single quotes; a null
        // field prints as the word null.
        return "CrashItem{\n" +
                "expires_in=" + expires_in +
                ",\n mobileType='" + mobileType + '\'' +
                ",\n mobileBrand='" + mobileBrand + '\'' +
                ", \nsystem='" + system + '\'' +
                ", \nchannel='" + channel + '\'' +
                ", \nappID='" + appID + '\'' +
                ", \nsystemVersion='" + systemVersion + '\'' +
                ", \nbundleID='" + bundleID + '\'' +
                ", \nisRelease=" + isRelease +
                ", \nappVersion='" + appVersion + '\'' +
                ", \nrecordTime=" + recordTime +
                ", \nlogData='" + logData + '\'' +
                "\n}";
    }
}
