/*
 * Plain fields the caller fills before handing a list to setData; the example puts JSON text in
 * renderParam and free pairs in extra.
 */
package unnamed;

import java.util.Map;

/**
 * A try-on item as the caller hands it to setData.
 */
public class AlgorithmItem {

    public String cspuId;
    public String renderParam;
    public Map<String, String> extra;
}
