/*
 * Common path for server requests: a subclass sets apiName, builds a parameter map and calls
 * execute. execute wraps the map into a MarketingRequest and sends it through the MtopClient
 * singleton. Replies come back as MarketingResponse and are converted field by field into
 * MagicMirrorResponse before they reach the caller's ResponseCallback.
 */
package unnamed;

import com.taobao.magicmirror.data.network.MagicMirrorResponse;
import com.taobao.marketing.adapter.mtop.MarketingRequest;
import com.taobao.marketing.adapter.mtop.MarketingResponse;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseRequest {

    protected String apiName = "";
    protected String apiVersion = "1.0";
    protected boolean needLogin = false;

    /**
     * Returns false whatever happens, so success or failure is reported only through the
     * callback's onSuccess or onError.
     */
    protected boolean execute(Map<String, Serializable> param, final ResponseCallback callback) {
        MarketingRequest request = buildRequest(param);
        MtopClient.getInstance().sendRequest(new MtopCallback() {
            @Override
            public void onSuccess(int requestType, MarketingResponse response) {
                callback.onSuccess(requestType, toMagicMirrorResponse(response));
            }

            @Override
            public void onError(int requestType, MarketingResponse response) {
                callback.onError(requestType, toMagicMirrorResponse(response));
            }
        }, request);

        return false;
    }

    public MagicMirrorResponse toMagicMirrorResponse(MarketingResponse response) {
        MagicMirrorResponse magicMirrorResponse = new MagicMirrorResponse();
        magicMirrorResponse.setHttpCode(response.httpCode);
        magicMirrorResponse.setByteData(response.byteData);
        magicMirrorResponse.setData(response.data);
        magicMirrorResponse.setErrorCode(response.errorCode);
        magicMirrorResponse.setErrorMsg(response.errorMsg);
        magicMirrorResponse.setJsonData(response.jsonData);
        return magicMirrorResponse;
    }

    private MarketingRequest buildRequest(Map<String, Serializable> param) {
        MarketingRequest request = new MarketingRequest();
        request.apiName = apiName;
        request.apiVersion = apiVersion;
        request.needLogin = needLogin;
        // requestType is taken from this request object's hashCode rather than set by the
        // subclass.
        request.requestType = request.hashCode();
        request.paramMap = param;
        return request;
    }

}
