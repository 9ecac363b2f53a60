/*
 * Asks the server for the current algorithm package, sending a base version, and turns the reply's
 * data entry into an AlgorithmData. The request goes through BaseRequest.execute, so the outcome
 * arrives only through the ResponseCallback. DataManager.fetchAlgorithm then calls
 * parseAlgorithmData on that reply.
 */
package unnamed;

import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class AlgorithmVersionRequest extends BaseRequest {
    public AlgorithmVersionRequest() {
        apiName = "mtop.latour.dresser.getapidata";

    }

    public boolean requestAlgorithm(String baseAlgorithmVersion, ResponseCallback callback) {
        return execute(buildVersionParams(baseAlgorithmVersion), callback);
    }


    private HashMap<String, Serializable> buildVersionParams(String baseAlgorithmVersion) {
        HashMap<String, Serializable> paramMap = new HashMap<>();
        paramMap.put("version", baseAlgorithmVersion);

        return paramMap;
    }

    public static AlgorithmData parseAlgorithmData(MagicMirrorResponse response) {

        if (response == null || response.getData() == null) {
            return null;
        }

        try {
            // A missing data entry throws inside the try and yields null; missing fields come back
            // from optString as empty strings, never null.
            JSONObject resData = new JSONObject(response.getData().get("data").toString());
            if (resData != null) {
                AlgorithmData algorithmData = new AlgorithmData();

                algorithmData.version = resData.optString("version");
                algorithmData.fileUrl = resData.optString("fileUrl");
                algorithmData.md5 = resData.optString("md5");
                return algorithmData;
            }

            return null;
        } catch (Exception e) {

            return null;
        }
    }


}
