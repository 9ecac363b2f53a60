/*
 * Plain data holder that the preview reads; its public fields are set directly, with no checks or
 * defaults.
 */
package unnamed;

import java.util.Map;

/**
 * What the preview draws for one material: type 2 is glasses with a background image.
 */
public class RenderModel {

    public int type;
    public String filePath;
    public Map<String, String> extra;
    public String renderParam;
    public String backgroundFilePath;
}
