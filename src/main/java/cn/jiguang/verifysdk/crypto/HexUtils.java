/*
 * Converts between byte arrays and upper-case hex text, and encodes strings as UTF-8 bytes, as
 * Sha1 does for HMAC keys and text.
 */
package cn.jiguang.verifysdk.crypto;

import cn.jiguang.verifysdk.net.VerifyLog;

public class HexUtils {

	/**
	 * 十六进制字符数组
	 */
	final static private char[] HEX_DIGITS = ("0123456789ABCDEF").toCharArray();
	
	/**
	 * 将二进制数组转换成十六进制表示
	 * @param bytes	二进制数组
	 * @return 十六进制字符串
	 */
	public static String toHexString(byte[] bytes){
		if(null == bytes || 0 == bytes.length){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < bytes.length; i++){
			// Emits the high nibble first; the & 0xf drops the sign bits that the shift carries
			// in, so byte -1 gives "FF".
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0xf]).append(HEX_DIGITS[bytes[i] & 0xf]);
		}
		
		return sb.toString();
	}
	
	/**
	 * 将十六进制字符串转换为二进制数组
	 * @param hex 十六进制字符串	
	 * @return 二进制数组
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bts = null;
		if (hex == null) {
			return null;
		}
		char[] chars = hex.toCharArray();
		// An odd trailing character is ignored; "FF" gives n = 255, which is stored as -1.
		final int len = chars.length / 2;
		bts = new byte[len];

		for (int i = 0; i < len; i++) {
			int n = (Character.digit(chars[i * 2], 16) << 4) | Character.digit(chars[i * 2 + 1], 16);
			if (n > 127) {
				// 转为byte
				n = n - 256;
			}
			bts[i] = (byte) n;
		}
		return bts;
	}
	
	/**
	 * 将字符串转换为utf8的二进制数据
	 * @param s 字符串
	 * @return 二进制数组
	 */
	public static byte[] toUtf8Bytes(String s){
		// Stays empty when encoding throws, so a null s is caught and yields a zero-length array
		// instead of an exception.
		byte[] bytes = new byte[0];
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Throwable e) {
			VerifyLog.fatalLog("JVerificationInterface", "getBytes:"+e.getMessage());
		}
		return bytes;
	}
}
