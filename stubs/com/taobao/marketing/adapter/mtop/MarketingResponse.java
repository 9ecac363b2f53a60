// Stand-in for the mtop adapter's response (see README: Stand-ins).
package com.taobao.marketing.adapter.mtop;

import java.util.Map;

/**
 * Stand-in for the mtop adapter's response: the fields that BaseRequest reads, nothing more.
 */
public class MarketingResponse {

    public int httpCode;
    public byte[] byteData;
    public Map<String, Object> data;
    public String errorCode;
    public String errorMsg;
    public String jsonData;
}
