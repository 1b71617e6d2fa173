/*
 * A single instance sends every backend call through one shared queue. getRequestQueue must run
 * first to build that queue. Each public method names a path and an optional JSON body and passes
 * them to send. send builds a StringRequest against the configured backend address, and deliver
 * turns the parsed answer into exactly one callback. check does not store the token itself;
 * AuthorizationValue holds whatever was last assigned to it, and getHeaders reads it only when
 * Volley sends the request.
 */
package com.lanrinex.tyusbsdk.pulse.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.lanrinex.tyusbsdk.USBDataTemp;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.BaseBean;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParam;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParamTen;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend's requests, sent through one Volley queue to the backend address of the settings.
 * Every answer is read with ResponseParser and reaches the callback on the main thread.
 */
public class HttpUtil {

    private static final HttpUtil INSTANCE = new HttpUtil();

    /**
     * The session token; every request but check sends it as the Authorization header.
     */
    public static String AuthorizationValue = "";

    private RequestQueue queue;
    /**
     * The application context the queue was built for; it is compared by identity to notice a new
     * application.
     */
    private Context queueContext;

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Readies the request queue for the application of context; a new application (as each
     * Robolectric test has) gets a new queue. Answers are never cached. The queue is built
     * without Volley.newRequestQueue, whose class loads the Apache HTTP client.
     */
    public HttpUtil getRequestQueue(Context context) {
        Context app = context.getApplicationContext();
        // The queue is built on first use or when the application has changed; the same
        // application keeps reusing the running queue.
        if (queue == null || queueContext != app) {
            if (queue != null) {
                // The old queue is stopped so its dispatcher threads end before it is replaced.
                queue.stop();
            }
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            queueContext = app;
        }
        return this;
    }

    /**
     * Asks for a session token for the app id and uid of the settings; showResponse(token).
     */
    public void check(HttpImpl<String> impl) {
        JSONObject body = new JSONObject();
        try {
            body.put("appId", LanrinexManager.getInstance().getAppId());
            body.put("uid", LanrinexManager.getInstance().getUid());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Path "token" is the one request that getHeaders sends without Authorization, since it is
        // the request that obtains the token.
        send(Request.Method.POST, "token", body, impl);
    }

    /** A new measure id. */
    public void getUUID(TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.GET, "measure/uuid", null, impl);
    }

    /** Saves a BLE record. */
    public void saveMai(PulseParam param, TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.POST, "measure/save", toJson(param), impl);
    }

    /** Saves a BLE record with its heat-map URL. */
    public void saveHeatMapMai(PulseParam param, TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.POST, "measure/saveHeatMap", toJson(param), impl);
    }

    /** Saves a USB record. */
    public void measurePulseSave(PulseParamTen param, TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.POST, "measure/saveTen", toJson(param), impl);
    }

    /**
     * The result of a measure id as JSON with measure_result, or null while it is not ready.
     */
    public void getResultStatus(String measureId, TokenOverDueHttpImpl<String> impl) {
        // The id is joined by string concatenation, so a null id is sent as the text "null".
        send(Request.Method.GET, "measure/result?measureId=" + measureId, null, impl);
    }

    /** getResultStatus for the USB measure id of USBDataTemp. */
    public void getMeasurePulseResult(TokenOverDueHttpImpl<String> impl) {
        // Reads measure_id at call time, so it must already be set in USBDataTemp; after clear()
        // it is null.
        getResultStatus(USBDataTemp.getInstance().measure_id, impl);
    }

    /**
     * The combined id of one or two measure ids; either may be null.
     */
    public void saveCombined(String leftId, String rightId, TokenOverDueHttpImpl<String> impl) {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null id is left out of the
            // body.
            body.put("leftId", leftId);
            body.put("rightId", rightId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(Request.Method.POST, "combined/save", body, impl);
    }

    /** The description of a combined id. */
    public void getCombinedDesc(String combinedId, TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.GET, "combined/desc?combinedId=" + combinedId, null, impl);
    }

    /** The report of a combined id. */
    public void getCombinedReport(String combinedId, TokenOverDueHttpImpl<String> impl) {
        send(Request.Method.GET, "combined/report?combinedId=" + combinedId, null, impl);
    }

    private void send(int method, final String path, final JSONObject body, final HttpImpl<String> impl) {
        // The URL is the backend address followed by the path, so backend address B/ and path
        // measure/uuid give B/measure/uuid. A success is parsed and delivered, and a Volley error
        // reaches showError in its string form.
        StringRequest request = new StringRequest(method, LanrinexManager.getConfig().backendUrl + path,
                response -> deliver(ResponseParser.parse(response), impl),
                error -> impl.showError(String.valueOf(error))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The path is compared exactly, so only check goes without the token.
                if (!"token".equals(path)) {
                    headers.put("Authorization", AuthorizationValue);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body, as in the GET calls, sends no body; otherwise the JSON text goes
                // out as UTF-8 bytes.
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        // queue is null until getRequestQueue has run, so that call must come before any request.
        queue.add(request);
    }

    /**
     * Code 200 gives showResponse(data), 401 (token expired) gives overdue() to callers that
     * handle it, any other code showError(message).
     */
    @SuppressWarnings("unchecked")
    private static void deliver(BaseBean bean, HttpImpl<String> impl) {
        // Codes are compared as strings, so a null code falls through to showError.
        if ("200".equals(bean.code)) {
            impl.showResponse(bean.data);
        } else if ("401".equals(bean.code) && impl instanceof TokenOverDueHttpImpl) {
            ((TokenOverDueHttpImpl<String>) impl).overdue();
        } else {
            // A 401 also lands here when impl is a plain HttpImpl, such as the one passed to
            // check.
            impl.showError(bean.message);
        }
    }

    /**
     * The bean's public fields as JSON; null fields are left out, arrays become JSON arrays.
     */
    private static JSONObject toJson(Object bean) {
        JSONObject json = new JSONObject();
        try {
            // getFields returns only public fields, inherited ones included, so a bean's private
            // fields are never sent.
            for (Field field : bean.getClass().getFields()) {
                Object value = field.get(bean);
                // Static fields are skipped, and null values are dropped so the key is absent
                // instead of holding JSON null.
                if (!Modifier.isStatic(field.getModifiers()) && value != null) {
                    // wrap turns arrays and collections into a JSONArray and keeps strings and
                    // numbers as they are.
                    json.put(field.getName(), JSONObject.wrap(value));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
