/*
 * Static helpers with no state: null-aware text checks, conversions of server values that may
 * arrive as text, and a path check.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small checks and conversions for text, server values and paths.
 */
public class FileHelper {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls are equal; null and an empty string are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A Boolean, or the text "true".
     */
    public static boolean toBoolean(Object value) {
        // Anything else is false, including "TRUE" and the number 1.
        return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> toList(Object value) {
        // Returns the same list, not a copy; any non-list, including null, gives null.
        return value instanceof List ? (List<Object>) value : null;
    }

    /**
     * Null for null; every value as text.
     */
    public static HashMap<String, String> toStringMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            // A null value is kept as a null entry under its key, not dropped.
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return result;
    }

    public static boolean isParentDirReady(String path) {
        File parent = new File(path).getParentFile();
        // Checks only the direct parent. A path without one, such as a bare file name, gives
        // false.
        return parent != null && parent.isDirectory();
    }
}
