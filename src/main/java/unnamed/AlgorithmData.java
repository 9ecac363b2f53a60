/*
 * Holds the algorithm version, download URL and md5 that parseAlgorithmData fills in.
 */
package unnamed;

public class AlgorithmData extends BaseData {

    public String version;
    public String fileUrl;
    public String md5;
}
