package com.ixlalia.base;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONObject;

public class WtFile {

    static Context mContext = null;

    /**
     * loge goes through WtLog and so prints only when WtLog logging is on, while error below calls
     * Log.e directly and always prints.
     */
    static void loge(String msg) {
        WtLog.e("IxlaLia", "WtFile " + msg);
    }

    static void loge(String msg, Exception e) {
        WtLog.e("IxlaLia", "WtFile " + msg, e);
    }

    static void error(String msg) {
        error(msg, null);
    }

    static void error(String msg, Exception e) {
        Log.e("IxlaLia", "WtFile " + msg, e);
    }

    public static void init(Context context) {
        mContext = context;
    }

    public static void clear() {
        mContext = null;
    }

    /**
     * Uses exists, which also accepts asset-only paths; such a path passes this check but fails to
     * open as a file, logs an error and returns null.
     */
    static byte[] readBytes(final String path) {
        if (!exists(path)) {
            loge("readBytes " + path + " error: file does not exist!");
            return null;
        }
        byte[] result = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            result = read(is);
        } catch (Exception e) {
            error("readBytes " + path + " error: ", e);
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Overwrites any existing file; a null data throws NullPointerException inside the try, which
     * is caught, so the result is false.
     */
    public static boolean write(final byte[] data, String fileName) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(data, 0, data.length);
            result = true;
        } catch (Exception e) {
            error("write " + fileName + " error: ", e);
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Parent directories are made only when the file does not yet exist and the name has a
     * separator. For example, "a.txt" with no existing file returns false, while "dir/a.txt" makes
     * "dir" first. exists also counts assets, so a name that matches an asset is written straight
     * to a file path without creating parents.
     */
    public static boolean save(byte[] data, String fileName) {
        if (data != null && fileName != null) {
            if (exists(fileName)) {
                return write(data, fileName);
            } else {
                final int index = fileName.lastIndexOf(File.separator);

                if (index > -1) {
                    if (mkdirs(fileName.substring(0, index))) {
                        return write(data, fileName);
                    }
                }

            }
        }

        return false;
    }

    public static boolean saveText(String data, final String fileName) {
        // getBytes uses the platform default charset, as does new String in the readers below.
        return data != null && fileName != null ? save(data.getBytes(), fileName) : false;
    }

    public static boolean saveJson(JSONObject data, final String fileName) {
        return data != null && fileName != null ? saveText(data.toString(), fileName) : false;
    }

    public static byte[] read(final String fileName) {
        return read(fileName, null);
    }

    /**
     * Assets take precedence: when a name exists both as an asset and as a file, the asset bytes
     * are returned, and the file is read only when the asset read gives null.
     */
    public static byte[] read(String fileName, Context context) {
        if (fileName != null && fileName.contains("assets:///")) {
            fileName = fileName.replace("assets:///", "");
        }

        byte[] data;
        if (context != null) {
            data = readAssets(context, fileName);
        } else {
            data = readAssets(fileName);
        }

        if (data == null) {
            data = readBytes(fileName);
        }

        return data;
    }

    /**
     * The buffer is sized from available() and filled by a single read; if that read returns a
     * different count, the result is null, while an empty stream gives a zero-length array since
     * both counts are 0.
     */
    public static byte[] read(InputStream is) throws IOException {
        int size = is.available();
        byte[] buffer = new byte[size];

        int rsize = is.read(buffer);

        if (size != rsize) {
            buffer = null;
            loge("本地文件读取失败: size = " + size + " rsize = " + rsize);
        }

        return buffer;
    }

    public static String readText(String fileName) {
        return readText(fileName, null);
    }

    public static JSONObject readJson(String fileName) {
        return readJson(fileName, null);
    }

    public static byte[] readAssets(String fileName) {
        if (mContext != null) {
            return readAssets(mContext, fileName);
        } else {
            error("readAssets error: uninitialized");
        }
        return null;
    }

    public static String readAssetsText(String fileName) {
        if (mContext != null) {
            return readAssetsText(fileName, mContext);
        } else {
            error("readAssetsText error: uninitialized");
        }
        return null;
    }

    public static JSONObject readAssetsJson(String fileName) {
        if (mContext != null) {
            return readAssetsJson(fileName, mContext);
        } else {
            error("readAssetsJson error: uninitialized");
        }
        return null;
    }

    public static String readText(String fileName, Context context) {
        byte[] bytes = read(fileName, context);
        return bytes != null ? new String(bytes) : null;
    }

    public static JSONObject readJson(String fileName, Context context) {
        String content = readText(fileName, context);
        JSONObject result = null;
        if (content != null) {
            try {
                // Malformed JSON is swallowed without a log, unlike readAssetsJson, which logs it.
                result = new JSONObject(content);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static byte[] readAssets(Context context, String assetsPath) {
        byte[] result = null;
        InputStream inputStream = null;
        // Paths containing the app package name are not tried as assets and only log "not assets";
        // a null context throws NullPointerException here.
        if (assetsPath != null && !assetsPath.contains(context.getPackageName())) {
            try {
                inputStream = context.getAssets().open(assetsPath);
                result = read(inputStream);
            } catch (Exception e) {
                loge("readAssets " + assetsPath + " error: ", e);
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    loge("readAssets " + assetsPath + " close InputStream error: ", e);
                }
            }
        } else {
            loge("readAssets " + assetsPath + " error: not assets!");
        }
        return result;
    }

    public static String readAssetsText(String fileName, Context context) {
        byte[] bytes = readAssets(context, fileName);
        return bytes != null ? new String(bytes) : null;
    }

    public static JSONObject readAssetsJson(String fileName, Context context) {
        String content = readAssetsText(fileName, context);
        JSONObject result = null;
        if (content != null) {
            try {
                result = new JSONObject(content);
            } catch (Exception e) {
                loge("readAssetsJson " + fileName + " error: ", e);
            }
        }
        return result;
    }

    public static boolean isDir(String path) {
        boolean result = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isFile(String path) {
        boolean result = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                result = true;
            }
        }
        return result;
    }

    public static boolean exists(String filePath) {
        boolean result = false;
        if (filePath != null) {
            if (filePath.contains("assets:///")) {
                // With a null mContext, existsAssets returns false, so only the file system is
                // consulted.
                result = existsAssets(filePath.replace("assets:///", ""), mContext);
            } else {
                result = new File(filePath).exists();
                if (!result) {
                    result = existsAssets(filePath, mContext);
                }
            }
        }

        return result;
    }

    public static boolean existsAssets(String filePath, Context context) {
        boolean result = false;
        if (filePath != null && context != null && !filePath.contains(context.getPackageName())) {
            InputStream input = null;
            try {
                // An asset counts as present only if open succeeds; the opened stream is closed
                // right away.
                input = context.getAssets().open(filePath);
            } catch (Exception ignored) {
            }

            if (input != null) {
                result = true;
            }

            if (result) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }

        }
        return result;
    }

    public static boolean mkdir(String dirPath) {
        if (dirPath != null) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                return dir.mkdir();
            }
            // An existing path that is not a directory makes this log an error and return false.
            if (dir.isDirectory()) {
                return true;
            }
            error("mkdir error: " + dirPath + " is not a directory!");
        }
        return false;
    }

    public static boolean mkdirs(String dirPath) {
        if (dirPath != null) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // Unlike mkdir, an existing path returns true even if it is a plain file.
                return dir.mkdirs();
            }
            return true;
        }
        return false;
    }

    public static boolean delete(String filePath) {
        if (filePath != null) {
            return delete(new File(filePath));
        }
        return false;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, leaving the rest in place; a
     * missing file returns true.
     */
    public static boolean delete(File file) {
        boolean success = true;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        success = delete(f);
                        if (!success) {
                            break;
                        }
                    }
                }
            }
            if (success) {
                success = file.delete();
            }
        }
        return success;
    }

    public static boolean rename(String oldPath, String newPath) {
        if (!exists(oldPath)) {
            error("rename error: " + oldPath + " not exists!");
            return false;
        }
        // Both checks use exists, which also counts assets, so an asset with the new name blocks
        // the rename.
        if (exists(newPath)) {
            error("rename error: " + newPath + " is exists!");
            return false;
        }

        return new File(oldPath).renameTo(new File(newPath));
    }

    public static String getExternalPath(String dirType) {
        if (mContext != null) {
            return getExternalPath(mContext, dirType);
        } else {
            error("getExternalPath error: uninitialized");
        }
        return null;
    }

    public static String getInteriorPath(String dirType) {
        if (mContext != null) {
            return getInteriorPath(mContext, dirType);
        } else {
            error("getInteriorPath error: uninitialized");
        }
        return null;
    }

    public static String getStoragePath(String dirType) {
        if (mContext != null) {
            return getStoragePath(mContext, dirType);
        } else {
            error("getStoragePath error: uninitialized");
        }
        return null;
    }

    public static String createExternalPath(String dirType) {
        if (mContext != null) {
            return createExternalPath(mContext, dirType);
        } else {
            error("createExternalPath error: uninitialized");
        }
        return null;
    }

    public static String createInteriorPath(String dirType) {
        if (mContext != null) {
            return createInteriorPath(mContext, dirType);
        } else {
            error("createInteriorPath error: uninitialized");
        }
        return null;
    }

    public static String createStoragePath(String dirType) {
        if (mContext != null) {
            return createStoragePath(mContext, dirType);
        } else {
            error("createStoragePath error: uninitialized");
        }
        return null;
    }

    public static String getExternalPath(Context context, String dirType) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Returns null when external storage is not mounted; if it is mounted but
            // getExternalFilesDir returns null, requireNonNull throws NullPointerException.
            return Objects.requireNonNull(context.getExternalFilesDir(dirType)).getAbsolutePath();
        }
        return null;
    }

    public static String getInteriorPath(Context context, String dirType) {
        String path = context.getFilesDir().getPath();

        // dirType is appended as a subfolder only when non-empty, e.g. "cache" gives
        // filesDir/cache.
        if (dirType != null && dirType.length() > 0) {
            return path + File.separator + dirType;
        }
        return path;
    }

    /**
     * Falls back to internal storage only when external storage is not mounted.
     */
    public static String getStoragePath(Context context, String dirType) {
        String path = getExternalPath(context, dirType);
        if (path == null) {
            path = getInteriorPath(context, dirType);
        }
        return path;
    }

    public static String createExternalPath(Context context, String dirType) {
        String path = getExternalPath(context, dirType);
        // mkdirs returns false for a null path, so the null from unmounted external storage is
        // passed back unchanged.
        mkdirs(path);
        return path;
    }

    public static String createInteriorPath(Context context, String dirType) {
        String path = getInteriorPath(context, dirType);
        mkdirs(path);
        return path;
    }

    public static String createStoragePath(Context context, String dirType) {
        String path = getStoragePath(context, dirType);
        mkdirs(path);
        return path;
    }
}
