// Stand-in for the mtop adapter's request (see README: Stand-ins).
package com.taobao.marketing.adapter.mtop;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the mtop adapter's request: the fields that BaseRequest fills, nothing more.
 */
public class MarketingRequest {

    public String apiName;
    public String apiVersion;
    public boolean needLogin;
    public int requestType;
    public Map<String, Serializable> paramMap;
}
