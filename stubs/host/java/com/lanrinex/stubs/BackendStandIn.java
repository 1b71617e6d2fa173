// Stand-in for the backend (session tokens, measure ids, records, results, combined reports):
// an HTTP server on 127.0.0.1 keeping its state in memory and computing each answer from what it
// was sent. It speaks the API of HttpUtil: every answer is {"code","message","data"}, 200 success,
// 401 token expired, anything else a failure.
package com.lanrinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendStandIn {

    private static final String REPORT_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>Report</title></head><body><h1 id=\"t\">Report</h1><pre id=\"r\"></pre><script>"
            + "var mid = (location.hash.match(/mid=([^&]*)/) || [])[1] || '';"
            + "document.title = document.getElementById('t').textContent = 'Report ' + mid;"
            + "fetch('combined/report?combinedId=' + mid).then(function (r) { return r.json(); })"
            + ".then(function (j) { document.getElementById('r').textContent = j.data || j.message; })"
            + ".finally(function () { if (window.android) android.loadFinished(); });"
            + "</script></body></html>";

    private final String appId;
    private final int port;
    private volatile long tokenLifetimeMillis = 60 * 60 * 1000L;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, JSONObject> records = new HashMap<>();
    private final Map<String, String[]> combined = new HashMap<>();
    private boolean resultsOverridden;
    private String resultData;
    private int resultAsks;
    private HttpServer server;

    /** Serves the app id appId on 127.0.0.1:port. */
    public BackendStandIn(String appId, int port) {
        this.appId = appId;
        this.port = port;
    }

    /** Starts serving; the state kept so far stays, so a stopped stand-in can start again. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A token older than this (now, also one already given) answers 401; 0 expires every token. */
    public void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    /** From now on /measure/result answers data (null: not ready yet) instead of the stored result. */
    public synchronized void setResultData(String data) {
        resultsOverridden = true;
        resultData = data;
    }

    /** How often /measure/result was asked so far. */
    public synchronized int getResultAsks() {
        return resultAsks;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/report.html")) {
            reply(ex, "text/html; charset=utf-8", REPORT_PAGE);
            return;
        }
        JSONObject answer;
        try {
            answer = answer(path, query(ex.getRequestURI().getRawQuery()), read(ex.getRequestBody()),
                    ex.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException e) {
            answer = result(400, "bad request: " + e.getMessage(), null);
        }
        reply(ex, "application/json; charset=utf-8", answer.toString());
    }

    private synchronized JSONObject answer(String path, Map<String, String> q, String body, String token) throws JSONException {
        if (path.equals("/token")) {
            JSONObject b = new JSONObject(body);
            if (!appId.equals(b.optString("appId")) || b.optString("uid").isEmpty()) {
                return result(403, "unknown app id or uid", null);
            }
            String t = UUID.randomUUID().toString();
            tokens.put(t, System.currentTimeMillis());
            return result(200, "ok", t);
        }
        Long issued = token == null ? null : tokens.get(token);
        if (issued == null || System.currentTimeMillis() - issued >= tokenLifetimeMillis) {
            return result(401, "token expired", null);
        }
        switch (path) {
            case "/measure/uuid":
                return result(200, "ok", UUID.randomUUID().toString());
            case "/measure/save":
                return save(new JSONObject(body), "BLE", "appId", "uid");
            case "/measure/saveHeatMap":
                return save(new JSONObject(body), "HEATMAP", "appId", "uid", "heatmap_data_raw_url");
            case "/measure/saveTen":
                return save(new JSONObject(body), "USB", "device_model");
            case "/measure/result": {
                resultAsks++;
                if (resultsOverridden) {
                    return result(200, "ok", resultData);
                }
                JSONObject r = records.get(q.get("measureId"));
                // no data while the record is not stored: the app polls again
                return r == null ? result(200, "not ready", null) : result(200, "ok", new JSONObject()
                        .put("measure_id", r.get("measure_id")).put("measure_result", r.get("measure_result")).toString());
            }
            case "/combined/save": {
                JSONObject b = new JSONObject(body);
                String[] ids = {b.isNull("leftId") ? null : b.getString("leftId"), b.isNull("rightId") ? null : b.getString("rightId")};
                if (ids[0] == null && ids[1] == null) {
                    return result(400, "no measure id", null);
                }
                for (String id : ids) {
                    if (id != null && !records.containsKey(id)) {
                        return result(404, "unknown measure id " + id, null);
                    }
                }
                String cid = "C" + UUID.randomUUID().toString().replace("-", "");
                combined.put(cid, ids);
                return result(200, "ok", cid);
            }
            case "/combined/desc":
            case "/combined/report": {
                String[] ids = combined.get(q.get("combinedId"));
                if (ids == null) {
                    return result(404, "unknown combined id " + q.get("combinedId"), null);
                }
                if (path.equals("/combined/report")) {
                    return result(200, "ok", new JSONObject().put("combinedId", q.get("combinedId"))
                            .put("handStyle", ids[0] != null && ids[1] != null ? "DOUBLE" : ids[0] != null ? "LEFT" : "RIGHT")
                            .put("left", ids[0] == null ? null : records.get(ids[0]))
                            .put("right", ids[1] == null ? null : records.get(ids[1])).toString());
                }
                StringBuilder desc = new StringBuilder();
                for (int i = 0; i < 2; i++) {
                    if (ids[i] != null) {
                        JSONObject r = records.get(ids[i]);
                        desc.append(desc.length() == 0 ? "" : "; ").append(i == 0 ? "left hand: " : "right hand: ")
                                .append(r.getString("kind"))
                                .append(r.has("heart_rate") ? ", heart rate " + r.getInt("heart_rate") : "")
                                .append(", result ").append(r.getInt("measure_result"));
                    }
                }
                return result(200, "ok", desc.toString());
            }
            default:
                return result(404, "no such path " + path, null);
        }
    }

    /**
     * Stores a record that has measure_id, hand and the fields its kind needs. Its measure_result
     * is 1 when its measured values are present (USB: the data file; BLE: heart rate and the pulse
     * readings), else 0.
     */
    private JSONObject save(JSONObject r, String kind, String... needed) throws JSONException {
        for (String field : concat(needed, "measure_id", "hand")) {
            if (r.isNull(field) || r.getString(field).isEmpty()) {
                return result(400, "missing " + field, null);
            }
        }
        boolean measured = kind.equals("USB") ? !r.optString("data_url").isEmpty()
                : r.optInt("heart_rate") > 0 && r.has("shu") && r.has("chi") && r.has("hua") && r.has("xi")
                && r.has("xian") && r.has("ruan") && r.has("fu") && r.has("chen");
        r.put("kind", kind).put("measure_result", measured ? 1 : 0);
        records.put(r.getString("measure_id"), r);
        return result(200, "ok", r.getString("measure_id"));
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A null data is left out, so ResponseParser keeps data null. */
    private static JSONObject result(int code, String message, String data) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
