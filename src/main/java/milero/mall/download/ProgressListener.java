package milero.mall.download;

public interface ProgressListener {
    /**
     * @param completedSize 已下载完成的字节数
     * @param totalSize     文件字节数
     */
    void onProgress(int completedSize, int totalSize);
}
