/*
 * Lazily created singleton, built through the holder-class idiom, whose public downloader field
 * holds the AlgorithmDownloader used for downloads.
 */
package unnamed;

public class DownloaderHolder {

    private DownloaderHolder() {
    }

    public AlgorithmDownloader downloader;

    public static DownloaderHolder getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {
        public static DownloaderHolder instance = new DownloaderHolder();

        private SingletonHolder() {
        }
    }
}
