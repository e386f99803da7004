/*
 * Computes SHA-1 digests and HMAC-SHA1 in plain Java, plus an upper-case hex formatter. digest
 * resets hashState to the five standard initial words and pads the message to whole 64-byte
 * blocks. It loads each block's 16 big-endian words into schedule and runs transform, which
 * expands them to 80 words, runs the four 20-round stages and adds the result into hashState. Hash
 * state lives in instance fields, so one Sha1 object must not be used by two threads at once;
 * hmacSha1 uses a single instance for its sequential digests.
 */
package cn.jiguang.verifysdk.crypto;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Sha1 {

	private final int[] initState = {
			0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };

	private int[] hashState = new int[5];

	/**
	 * Words 0-15 come from the current block and 16-79 are derived in transform; all 80 are zeroed
	 * after each block.
	 */
	private int[] schedule = new int[80];

	private int rotateLeft(int n , int del) {
		// Callers pass shifts of 1, 5 and 30; the unsigned >>> brings the high bits back in at the
		// bottom.
		return n << del | n >>> (32 - del);
	}
	
	private int choose(int b , int c , int d) {
		return  (b & c) | ((~b) & d);
	}

	/**
	 * Reads the four bytes at i as one big-endian int; & 0xFF stops each byte's sign from
	 * spreading into the higher bits.
	 */
	private int bytesToInt(byte[] a , int i) {
		return ((a[i] & 0xFF) << 24) | ((a[i + 1] & 0xFF) << 16) 
					| ((a[i + 2] & 0xFF) << 8) | (a[i + 3] & 0xFF);
	}

	private void transform() {
		for (int t = 16 ; t <= 79 ; ++ t) {
			schedule[t] = rotateLeft(schedule[t - 3] ^ schedule[t - 8] ^ schedule[t - 14] ^ schedule[t - 16], 1);
		}

		// Works on a copy, so hashState keeps the values from before this block until the final
		// addition.
		int[] state = new int[5];
		for (int i = 0 ; i < state.length ; ++ i) {
			state[i] = hashState[i];
		}
		for (int t = 0 ; t <= 19 ; ++ t) {
			int temp = rotateLeft(state[0], 5) + choose(state[1], state[2], state[3])
					+ state[4] + schedule[t] + 0x5A827999;
			state[4] = state[3];
			state[3] = state[2];
			state[2] = rotateLeft(state[1], 30);
			state[1] = state[0];
			state[0] = temp;
		}

		for (int t = 20 ; t <= 39 ; ++ t) {
			int temp = rotateLeft(state[0], 5) + parity(state[1], state[2], state[3])
					+ state[4] + schedule[t] + 0x6ED9EBA1;
			state[4] = state[3];
			state[3] = state[2];
			state[2] = rotateLeft(state[1], 30);
			state[1] = state[0];
			state[0] = temp;
		}

		for (int t = 40 ; t <= 59 ; ++ t) {
			int temp = rotateLeft(state[0], 5) + majority(state[1], state[2], state[3])
					+ state [4] + schedule[t] + 0x8F1BBCDC;
			state[4] = state[3];
			state[3] = state[2];
			state[2] = rotateLeft(state[1], 30);
			state[1] = state[0];
			state[0] = temp;
		}

		for (int t = 60 ; t <= 79 ; ++ t) {
			int temp = rotateLeft(state[0], 5) + parity(state[1], state[2], state[3])
					+ state[4] + schedule[t] + 0xCA62C1D6;
			state[4] = state[3];
			state[3] = state[2];
			state[2] = rotateLeft(state[1], 30);
			state[1] = state[0];
			state[0] = temp;
		}

		for (int i = 0 ; i < state.length; ++ i) {
			// int overflow wraps, which gives the addition modulo 2^32 that SHA-1 needs.
			hashState[i] += state[i];
		}

		for (int i = 0 ; i < schedule.length; ++ i) {
			schedule[i] = 0;
		}
	}

	private void intToBytes(int n , byte[] a , int i) {
		a[i] = (byte) (n >>> 24);
		a[i + 1] = (byte) (n >>> 16);
		a[i + 2] = (byte) (n >>> 8);
		a[i + 3] = (byte) n;
	}

	private int parity(int b , int c , int d) {
		return b ^ c ^ d;
	}

	private int processMessage(byte[] message) {
		System.arraycopy(initState, 0, hashState, 0, initState.length);
		byte[] buffer = pad(message);
		
		int blockCount = buffer.length / 64;
		for (int i = 0 ; i < blockCount ; ++ i) {
			for (int t = 0 ; t < 16 ; ++ t) {
				schedule[t] = bytesToInt(buffer, i * 64 + t * 4); 
			}

			transform();
		}

		return 20;
	}

	private int majority(int b , int c , int d) {
		return (b & c) | (b & d) | (c & d);
	}

	private byte[] pad(byte[] message) {
		int lengthCount = message.length;
		int buffSize = 0;
		int paddSize = 0;
		// Padding adds a 0x80 byte, paddSize zeros and an 8-byte bit length, ending on a 64-byte
		// boundary. For 3 bytes, 3 % 64 < 56 gives paddSize 52 and buffSize 64, and 3+1+52+8 = 64.
		if ((lengthCount % 64) < 56) {
			paddSize = 55 - lengthCount % 64;
			buffSize = lengthCount - lengthCount % 64 + 64;
			
		} else if ((lengthCount % 64) == 56) {
			// Exactly 56 leftover bytes leave no room for the 0x80 byte plus the length, so a
			// whole extra block follows: 56+1+63+8 = 128.
			paddSize = 63;
			buffSize = lengthCount + 8 + 64;
		} else {
			// For 57-63 leftover bytes the length moves into the next block; 60 bytes give
			// paddSize 59 and buffSize 128, and 60+1+59+8 = 128.
			paddSize = 63 - lengthCount % 64 + 56;
			buffSize = lengthCount + 64 - lengthCount % 64 + 64;
		}
		
		byte[] buf = new byte[buffSize];
		System.arraycopy(message, 0, buf, 0, lengthCount);
		int i = lengthCount;

		buf[i ++] = (byte) 0x80;
		
		for (int j = 0 ; j < paddSize ; ++ j) {
			buf[i ++] = 0x00;
		}

		// The length is written in bits as a 64-bit big-endian value; 3 bytes give 24, so the last
		// byte is 0x18.
		long l = lengthCount * 8L;
		byte b8 = (byte) (l & 0xFF);
		byte b7 = (byte) ((l >> 8) & 0xFF);
		buf[i ++] = (byte) (l >> 56);
		buf[i ++] = (byte) ((l >> 48) & 0xFF);
		buf[i ++] = (byte) ((l >> 40) & 0xFF);
		buf[i ++] = (byte) ((l >> 32) & 0xFF);
		buf[i ++] = (byte) ((l >> 24) & 0xFF);
		buf[i ++] = (byte) ((l >> 16) & 0xFF);
		buf[i ++] = b7;
		buf[i ++] = b8;

		return buf;
	}

	/**
	 * Returns the 20-byte SHA-1 digest of the message.
	 */
	public byte[] digest(byte[] message) {
		processMessage(message);

		// Each of the five state words becomes four big-endian bytes, 5 × 4 = 20.
		byte[] h = new byte[20];
		for (int i = 0 ; i < hashState.length ; ++ i ) {
			intToBytes(hashState[i], h, i * 4);
		}
		
		return h;
	}   

	/**
	 * Computes the HMAC-SHA1 of the UTF-8 bytes of text under the key.
	 * @param key 密钥
	 * @return the 20-byte MAC, or null when the key is empty
	 */
	public static byte[] hmacSha1(String text, String key) {

		if (TextUtils.isEmpty(key)) {
			Log.d("HMAC_SHA1", "when getHmacSHA1,the key is null");
			return null;
		}

		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		byte[] k = new byte[64];
		int i;
		int textlen = HexUtils.toUtf8Bytes(key).length;
		byte[] tk = null;
		Sha1 sha = new Sha1();
		// Keys longer than 64 UTF-8 bytes are first hashed to 20 bytes. Every key ends up
		// zero-padded to the 64-byte block.
		if (textlen > 64) {
			tk = sha.digest(HexUtils.toUtf8Bytes(key));
			textlen = tk.length;
			for (i = 0; i < textlen; i++) {
				k[i] = (byte) tk[i];
			}
		} else {
			tk = HexUtils.toUtf8Bytes(key);
			for (i = 0; i < tk.length; i++) {
				k[i] = (byte) tk[i];
			}
		}
		for (i = textlen; i < 64; i++) {
			k[i] = (byte) 0;
		}
		for (i = 0; i < 64; i++) {
			// Every byte of the zero-padded key is XORed with 0x36 for the inner pad and with 0x5c
			// for the outer pad.
			ipad[i] = (byte) (k[i] ^ 0x36);
			opad[i] = (byte) (k[i] ^ 0x5c);
		}
		// A null text becomes an empty array via toUtf8Bytes, so it is MACed as the empty string.
		byte[] dg1 = concat(ipad, HexUtils.toUtf8Bytes(text));
		// The inner hash covers ipad followed by the text, and the outer hash covers opad followed
		// by that 20-byte result; each digest call resets hashState, so reusing sha gives
		// independent results.
		byte[] s1 = sha.digest(dg1);
		byte[] dg2 = concat(opad, s1);
		return sha.digest(dg2);
	}

	private static byte[] concat(byte[] a1, byte[] a2) {
		byte[] at = new byte[a1.length + a2.length];
		for (int i = 0; i < a1.length; i++) {
			at[i] = (byte) a1[i];
		}
		for (int i = 0; i < a2.length; i++) {
			at[a1.length + i] = (byte) a2[i];
		}
		return at;
	}

	/*** 
	 * 转换成十六进制字符串 
	 * 转换规则：对于数字0~9直接获得，对于数字A~F则按规则转换 
	 */ 
	public static String bytesToHex(byte[] bytes)
	{
		/*** 将每一个字节转换成十六进制字符串 */
		String str = ""; 
		// Null or empty input gives null here, whereas HexUtils.toHexString returns an empty
		// string for the same input.
		if (bytes != null && bytes.length > 0) 
		{ 
			for (int i = 0; i < bytes.length; i++) 
			{ 
				/*** 和0xff进行与运算的目的是为了避免因符号引起的矛盾 */
				String hex = Integer.toHexString(bytes[i] & 0xFF).toUpperCase(Locale.CHINA); 
				// Integer.toHexString drops the leading zero, so 0x0A gives "A", and a 0 is
				// prepended to keep two characters per byte.
				if (hex.length() < 2)
				{ 
					/*** 若转换后的十六进制字符串长度不够2，则前面补0 */
					str += 0; 
				} 
				str += hex; 
			} 
		} 
		else
		{
			str = null;
		}
		return str; 
	}
}
