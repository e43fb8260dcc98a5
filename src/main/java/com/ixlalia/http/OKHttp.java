/*
 * Sends GET and POST requests asynchronously with OkHttp, retries transport failures, and hands
 * the caller a raw Response, the body text or a JSONObject; it also appends query parameters and
 * splits URLs into parts. Every request overload ends in the synchronized send that takes an
 * attempt count, which builds a fresh client from the shared static settings: mTimeOut, mCount and
 * the certificate asset named by mCerName in mActivity's assets. The JSON helpers wrap the text
 * helpers, which wrap the raw response callback. setActivity and setCerName must come before a
 * send for the bundled certificate to apply.
 */
package com.ixlalia.http;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class OKHttp {

    private static Activity mActivity;
    private static String mCerName;
    /**
     * Seconds used for connect, read and write; each send reads it and then resets it to 10, so a
     * value from setTimeOut lasts for one request only.
     */
    private static long mTimeOut = 10;
    private static int mCount = 10;

    private static void error(String error) {
        error(error, null);
    }

    private static void error(String error, Exception e) {
        Log.e("IxlaLia", "OKHttp " + error, e);
    }

    public static void setCount(int count) {
        mCount = count;
    }

    public static void setTimeOut(long timeOut) {
        mTimeOut = timeOut;
    }

    public static void setCerName(String cerName) {
        mCerName = cerName;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * null cannot convert to long, so this resolves to the byte[] and OKResponseCall overload: a
     * GET with no receiver.
     */
    public static void send(final String url) {
        send(url, null, null);
    }

    public static void send(final String url, long timeOut) {
        send(url, null, timeOut);
    }

    public static void send(final String url, final byte[] postBytes) {
        send(url, postBytes, null);
    }

    public static void send(final String url, final OKResponseCall responseCall) {
        send(url, null, responseCall);
    }

    public static void send(final String url, final byte[] postBytes, long timeOut) {
        send(url, postBytes, timeOut, null);
    }

    public static void send(final String url, long timeOut, final OKResponseCall responseCall) {
        send(url, null, timeOut, responseCall);
    }

    public static synchronized void send(final String url, final byte[] postBytes, long timeOut, final OKResponseCall responseCall) {
        // The timeout reaches the builder only through mTimeOut, so it has to be set right before
        // the send that reads it; the lock keeps other sends from resetting it in between.
        setTimeOut(timeOut);
        send(url, postBytes, responseCall);
    }

    /**
     * count is the 1-based attempt number; a new client is built for every attempt, retries
     * included.
     */
    public static synchronized void send(final String url, final byte[] postBytes, int count, final OKResponseCall responseCall) {
        OkHttpClient.Builder httpBuild = new OkHttpClient.Builder();
        httpBuild.connectTimeout(mTimeOut, TimeUnit.SECONDS);
        httpBuild.readTimeout(mTimeOut, TimeUnit.SECONDS);
        httpBuild.writeTimeout(mTimeOut, TimeUnit.SECONDS);
        // Because of this reset, retries use 10 seconds: get(url, 30, cb) gets 30 s on its first
        // attempt and 10 s on each retry, unless setTimeOut runs again in between.
        setTimeOut(10);

        try {
            // Any failure here, including a null mActivity, leaves the builder unchanged;
            // setCertificates, and with it the custom hostname check, applies only when the asset
            // opens.
            httpBuild = setCertificates(httpBuild, mActivity.getAssets().open(mCerName));
        } catch (Exception e) {
            // No bundled certificate: keep the default trust store and hostname verification.
        }

        OkHttpClient httpClient = httpBuild.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // A non-null body makes the request a POST labeled application/msgpack; null leaves it a
        // GET.
        if (postBytes != null) {
            error("send post data = " + Arrays.toString(postBytes));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/msgpack"), postBytes);
            requestBuilder.post(requestBody);
        }

        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
        // thread.
        httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures only. With mCount 10, a failure at count 10 still retries
                // with 11 and the one at 11 gives up, so 11 attempts in all. Giving up hands the
                // receiver null, which callText turns into its fallback string.
                if (count <= mCount) {
                    send(url, postBytes, count + 1, responseCall);
                } else {
                    error("send error: url = " + url, e);
                    if (responseCall != null) {
                        responseCall.onResult(null);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Every HTTP status, including 4xx and 5xx, lands here without a retry. The
                // receiver owns the response and has to close its body; with no receiver it is
                // closed here.
                if (responseCall != null) {
                    responseCall.onResult(response);
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Starts attempt 1 with whatever mTimeOut currently holds.
     */
    public static void send(final String url, final byte[] postBytes, final OKResponseCall responseCall) {
        send(url, postBytes, 1, responseCall);
    }

    public static void get(final String url) {
        send(url);
    }

    public static void get(final String url, long timeOut) {
        send(url, timeOut);
    }

    public static void get(final String url, final OKResponseCall responseCall) {
        send(url, responseCall);
    }

    public static void get(final String url, long timeOut, final OKResponseCall responseCall) {
        send(url, timeOut, responseCall);
    }

    /**
     * Reads the whole body as text whatever the HTTP status is. A null response (every attempt
     * failed), a null body or a read error yields a fixed JSON string with result false, so
     * httpCall never receives null.
     */
    private static void callText(String method, Response response, String url, final OKHttpCall httpCall) {
        if (httpCall != null) {
            try {
                ResponseBody body = response != null ? response.body() : null;
                if (body != null) {
                    httpCall.onResult(body.string());
                } else {
                    error(method + " error: url = " + url);
                    httpCall.onResult("{\"result\":false,\"msg\":\"to text error!\"}");
                }
            } catch (Exception e) {
                error(method + " error: url = " + url, e);
                httpCall.onResult("{\"result\":false,\"msg\":\"to text error!\"}");
            }
        }
    }

    public static void getText(final String url, final OKHttpCall httpCall) {
        getText(url, mTimeOut, httpCall);
    }

    public static void getText(final String url, long timeOut, final OKHttpCall httpCall) {
        send(url, timeOut, response -> callText("getText", response, url, httpCall));
    }

    /**
     * text from callText is never null, so after a network failure the receiver gets the parsed
     * fallback object with result false; null comes only when the body is not JSON, such as an
     * HTML error page.
     */
    private static void callJson(String method, String text, String url, final OKJsonCall dictCall) {
        if (dictCall != null) {
            try {
                dictCall.onResult(new JSONObject(text));
            } catch (Exception e) {
                error(method + " error: url = " + url, e);
                dictCall.onResult(null);
            }
        }
    }

    public static void getJson(final String url, final OKJsonCall dictCall) {
        getJson(url, mTimeOut, dictCall);
    }

    public static void getJson(final String url, long timeOut, final OKJsonCall dictCall) {
        getText(url, timeOut, text -> callJson("getJson", text, url, dictCall));
    }

    public static void post(final String url, final byte[] postBytes) {
        send(url, postBytes);
    }

    public static void post(final String url, final byte[] postBytes, long timeOut) {
        send(url, postBytes, timeOut);
    }

    public static void post(final String url, final byte[] postBytes, final OKResponseCall responseCall) {
        send(url, postBytes, responseCall);
    }

    public static void post(final String url, final byte[] postBytes, long timeOut, final OKResponseCall responseCall) {
        send(url, postBytes, timeOut, responseCall);
    }

    public static void postText(final String url, final byte[] postBytes, final OKHttpCall httpCall) {
        postText(url, postBytes, mTimeOut, httpCall);
    }

    public static void postText(final String url, final byte[] postBytes, long timeOut, final OKHttpCall httpCall) {
        send(url, postBytes, timeOut, response -> callText("postText", response, url, httpCall));
    }

    public static void postJson(final String url, final byte[] postBytes, final OKJsonCall dictCall) {
        postJson(url, postBytes, mTimeOut, dictCall);
    }

    public static void postJson(final String url, final byte[] postBytes, long timeOut, final OKJsonCall dictCall) {
        postText(url, postBytes, timeOut, text -> callJson("postJson", text, url, dictCall));
    }

    public static String addParam(String url, String k, String v) {
        return addParam(url, k, v, true);
    }

    public static String addParam(String url, String k, String v, boolean encode) {
        if (url.contains("http://") || url.contains("https://")) {
            url += url.contains("?") ? "&" : "?";
            if (encode) {
                try {
                    url += k + "=" + URLEncoder.encode(v, "utf-8");
                } catch (Exception e) {
                    url += k + "=" + v;
                }
            } else {
                url += k + "=" + v;
            }
        } else {
            error("url addParam error: url = " + url);
        }
        return url;
    }

    /**
     * If getString throws for a key, the loop stops and the URL with the parameters added so far
     * is returned.
     */
    public static String addParams(String url, JSONObject json) {
        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String k = it.next();
                url = addParam(url, k, json.getString(k));
            }
        } catch (Exception e) {
            error("url addParams error: url = " + url, e);
        }
        return url;
    }

    public static String addParams(String url, Map<String, String> params) {
        for (Map.Entry<String, String> en : params.entrySet()) {
            url = addParam(url, en.getKey(), en.getValue(), true);
        }
        return url;
    }

    public static Map<String, Map<String, String>> getUrlInfo(String url) {
        Map<String, Map<String, String>> urlInfo = new HashMap<>();

        Map<String, String> info = new HashMap<>();

        String[] urlParts = url.split("[?]");
        String http = urlParts[0];

        if (http.endsWith(File.separator)) http = http.substring(0, http.length() - 1);

        int index = http.lastIndexOf(File.separator);

        // The slash of "://" ends the scheme, so a host alone is not taken as a file name.
        if (index >= 0 && !http.startsWith("://", index - 2)) {
            String fullname = http.substring(index + 1);
            // Only a last segment with a dot counts as a file, and it is then cut off the path;
            // "a.tar.gz" gives filename a and format tar.
            if (fullname.contains(".")) {
                info.put("fullname", fullname);

                String[] nameParts = fullname.split("\\.", -1);
                info.put("filename", nameParts[0]);
                info.put("format", nameParts[1]);

                http = http.substring(0, index);
            }
        }

        info.put("path", http);

        boolean hasScheme = false;
        if (http.contains(":///")) {
            String[] schemeParts = http.split(":///");
            info.put("scheme", schemeParts[0]);
            http = schemeParts[1];
            hasScheme = true;
        } else if (http.contains("://")) {
            String[] schemeParts = http.split("://");
            info.put("scheme", schemeParts[0]);
            http = schemeParts[1];
            hasScheme = true;
        }

        // Without a scheme the whole remainder becomes the directory and no host is set.
        if (hasScheme) {
            String host = http;
            int i = host.indexOf(File.separator);
            if (i > -1) {
                host = http.substring(0, i);
                String dir = http.substring(i + 1);
                info.put("directory", dir);
            }
            // A trailing colon leaves no second piece, so the catch just skips the port.
            if (host.contains(":")) {
                String[] hostParts = host.split(":");
                try {
                    host = hostParts[0];
                } catch (Exception ignored) {
                }
                try {
                    info.put("port", hostParts[1]);
                } catch (Exception ignored) {
                }
            }
            info.put("host", host);
        } else {
            info.put("directory", http);
        }

        urlInfo.put("info", info);

        // Any failure drops the whole param map: a URL without ?, or a pair without =, makes
        // urlParts[1] or keyValue[1] throw. Values are not URL-decoded, and a repeated key keeps
        // its last value.
        try {
            Map<String, String> param = new HashMap<>();

            String query = urlParts[1];
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=", -1);
                param.put(keyValue[0], keyValue[1]);
            }

            urlInfo.put("param", param);
        } catch (Exception ignored) {

        }

        return urlInfo;
    }

    /**
     * Each stream becomes a trusted entry under alias 0, 1, ... in an empty in-memory PKCS12 store
     * from the BC provider, so the resulting trust manager accepts only chains ending in these
     * certificates. On failure the error is logged and the default socket factory stays, while the
     * hostname verifier below is installed either way.
     */
    private static OkHttpClient.Builder setCertificates(OkHttpClient.Builder httpBuild, InputStream... certificates) {
        try {
            SSLSocketFactory socketFactory;
            X509TrustManager trustManager;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String key = Integer.toString(index++);
                keyStore.setCertificateEntry(key, certificateFactory.generateCertificate(certificate));
                try {
                    if (certificate != null) certificate.close();
                } catch (Exception ignored) {

                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            sslContext.init(null, trustManagers, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();

            // sslSocketFactory takes this manager together with the factory built from the same
            // managers.
            trustManager = (X509TrustManager) trustManagers[0];
            if (trustManager != null) httpBuild.sslSocketFactory(socketFactory, trustManager);
        } catch (Exception e) {
            error("setCertificates error", e);
        }

        // Accepts only when the session's peer host equals the requested name and a CN in the leaf
        // certificate's subject equals it case-insensitively; subject alternative names are not
        // read.
        httpBuild.hostnameVerifier((hostname, session) -> {
            String host = session.getPeerHost();
            try {
                X509Certificate[] peerCertificates = (X509Certificate[]) session.getPeerCertificates();
                if (peerCertificates != null && peerCertificates.length > 0 && hostname.equalsIgnoreCase(host)) {
                    String name = peerCertificates[0].getSubjectX500Principal().getName();
                    String[] strings = name.split(",");
                    for (String s : strings) {
                        String part = s.trim();
                        if (part.startsWith("CN=") && part.substring(3).trim().equalsIgnoreCase(hostname))
                            return true;
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                error("setCertificates hostnameVerifier error: ", e);
            }
            return false;
        });

        return httpBuild;
    }

}
