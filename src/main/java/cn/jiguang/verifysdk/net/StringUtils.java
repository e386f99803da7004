/*
 * Provides small string helpers: a blank check, plus MD5 and SHA-256 digests returned as
 * lower-case hex. A digest failure yields an empty string rather than an exception.
 */
package cn.jiguang.verifysdk.net;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * Each byte is masked to 0–255 and padded to two hex digits, so 0x0A gives "0a" and -1 gives
     * "ff"; the output is twice the input length.
     */
    private static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        String s;
        for (int i = 0; i < buffer.length; i++) {
            s = Integer.toHexString(0xFF & buffer[i]);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * True for null, empty and whitespace-only text; trim strips chars up to U+0020.
     */
    public static boolean isBlank(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static String md5(String content) {
        String reStr = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] charArray = content.toCharArray();
            byte[] byteArray = new byte[charArray.length];

            for (int i = 0; i < charArray.length; i++) {
                // Each char keeps only its low 8 bits, so these bytes match the input's encoding
                // only for chars up to U+00FF; 'é' (U+00E9) becomes 0xE9, not its two UTF-8 bytes.
                byteArray[i] = (byte) charArray[i];
            }
            byte[] md5Bytes = md.digest(byteArray);
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Same padding as toHex, giving 32 hex characters for the 16-byte digest.
                int val = ((int) md5Bytes[i]) & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            reStr = hexValue.toString();
        } catch (Exception e) {
        }
        return reStr;
    }

    /**
     * 计算字符串 UTF-8 字节的 SHA-256 十六进制摘要
     */
    public static String sha256(String content) {
        // Stays empty if hashing fails, including for null content, which the Throwable catch
        // absorbs.
        String result = "";
        try {
            // MessageDigest 需通过 getInstance() 按算法名获取实例
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // 传入的参数类型是byte[]，所以可以通过getBytes()转换
            messageDigest.update(content.getBytes("UTF-8"));
            result = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Throwable t) {

        }
        return result;
    }
}
