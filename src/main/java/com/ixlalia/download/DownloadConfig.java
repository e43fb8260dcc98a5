package com.ixlalia.download;

/**
 * What Download(DownloadConfig, DownloadListener) fetches: the file at url, saved as dir, through a
 * temp file named after temp; size stands in when the server gives no length; timeout in ms.
 */
public class DownloadConfig {
    public String url = null;
    public String dir = null;
    public String temp = null;
    public int size = -1;
    public int timeout = 0;
}
