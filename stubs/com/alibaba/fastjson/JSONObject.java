// Stand-in for fastjson's JSONObject (see README: Stand-ins).
package com.alibaba.fastjson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for fastjson's JSONObject: a Map whose parsing is handed on to org.json. Nested
 * objects become JSONObject and arrays become List.
 */
public class JSONObject extends HashMap<String, Object> {

    public static JSONObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return toMap(new org.json.JSONObject(text));
        } catch (JSONException e) {
            // Malformed JSON throws IllegalArgumentException wrapping org.json's JSONException in
            // this stub, unlike fastjson, which throws its own JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    private static JSONObject toMap(org.json.JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, toValue(source.get(key)));
        }
        return result;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof org.json.JSONObject) {
            return toMap((org.json.JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Nested arrays become a plain ArrayList in this stub, unlike fastjson, where they are
            // JSONArray.
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }
}
