/*
 * Downloads one URL into a directory, resuming from a partial temp file. Every constructor checks
 * its arguments in setConfig and then runs downloadTask at once, so the whole transfer runs on the
 * calling thread before the constructor returns. downloadTask builds a temp path and a final path
 * from OKHttp.getUrlInfo. It then compares the temp file's length with the size the server
 * reports, or with a configured size, and either finishes at once or calls download to fetch the
 * rest. downloadFinish moves the temp file to the save path on success and calls onFinish or
 * onFail on the listener, which also gets progress and can stop the transfer through isBreak.
 */
package com.ixlalia.download;

import android.util.Log;

import com.ixlalia.base.WtFile;
import com.ixlalia.http.OKHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class Download {
    String TAG = "Download";
    String mFormat = "wttemp";//temp保存的扩展名
    /**
     * Total size used when the server reports none. -1 means unknown, and only the DownloadConfig
     * constructor sets it.
     */
    int mSize = -1;
    /**
     * Connect timeout in milliseconds. It stays 10000 when a timeout of 0 or less is passed.
     */
    int mTimeout = 10000;
    /**
     * mTemp, when set, replaces the URL's base name for the temp file only.
     */
    String mUrl = null, mDir = null, mTemp = null;
    DownloadListener mListener = null;

    /**
     * Both paths are filled by downloadTask before downloadFinish reads them.
     */
    String mTempPath = null, mSavePath = null;

    public Download(String url, String dir) {
        this(url, dir, null, 0, null);
    }
    public Download(String url, String dir, int timeout) {
        this(url, dir, null, timeout, null);
    }
    public Download(String url, String dir, String temp) {
        this(url, dir, temp, 0, null);
    }
    public Download(String url, String dir, DownloadListener listener) {
        this(url, dir, null, 0, listener);
    }
    public Download(String url, String dir, int timeout, DownloadListener listener) {
        this(url, dir, null, timeout, listener);
    }
    public Download(String url, String dir, String temp, DownloadListener listener) {
        this(url, dir, temp, 0, listener);
    }

    /**
     * If validation fails, only a log line results. No listener callback fires, because mListener
     * is still null.
     */
    public Download(String url, String dir, String temp, int timeout, DownloadListener listener) {
        if (setConfig(url, dir, temp, timeout, listener)) {
            downloadTask();
        }
    }
    public Download(DownloadConfig config, DownloadListener listener) {
        if (setConfig(config.url, config.dir, config.temp, config.timeout, listener)) {
            // The configured size is set after validation and before the transfer, so it serves as
            // the fallback total.
            mSize = config.size;
            downloadTask();
        }
    }

    /**
     * Only null is rejected. Empty strings pass and fail later during path lookup.
     */
    boolean setConfig(String url, String dir, String temp, int timeout, DownloadListener listener) {
        if (url == null) {
            error("url cannot be empty!");
            return false;
        }
        if (dir == null) {
            error("dir cannot be empty!");
            return false;
        }
        mUrl = url;
        mDir = dir;
        mTemp = temp;
        mListener = listener;
        mTimeout = timeout <= 0 ? mTimeout : timeout;
        return true;
    }

    void error(String msg) {
        error(msg, null);
    }
    void error(String msg, Exception e) {
        Log.e("IxlaLia", TAG + ": " + msg, e);
    }

    /**
     * With fullname "a.apk" and dir "/d/", this gives "/d/a.apk.wttemp". With mTemp "pkg" and
     * format "apk", it gives "/d/pkg.apk.wttemp". Each failure branch falls through to the last
     * log line and returns null.
     */
    String getTempPath() {
        Map<String, String> info = OKHttp.getUrlInfo(mUrl).get("info");
        if (info != null) {
            String fullname = info.get("fullname");
            if (mTemp != null) {//为临时文件指定命名
                String format = info.get("format");
                if (format == null) {
                    error("getTempPath error: get url format fail!");
                    return null;
                }
                fullname = mTemp + "." + format;
            }
            if (fullname != null) {
                String dir = getSaveDir();
                if (dir != null) {
                    return dir + fullname + "." + mFormat;
                } else {
                    error("getTempPath error: get saveDir fail!");
                }
            } else {
                error("getTempPath error: get url fullname fail!");
            }
        }
        error("getTempPath error: get url info fail!");
        return null;
    }

    /**
     * Always uses the URL's own fullname, ignoring mTemp, so the temp file is renamed to the URL's
     * name.
     */
    String getSavePath() {
        Map<String, String> info = OKHttp.getUrlInfo(mUrl).get("info");
        if (info != null) {
            String fullname = info.get("fullname");
            if (fullname != null) {
                String dir = getSaveDir();
                if (dir != null) {
                    return dir + fullname;
                } else {
                    error("getSavePath error: get saveDir fail!");
                }
            } else {
                error("getSavePath error: get url fullname fail!");
            }
        }
        error("getSavePath error: get url info fail!");
        return null;
    }

    /**
     * The directory goes through the same getUrlInfo parsing, and its "path" entry gets a trailing
     * separator: "/d" becomes "/d/".
     */
    String getSaveDir() {
        Map<String, String> info = OKHttp.getUrlInfo(mDir).get("info");
        if (info != null) {
            String path = info.get("path");
            if (path != null) {
                return path.endsWith(File.separator) ? path : path + File.separator;
            }
        }
        return null;
    }

    /**
     * Length as given by available() on a freshly opened stream. A missing or unreadable file
     * gives 0.
     */
    int getFileSize(String filePath) {
        int len = 0;
        if (WtFile.exists(filePath)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                len = fis.available();
            } catch (Exception ignored) {}
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    error("downloadTask fis error: ", e);
                }
            }
        }
        return len;
    }

    /**
     * Uses a separate connection just to read Content-Length. It is -1 when the header is absent
     * and 0 when any exception occurs.
     */
    int getUrlFileSize() {
        int len = 0;
        try {
            URL url = new URL(mUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setUseCaches(false);
            conn.connect();
            len = conn.getContentLength();
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        } catch (Exception ignored) {
        }
        return len;
    }

    /**
     * Ensures the parent directory exists. A path with no separator gives false.
     */
    boolean mkFileDir(String filePath) {
        boolean ret = false;
        int index = filePath.lastIndexOf(File.separator);
        if (index > -1) {
            String dir = filePath.substring(0, index);
            if (WtFile.exists(dir) || WtFile.mkdirs(dir)) {
                ret = true;
            }
        }
        return ret;
    }

    void downloadTask() {
        mTempPath = getTempPath();
        // The temp path and its directory come first, because a failure here must end the task
        // before any network work.
        if (mTempPath == null || !mkFileDir(mTempPath)) {
            downloadFinish(false);
            return;
        }

        mSavePath = getSavePath();
        if (mSavePath == null) {
            downloadFinish(false);
            return;
        }

        int len = getFileSize(mTempPath);

        int size = getUrlFileSize();
        // For example, with a 4000-byte temp file and a server size of 10000, download(4000,
        // 10000, ...) runs. With no size known and a default mSize of -1, a nonempty temp file
        // never matches, so it is always fetched again.
        size = size > 0 ? size : mSize;

        // A complete temp file skips the transfer and goes straight to the rename.
        if (len > 0 && len == size) {
            downloadFinish(true);
            return;
        }

        downloadFinish(download(len, size, mTempPath));
    }

    void downloadFinish(boolean succ) {
        if (succ) {
            // Any file at the save path is cleared before the temp file is renamed onto it.
            WtFile.delete(mSavePath);
            WtFile.rename(mTempPath, mSavePath);
        }
        if (mListener != null) {
            if (succ) {
                mListener.onFinish();
            } else {
                mListener.onFail();
            }
        }
    }

    //从已下载的长度处续传, 追加写入临时文件
    boolean download(int len, int size, String file) {
        boolean succ = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(mUrl);
            URLConnection conn = url.openConnection();
            if (size > 0) {
                // For the example above, the header is "bytes=4000-10000". Without a known total,
                // no range is sent and the full body is expected.
                conn.setRequestProperty("Range", "bytes=" + len + "-" + size);
            }
            conn.setConnectTimeout(mTimeout);
            conn.setUseCaches(false);
            conn.connect();
            // Without a partial answer to the range the whole file comes, and it replaces the
            // earlier bytes.
            if (len > 0 && !(conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                len = 0;
            }

            size = size > 0 ? size : 500;//以防需要下载不定大小的文件而出问题

            if (mListener != null) {
                // The first report carries 0 new bytes, the length already on disk and the total.
                mListener.onProgress(0, len, size);
            }

            is = conn.getInputStream();

            // Appends only when resuming. After the reset above, the temp file is overwritten.
            fos = new FileOutputStream(file, len > 0);
            boolean stopped = false;
            if(is != null) {
                byte[] bs = new byte[1024];
                int readBytes;
                while ((readBytes = is.read(bs)) != -1) {
                    // isBreak is checked after each read and before writing, so the chunk just
                    // read is dropped. The temp file keeps what was written, so a later Download
                    // resumes from there, and this call reports onFail.
                    if (mListener != null && mListener.isBreak()) {
                        stopped = true;
                        break;
                    }
                    len += readBytes;
                    fos.write(bs, 0, readBytes);
                    // The reported total never falls below len. With the 500 fallback and a
                    // 2000-byte body, the first chunk reports 1024 of 1024.
                    if (mListener != null) {
                        //兼容没有给定大小的下载
                        mListener.onProgress(readBytes, len, Math.max(len, size));
                    }
                }
            }
            // True only when the stream ended normally. Any exception leaves it false.
            succ = !stopped;
        } catch (Exception e) {
            error("download error: ", e);
        }
        // Closing happens after the try, so it runs on both success and failure.
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                error("download fos error: ", e);
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                error("download is error: ", e);
            }
        }
        return succ;
    }
}
