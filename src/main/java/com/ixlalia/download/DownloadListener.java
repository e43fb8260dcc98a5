package com.ixlalia.download;

public interface DownloadListener {
    /**
     * Asked before each chunk is written; true stops the download and leaves the temp file.
     */
    boolean isBreak();

    void onProgress(int progress, int downloadSize, int allSize);

    void onFinish();

    void onFail();
}
