/*
 * Asks the server whether this device model, Android SDK level and business type are supported,
 * and reads the yes-or-no answer from the reply's result entry.
 */
package unnamed;

import android.os.Build;

import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SupportRequest extends BaseRequest {

    private String businessType = "";

    public SupportRequest(String businessType) {
        apiName = "mtop.latour.dresser.support";
        this.businessType = businessType;
    }

    public boolean requestSupport(ResponseCallback callback) {
        return execute(buildSupportParams(), callback);
    }

    /**
     * All four values travel as one JSON string under the map key; if building it throws, the map
     * goes out empty.
     */
    private HashMap<String, Serializable> buildSupportParams() {
        HashMap<String, Serializable> paramMap = new HashMap<>();
        try {

            JSONObject param = new JSONObject();
            param.put("phoneType", Build.MODEL);
            param.put("osVersion", Build.VERSION.SDK_INT);
            // The same fixed 5.0 that DataManager sends as its base algorithm version.
            param.put("soVersion", "5.0");
            param.put("bizId", businessType);
            paramMap.put("map", param.toString());

        } catch (Exception e) {

        }
        return paramMap;
    }

    /**
     * Non-null data without a truthy "result" counts as unsupported. response itself must be
     * non-null.
     */
    public static boolean parseSupportResult(MagicMirrorResponse response) {
        Map<String, Object> param = response.getData();
        if (param != null) {
            return FileHelper.toBoolean(param.get("result"));
        }
        return false;
    }

}
