/*
 * Sends the requested ids as one bracketed string and turns the reply's data list into
 * CacheDataModel records for DataManager.loadCacheFiles. Each record gets a local path under the
 * model directory and the current algorithm version, and its md5 comes from the feature map.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;
import com.taobao.magicmirror.data.model.CacheDataModel;
import com.taobao.magicmirror.data.network.MagicMirrorResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaterialInfoRequest extends BaseRequest {
    public MaterialInfoRequest() {
        apiName = "mtop.latour.dresser.getdatinfo";
    }

    public boolean requestMaterialInfo(String cspuIdList, ResponseCallback callback) {
        return execute(buildIdParams(cspuIdList), callback);
    }


    private HashMap<String, Serializable> buildIdParams(String cspuIdList) {
        HashMap<String, Serializable> paramMap = new HashMap<>();
        paramMap.put("ids", cspuIdList);

        return paramMap;
    }

    /**
     * Returns null for a missing response, missing data or an empty list, which DataManager treats
     * as a failed request. Null entries are skipped, so the result can be shorter than the list.
     */
    public static ArrayList<CacheDataModel> parseMaterialResponse(MagicMirrorResponse response) {
        if (response == null || response.getData() == null) {
            return null;
        }

        List<Object> result = FileHelper.toList(response.getData().get("data"));
        if (result != null && result.size() > 0) {
            ArrayList<CacheDataModel> cacheData = new ArrayList<>();
            String algorithmVersion = DataManager.getInstance().getAlgorithmVersion();
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i) != null) {
                    CacheDataModel cacheModel = new CacheDataModel();
                    // Each non-null entry must be a JSONObject, and a type, if present, must be a
                    // decimal integer; neither the cast nor parseInt is guarded here.
                    JSONObject jo = (JSONObject) result.get(i);
                    cacheModel.cspuId = jo.getString("id");
                    cacheModel.materialVersion = jo.getString("version");
                    cacheModel.src = jo.getString("location");
                    // 1, the default, is a material; 2 is glasses.
                    if (jo.getString("type") != null) {
                        cacheModel.type = Integer.parseInt(jo.getString("type"));
                    }
                    if (cacheModel.src != null) {
                        // The path is keyed by src like the file cache, so models that share a
                        // location share one file.
                        cacheModel.filePath = StoragePaths.getInstance().getModelDir() + cacheModel.src.hashCode();
                    }

                    cacheModel.extra = FileHelper.toStringMap(JSONObject.parseObject(jo.getString("feature")));
                    // The version is read once before the loop, so every record gets the same
                    // value.
                    cacheModel.algorithmVersion = algorithmVersion;
                    if (cacheModel.extra != null) {
                        cacheModel.md5 = cacheModel.extra.get("md5");
                    }

                    cacheData.add(cacheModel);
                }
            }
            return cacheData;
        }

        return null;
    }
}
