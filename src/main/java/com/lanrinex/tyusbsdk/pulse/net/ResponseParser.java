/*
 * Parses a JSON response body into a BaseBean, taking "code" or else "status_code", and "message"
 * or else "msg"; "data" is optional. On a JSONException, such as malformed text or both keys of a
 * pair missing, it prints the trace and returns the bean with only the fields set before the
 * failure.
 */
package com.lanrinex.tyusbsdk.pulse.net;

import com.lanrinex.tyusbsdk.pulse.bean.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    public static BaseBean parse(String response){
        BaseBean baseBean = new BaseBean();
        try {
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.has("code")){
                baseBean.code = jsonObject.getString("code");
            } else {
                baseBean.code = jsonObject.getString("status_code");
            }

            if(jsonObject.has("message")){
                baseBean.message = jsonObject.getString("message");
            } else {
                baseBean.message = jsonObject.getString("msg");
            }

            if(jsonObject.has("data")){
                baseBean.data = jsonObject.getString("data");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseBean;

    }

}
