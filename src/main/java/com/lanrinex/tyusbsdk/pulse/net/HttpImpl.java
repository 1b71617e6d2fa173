package com.lanrinex.tyusbsdk.pulse.net;

/**
 * 网络请求接口(可扩展)
 */

public interface HttpImpl<T> {
    //加载完成，成功响应
    void showResponse(T model);

    //加载失败，网络失败
    void showError(String msg);
}
