/*
 * Plain holder of one pending upload's arguments (the CSV text, the file name, the uid and the
 * OssInterface to report through), so the upload can be started later with the same values.
 */
package com.lanrinex.tyusbsdk;

/**
 * A CSV upload kept until the storage and internet permissions are granted.
 */
public class CsvUploadItem {
    public String uid;
    public TYUsbDeviceActivity.OssInterface ossInterface;
    public String csv;
    public String fileName;

    public CsvUploadItem(String uid, TYUsbDeviceActivity.OssInterface ossInterface, String csv, String fileName) {
        this.uid = uid;
        this.ossInterface = ossInterface;
        this.csv = csv;
        this.fileName = fileName;
    }
}
