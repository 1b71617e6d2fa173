/*
 * Fields are plain strings; HttpUtil compares code as text, such as "200".
 */
package com.lanrinex.tyusbsdk.pulse.bean;

/**
 * One backend answer as ResponseParser reads it. data is the raw text of "data", or null when the
 * answer has none.
 */
public class BaseBean {
    public String code;
    public String message;
    public String data;
}
