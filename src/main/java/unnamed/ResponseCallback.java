/*
 * Receives a converted server reply with the request's type, on success or on error.
 */
package unnamed;

import com.taobao.magicmirror.data.network.MagicMirrorResponse;

public interface ResponseCallback {

    void onSuccess(int requestType, MagicMirrorResponse response);

    void onError(int requestType, MagicMirrorResponse response);

}
