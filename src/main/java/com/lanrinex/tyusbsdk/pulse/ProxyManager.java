/*
 * Lets a WebView's report page reach the backend with the session token. A WebView request hook
 * can return the result of interceptWebViewRequest, which copies the page's method and headers
 * onto a new HttpURLConnection, adds the token, and wraps the backend's reply as a
 * WebResourceResponse. Addresses outside the backend, and failures, return null.
 */
package com.lanrinex.tyusbsdk.pulse;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the report page's requests to the backend itself, so they carry the session token.
 */
public class ProxyManager {

    private static final ProxyManager INSTANCE = new ProxyManager();

    public static ProxyManager getInstance() {
        return INSTANCE;
    }

    /**
     * A request to the backend address of the settings is fetched here with the session token
     * (on the WebView's request thread); any other request, or one that cannot be fetched, gives
     * null so the WebView loads it itself.
     */
    public WebResourceResponse interceptWebViewRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!url.startsWith(LanrinexManager.getConfig().backendUrl)) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the copied headers, so it replaces any Authorization header the page sent.
            conn.setRequestProperty("Authorization", HttpUtil.AuthorizationValue);
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the page receives the
            // backend's error body instead of an exception.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            Map<String, String> headers = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, so that entry is skipped;
            // for a repeated header only the first value is kept.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            String type = conn.getContentType() == null ? "text/plain" : conn.getContentType();
            String mime = type.split(";")[0].trim();
            // Example: "text/html; charset=UTF-8" gives mime "text/html" and charset "UTF-8"; with
            // no charset parameter, utf-8 is assumed.
            String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "utf-8";
            // WebResourceResponse rejects an empty reason phrase, so a missing message becomes OK.
            String reason = conn.getResponseMessage() == null || conn.getResponseMessage().isEmpty()
                    ? "OK" : conn.getResponseMessage();
            return new WebResourceResponse(mime, charset, status, reason, headers, body);
        } catch (IOException e) {
            // Any network failure gives null, and the WebView then makes the request itself.
            return null;
        }
    }
}
