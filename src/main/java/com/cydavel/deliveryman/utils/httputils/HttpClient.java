/*
 * Runs HTTP GET and form POST requests on a shared thread pool and hands every outcome back
 * through the main-thread handler sHandler. get and post URL-encode parameters with form, and
 * request opens the connection, writes any body and reads the whole reply as UTF-8. deliver then
 * passes the text on, or parses it with Gson into the callback's bean type. sHandler is set only
 * by the constructor, so an HttpClient must be created before the first request completes.
 */
package com.cydavel.deliveryman.utils.httputils;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：在后台线程发出请求，回调在主线程。
 */
public class HttpClient {

    /**
     * Cached pool: requests may run at the same time, so their callbacks can arrive in any order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Gson sGson = new Gson();
    private static Handler sHandler;

    public HttpClient() {
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static void get(String url, Map<String, String> params, HttpCallBack cb) {
        // With url a?x=1 and {k: v} this requests a?x=1&k=v. A null map sends the url as it is,
        // while an empty map still appends a bare "?".
        request(params == null ? url : url + (url.contains("?") ? "&" : "?") + form(params), null, cb);
    }

    public static void post(String url, Map<String, String> params, HttpCallBack cb) {
        request(url, form(params), cb);
    }

    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are skipped and both sides are URL-encoded, e.g. {a: "x y", b: null}
                // gives a=x+y; the first pair gets no leading "&".
                if (e.getValue() != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return sb.toString();
    }

    private static void request(final String url, final String body, final HttpCallBack cb) {
        sExecutor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // A body turns the request into a POST through setDoOutput; without one it stays a
                // GET.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                // Any status outside 2xx fails as "HTTP <code>", e.g. "HTTP 404", without reading
                // the body.
                if (code / 100 != 2) {
                    fail(cb, "HTTP " + code);
                    return;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                }
                deliver(cb, new String(buf.toByteArray(), UTF_8));
            } catch (Exception e) {
                fail(cb, e.toString());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final HttpCallBack cb, final String text) {
        Class type = cb.getBeanType();
        // A null or Object bean type asks for the raw text through onSuccess(String).
        if (type == null || type == Object.class) {
            sHandler.post(() -> cb.onSuccess(text));
            return;
        }
        Object bean = sGson.fromJson(text, type);
        // Gson yields null for an empty reply, which is reported as a failure; malformed JSON
        // throws and reaches the catch in request.
        if (bean == null) {
            fail(cb, "empty answer");
            return;
        }
        final ResultBean result = new ResultBean();
        result.setBean(bean);
        sHandler.post(() -> cb.onSuccess(result));
    }

    private static void fail(final HttpCallBack cb, final String reason) {
        sHandler.post(() -> cb.onFailure(reason));
    }
}
