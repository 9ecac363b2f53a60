/*
 * MtopClient calls exactly one of these two methods per request, on the worker thread it starts.
 */
package unnamed;

import com.taobao.marketing.adapter.mtop.MarketingResponse;

/**
 * Receives the adapter's response with the request's requestType.
 */
public interface MtopCallback {

    void onSuccess(int requestType, MarketingResponse response);

    void onError(int requestType, MarketingResponse response);
}
