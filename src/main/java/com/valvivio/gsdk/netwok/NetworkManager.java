package com.valvivio.gsdk.netwok;

import android.util.Log;

import com.valvivio.gsdk.api.APIInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends BasicAPI's requests to the back end and reads its replies. It never throws: a failure
 * comes back as code -1 with the exception's message.
 */
public class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();
    private static final int TIMEOUT_MS = 10000;

    /**
     * Starts empty, so a needSession request sent before setHttpSession carries an empty session
     * header.
     */
    private volatile String httpSession = "";

    public static NetworkManager getInstance() {
        return instance;
    }

    public void setHttpSession(String session) {
        httpSession = session;
    }

    /**
     * Opens a connection to the current host plus path and sends body, when there is one, as
     * JSON. A connection that could not be sent to is still returned: reading its reply fails
     * again and gives the error. Only a URL that cannot be built gives null.
     */
    public HttpURLConnection createLWHttpRequest(String path, String body, HttpMethod method, boolean needSession) {
        HttpURLConnection conn = null;
        try {
            // The host is read on every request, so a change of the debug flag applies from the
            // next call.
            String host = APIInfo.isDebug() ? APIInfo.getDebugHost() : APIInfo.getHost();
            conn = (HttpURLConnection) new URL(host + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method.verb);
            if (needSession) {
                conn.setRequestProperty("session", httpSession);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Writing the body already sends the request; processLWHttpResponse reads the
                // reply afterwards.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            Log.e("LWSDK", "request " + path + " failed: " + e.getMessage());
        }
        return conn;
    }

    public LWHttpResponse processLWHttpResponse(HttpURLConnection conn, boolean enveloped) {
        return processLWHttpResponse(conn, enveloped, false);
    }

    /**
     * An enveloped reply is {"code", "msg", "data"}: object data goes to data, any other value to
     * strData as text. A plain reply gives code 0 for HTTP 200 (else the status), the body as
     * strData, and as data when it is a JSON object. printBody logs the reply.
     */
    public LWHttpResponse processLWHttpResponse(HttpURLConnection conn, boolean enveloped, boolean printBody) {
        LWHttpResponse resp = new LWHttpResponse();
        if (conn == null) {
            resp.code = -1;
            resp.message = "no connection";
            return resp;
        }
        try {
            int status = conn.getResponseCode();
            // A status of 400 or more reads the error stream, which can be null; readAll turns
            // that into an empty body.
            String body = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (printBody) {
                Log.i("LWSDK", conn.getURL().getPath() + " -> " + body);
            }
            if (enveloped) {
                JSONObject json = new JSONObject(body);
                // getInt throws on a missing or non-numeric code, and the catch below turns that
                // into code -1.
                resp.code = json.getInt("code");
                resp.message = json.optString("msg");
                Object data = json.opt("data");
                if (data instanceof JSONObject) {
                    resp.data = (JSONObject) data;
                } else if (data != null && data != JSONObject.NULL) {
                    resp.strData = String.valueOf(data);
                }
            } else {
                // Every status but 200 becomes the code, so 201 gives 201, not 0.
                resp.code = status == HttpURLConnection.HTTP_OK ? 0 : status;
                resp.strData = body;
                // A body that starts with "{" but is not valid JSON throws, which turns even a 200
                // into code -1.
                if (body.trim().startsWith("{")) {
                    resp.data = new JSONObject(body);
                }
            }
        } catch (Exception e) {
            resp.code = -1;
            resp.message = e.getMessage();
        } finally {
            // The connection is disconnected in every case, so it can be processed only once.
            conn.disconnect();
        }
        return resp;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // The stream is closed here, also when a read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The bytes are collected first and decoded once, so a UTF-8 character split across
            // two reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
