/*
 * Each file helper logs any failure and returns null or false instead of throwing, so callers must
 * check what comes back.
 */
package cn.com.broadlink.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File reads and writes, and the key of a script url.
 */
public final class BLFileUtils {

    /**
     * @return the file's bytes, or null when it can't be read
     */
    public static byte[] readFileBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            return null;
        }
    }

    public static boolean saveBytesToFile(byte[] bytes, File file) {
        // An existing file is overwritten from the start, and its folder must already exist.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            return false;
        }
    }

    /**
     * The key to ask a script url for: its mkey parameter where it has one, since the download
     * then sends that, else the SHA1 of the url. Null for null.
     */
    public static String getFileKeyByUrlNew(String url) {
        if (url == null) {
            return null;
        }
        // With no '?', indexOf gives -1 and the whole url is scanned; parameters are not
        // URL-decoded. "/x?name=a&mkey=k1" gives "k1", while "/x?name=a" gives the 40-character
        // SHA1 of the whole url.
        for (String param : url.substring(url.indexOf('?') + 1).split("&")) {
            if (param.startsWith("mkey=")) {
                return param.substring("mkey=".length());
            }
        }
        return BLCommonTools.SHA1(url);
    }
}
