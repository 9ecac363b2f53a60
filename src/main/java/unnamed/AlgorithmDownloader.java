/*
 * Contract for starting a download to a local path and cancelling it by the returned task id.
 */
package unnamed;

public interface AlgorithmDownloader {

    public int startDownload(String downloadUrl, String localPath, DownloadListener listener);

    public void cancelTask(int taskId);
}
