package com.lanrinex.tyusbsdk.pulse.net;

/**
 * 网络请求接口(可扩展)
 */

public interface TokenOverDueHttpImpl<T> extends HttpImpl<T>{
    //加载完成，成功响应
    @Override
    void showResponse(T model);

    //加载失败，网络失败
    @Override
    void showError(String msg);

    //token 过期，重新登陆
    void overdue();
}
