/*
 * Reports one file load: source and destination on success, source alone on failure.
 */
package unnamed;

public interface FileLoadListener {

    void onLoadSuccess(String src, String dest);

    void onLoadFailed(String src);
}
