/*
 * Callbacks reporting download progress, a failure with url, code and message, or the finished url
 * and file path.
 */
package unnamed;

public interface DownloadListener {
    public void onProgress(int progress);

    public void onError(String url, int errorCode, String msg);

    public void onComplete(String url, String filePath);
}
