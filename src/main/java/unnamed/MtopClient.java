/*
 * Posts a request's parameters as JSON to a gateway address built from the request's API name and
 * version, and reports the outcome through an MtopCallback. getInstance hands out one shared
 * client. sendRequest starts a new thread for each call, so the callback runs on that thread and
 * the caller has to switch threads itself. The response is filled in step by step: status, raw
 * bytes, text, the parsed data object, then error code and message.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;
import com.taobao.marketing.adapter.mtop.MarketingRequest;
import com.taobao.marketing.adapter.mtop.MarketingResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends mtop requests to the gateway named by the system property "mtop.gateway"; there is no
 * default host.
 */
public class MtopClient {

    private static MtopClient instance;

    public static synchronized MtopClient getInstance() {
        if (instance == null) {
            instance = new MtopClient();
        }
        return instance;
    }

    /**
     * Off the caller's thread, POSTs paramMap as JSON to gateway/apiName/apiVersion/. HTTP 200
     * without an errorCode calls onSuccess; anything else, a failed connection too, onError.
     */
    public void sendRequest(final MtopCallback callback, final MarketingRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MarketingResponse response = new MarketingResponse();
                try {
                    // With the property unset the string starts with "null", so the URL
                    // constructor throws and the catch records it.
                    URL url = new URL(System.getProperty("mtop.gateway") + "/" + request.apiName + "/" + request.apiVersion + "/");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(new org.json.JSONObject(request.paramMap).toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    response.httpCode = connection.getResponseCode();
                    // Statuses of 400 and above carry their body on the error stream;
                    // getErrorStream can give null, which readAll turns into an empty array.
                    response.byteData = readAll(response.httpCode < 400 ? connection.getInputStream() : connection.getErrorStream());
                    response.jsonData = new String(response.byteData, StandardCharsets.UTF_8);
                    JSONObject body = JSONObject.parseObject(response.jsonData);
                    // Only an object-valued data field is kept; a string, an array or a missing
                    // data field leaves response.data untouched.
                    if (body.get("data") instanceof Map) {
                        response.data = (JSONObject) body.get("data");
                    }
                    response.errorCode = body.getString("errorCode");
                    response.errorMsg = body.getString("errorMsg");
                } catch (Throwable e) {
                    // Any failure, JSON parsing included, is kept as text in errorMsg; fields set
                    // before the failure keep their values.
                    response.errorMsg = String.valueOf(e);
                }
                // The choice reads only httpCode and errorCode, so it runs the same way after a
                // caught failure.
                if (response.httpCode == 200 && FileHelper.isEmpty(response.errorCode)) {
                    callback.onSuccess(request.requestType, response);
                } else {
                    callback.onError(request.requestType, response);
                }
            }
        }).start();
    }

    /**
     * Drains the stream in 16 KB chunks until read returns -1, then closes it.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) > -1) {
                result.write(buffer, 0, len);
            }
            in.close();
        }
        return result.toByteArray();
    }
}
