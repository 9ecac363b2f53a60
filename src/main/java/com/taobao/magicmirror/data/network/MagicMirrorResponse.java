/*
 * A plain holder filled by setters. Only data, errorCode and errorMsg can be read back; httpCode,
 * byteData and jsonData have setters but no getters.
 */
package com.taobao.magicmirror.data.network;

import java.util.Map;

/**
 * The mtop answer as the library reads it: BaseRequest copies the adapter's response into it.
 */
public class MagicMirrorResponse {

    private int httpCode;
    private byte[] byteData;
    /**
     * The parsed payload; it stays null until setData is called.
     */
    private Map<String, Object> data;
    private String errorCode;
    private String errorMsg;
    private String jsonData;

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
