/*
 * Stateless helpers around one logger: errors log at WARNING, and debug logs at FINE, which
 * default logging settings do not print. Both digests hash the UTF-8 bytes and return lowercase
 * hex.
 */
package cn.com.broadlink.base;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logging, hex, digest and AES helpers.
 */
public final class BLCommonTools {

    private static final Logger LOGGER = Logger.getLogger("BLCommonTools");

    public static void handleError(Exception e) {
        LOGGER.log(Level.WARNING, e.toString(), e);
    }

    public static void error(String s) {
        LOGGER.warning(s);
    }

    public static void debug(String s) {
        LOGGER.fine(s);
    }

    public static String SHA1(String s) {
        return digest("SHA-1", s);
    }

    /**
     * The AES key of a script, as the script file format gives it: the MD5 of the text, as hex.
     */
    public static String aeskeyDecrypt(String text) {
        // When used as a key, these 32 hex characters become 32 UTF-8 bytes, which is a 256-bit
        // AES key.
        return digest("MD5", text);
    }

    /**
     * AES/CBC with PKCS7 padding under key (its UTF-8 bytes) and iv.
     * @return the plain bytes, or null on any failure
     */
    public static byte[] aesPKCS7PaddingDecryptToByte(String key, byte[] iv, byte[] data) {
        try {
            // For AES's 16-byte blocks, the JCE's PKCS5Padding pads exactly as PKCS7 does.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must give 16, 24 or 32 bytes and the iv 16, or init throws and null comes
            // back. A wrong key usually fails the padding check, which also gives null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public static String bytes2HexString(byte[] b) {
        StringBuilder hex = new StringBuilder();
        for (byte item : b) {
            // The mask keeps two digits for each byte: the byte -1 becomes 255, written "ff".
            hex.append(String.format("%02x", item & 0xff));
        }
        return hex.toString();
    }

    public static byte[] parseStringToByte(String hex) {
        // An odd-length string loses its last character, so "abc" gives the single byte 0xab; a
        // pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static String digest(String algorithm, String s) {
        try {
            return bytes2HexString(MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
