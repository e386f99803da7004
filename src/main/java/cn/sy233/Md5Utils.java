/*
 * MD5 helpers. md5Text and md5Bytes hash in-memory data with one shared MessageDigest and render
 * uppercase hex. fileMd5 streams a file through its own digest and renders lowercase hex.
 * dirFileMd5s maps each file path under a directory to that file's hash.
 */
package cn.sy233;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Md5Utils {

    /**
     * Shared by md5Bytes, which is synchronized because a MessageDigest keeps internal state.
     * digest() also resets the digest for the next call.
     */
    private static MessageDigest digest = null;

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static String md5Text(String key) {
        // Encodes the text with the platform default charset before hashing.
        return md5Bytes(key.getBytes());
    }

    public static synchronized String md5Bytes(byte[] textBytes) {
        digest.update(textBytes);
        return toHex(digest.digest());
    }

    public static String toHex(byte[] bytes) {
        return toHexRange(bytes, 0, bytes.length);
    }

    public static String toHexRange(byte[] bytes, int start, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < (start + length); i++) {
            builder.append(byteToHex(bytes[i]));
        }
        return builder.toString();
    }

    public static String byteToHex(byte b) {
        // Splits the byte into its high and low nibbles. For example, 0x3C gives HEX_DIGITS[3] and
        // HEX_DIGITS[12], which is "3C".
        char[] array = {HEX_DIGITS[(b & 0xf0) >> 4], HEX_DIGITS[b & 0x0f]};
        return new String(array);
    }

    public static String fileMd5(File f) {
        String value = null;
        if (f.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(f)) {
                    int length = 0;
                    while ((length = in.read(buffer, 0, 1024)) != -1) {
                        md5.update(buffer, 0, length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
            // Signum 1 keeps the number positive. %032x left-pads with zeros, so a digest that
            // starts with zero bytes still gives 32 hex digits.
            BigInteger bi = new BigInteger(1, md5.digest());
            value = String.format("%032x", bi);
        }
        return value;
    }

    public static Map<String, String> dirFileMd5s(File path, boolean recursive) {
        Map<String, String> result = null;
        if (!path.isDirectory()) {
            return result;
        }

        result = new HashMap<>();
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // With recursive set, subdirectory results merge into the same flat map keyed by full
            // path. Without it, a directory goes to fileMd5, which returns null for it, so it is
            // skipped.
            if (file.isDirectory() && recursive) {
                Map<String, String> fileMd5s = dirFileMd5s(file, recursive);
                result.putAll(fileMd5s);
                continue;
            }
            String md5 = fileMd5(file);
            if (md5 != null) {
                result.put(file.getPath(), md5);
            }
        }
        return result;
    }

}
