/*
 * Extracts every entry of a zip stream under a destination directory while the constructor runs,
 * so building an Unzip performs the whole extraction. Each entry can be sent to its own directory
 * from specialOutDir, and isInsideDir checks that it resolves under that directory. It is then
 * created as a directory, or written as a file unless its bare name is in maskFileName. Parent
 * directories are made as needed, and an IOException from any step stops the loop and is rethrown.
 */
package com.ixlalia.base;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

    String TAG = "Unzip";

    public Unzip(InputStream fIn, String dstPath, List<String> maskFileName, Map<String, String> specialOutDir) throws IOException {
        unzipFile(fIn, dstPath, maskFileName, specialOutDir);
    }

    /**
     * Opens the zip at ZipPathFile itself; that stream is closed together with the zip stream in
     * unzipFile.
     */
    public Unzip(String ZipPathFile, String dstPath, List<String> maskFileName, Map<String, String> specialOutDir) throws IOException {
        InputStream fIn = new FileInputStream(ZipPathFile);
        unzipFile(fIn, dstPath, maskFileName, specialOutDir);
    }

    private void unzipFile(InputStream fIn, String dstPath, List<String> maskFileName, Map<String, String> specialOutDir) throws IOException {
        // Closing the zip stream closes fIn too, on success or error.
        try (ZipInputStream zipInputStream = new ZipInputStream(fIn)) {
            ZipEntry zEntry;
            while ((zEntry = zipInputStream.getNextEntry()) != null) {
                String rootPath = dstPath;
                // Keys are full entry names as stored in the zip, such as "a/b.txt"; a null or
                // empty mapped value keeps dstPath.
                if (specialOutDir != null && specialOutDir.containsKey(zEntry.getName())) {
                    String sPath = specialOutDir.get(zEntry.getName());
                    if (sPath != null && !sPath.isEmpty()) {
                        rootPath = sPath;
                    }
                }
                String zipFileName = zEntry.getName();
                // Entries whose canonical path lands outside rootPath are skipped without writing
                // anything; for rootPath /data/x, the entry "../y" resolves to /data/y and is
                // dropped.
                if (!isInsideDir(rootPath, zipFileName)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                String[] filePaths = null;
                if (zEntry.isDirectory()) {
                    File fmd = new File(rootPath, zipFileName);
                    if (!fmd.exists()) {
                        if (!fmd.mkdirs()) {
                            throw new IOException("cannot create " + fmd);
                        }
                    }
                    // Directory entries also fall through the code below, but the non-directory
                    // block skips them, so nothing more happens to them.
                    zipInputStream.closeEntry();
                }

                // bare file name, used only for matching against maskFileName
                String shortName = zipFileName;
                // For "a/b/c.png" the split gives shortName "c.png", so masking matches the last
                // path segment in any folder.
                if (zipFileName.contains(File.separator)) {
                    filePaths = zipFileName.split(File.separator);
                    shortName = filePaths[filePaths.length - 1];
                }

                if (!zEntry.isDirectory()) {
                    //跳过不需要解压的文件
                    if (maskFileName != null) {
                        boolean isMask = false;
                        for (String maskName : maskFileName) {
                            if (shortName.equals(maskName)) {
                                isMask = true;
                                break;
                            }
                        }
                        if (isMask) {
                            zipInputStream.closeEntry();
                            continue;
                        }
                    }
                    String filePath = new File(rootPath, zipFileName).getParent();
                    Objects.requireNonNull(filePath);
                    File f = new File(filePath);
                    if (!f.exists()) {
                        if (!f.mkdirs()) {
                            throw new IOException("cannot create " + f);
                        }
                    }

                    // An existing file at this path is overwritten; bytes are copied in 1 KB
                    // chunks until read returns -1 at the end of the entry.
                    String real_file = rootPath + "/" + zipFileName;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(real_file);
                         DataOutputStream outputStream = new DataOutputStream(fileOutputStream)) {
                        byte[] temp = new byte[1024];
                        int i;
                        while ((i = zipInputStream.read(temp)) != -1) {
                            outputStream.write(temp, 0, i);
                        }
                    }
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException e) {
            // The first IOException stops the remaining entries and reaches the caller.
            e.printStackTrace();
            throw e;
        }
    }

    private static boolean isInsideDir(String rootPath, String entryName) throws IOException {
        // Both paths are canonicalized, which resolves ".." and symbolic links, before they are
        // compared.
        String basePath = new File(rootPath, "").getCanonicalPath();
        String targetPath = new File(rootPath, entryName).getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // Appending the separator keeps a sibling such as /data/xy from passing as inside /data/x.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }
}
