/*
 * Converts between byte arrays and standard Base64 text using two lookup tables built once in the
 * static block. ENCODE_TABLE maps a 6-bit value to its character, and DECODE_TABLE maps an ASCII
 * character back to its 6-bit value, with 0xFF marking every other character. encode walks the
 * input three bytes at a time, producing four characters per group, and pads a final one- or
 * two-byte remainder with '='. decode first compacts whitespace out of a copy of the string and
 * rejects lengths not divisible by four. It then decodes every group but the last in a loop and
 * handles the last group separately, because only that group may carry padding; malformed text is
 * reported by returning null.
 */
package cn.sy233;

import java.util.Arrays;

public final class ByteEncoder {

	/**
	 * ASCII 表需要的大小
	 */
	private static final int ASCII_SIZE = 128;

	/**
	 * 用于编码的Base64字符 INDEX
	 */
	private static final int ENCODING_SIZE = 64;

	/**
	 * 每组BIT位为6,以3 * 8为一组
	 */
	private static final int BITS_PER_GROUP = 3 * 8;

	/**
	 * 每个字节的比特数
	 */
	private static final int BITS_PER_BYTE = 8;

	/**
	 * 两个字节的比特数
	 */
	private static final int BITS_PER_HALF = 16;

	/**
	 * 半字节大小
	 */
	private static final int NIBBLE_BITS = 0x04;

	/**
	 * 符号位掩码
	 */
	private static final int HIGH_BIT_MASK = -128;

	/**
	 * 填充字符
	 */
	private static final char PAD_CHAR = '=';

	/*
	 * 解码表
	 */
	private static final byte[] DECODE_TABLE = new byte[ASCII_SIZE];

	/*
	 * 编码表
	 */
	private static final char[] ENCODE_TABLE = new char[ENCODING_SIZE];

	/**
	 * 未使用
	 */
	private static final boolean LINE_BREAKS = false;

	static {

        // Every non-Base64 slot starts as 0xFF, which as a byte is -1. isValidBase64 compares
        // against that value, and '=' keeps it, so padding never passes as a data character.
        Arrays.fill(DECODE_TABLE, (byte) 0xFF);

        // 初始化解码表
        for (int i = 'Z'; i >= 'A'; i--) {
            // Capital letters take values 0 to 25; for example, 'T' maps to 19.
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            // Lower-case letters follow at 26 to 51; for example, 'a' (97) maps to 26.
            DECODE_TABLE[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            // Digits take 52 to 61.
            DECODE_TABLE[i] = (byte)(i - '0' + 52);
        }

        // Special characters
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // Create the Base64 encoding table
        // 初始化编码表
        int encodeCharsIndex = 0;
        // The encode table is filled in the same order as the decode table, so
        // ENCODE_TABLE[DECODE_TABLE[c]] equals c for every Base64 character c.
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[encodeCharsIndex++] = (char)('A' + i);
        }
        int lowercaseOffset = encodeCharsIndex;
        for (int i = 26; i <= 51; i++) {
            // i starts at 26 here, so subtracting lowercaseOffset (26) restarts the count at 'a';
            // numberOffset does the same for '0' below.
            ENCODE_TABLE[encodeCharsIndex++] = (char)('a' + (i - lowercaseOffset));
        }
        int numberOffset = encodeCharsIndex;
        for (int i = 52; i <= 61; i++) {
            ENCODE_TABLE[encodeCharsIndex++] = (char)('0' + (i - numberOffset));
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';

	}

	/**
	 * 忽略空白字符
	 */
	private static boolean isWhitespace(char octect) {
		// Space, carriage return, line feed and tab are the only characters removeWhitespace
		// drops.
		return octect == 0x020 || octect == 0x00d || octect == 0x00a || octect == 0x009;
	}

	/**
	 * 判断填充字符
	 */
	private static boolean isPadding(char octect) {
		return octect == PAD_CHAR;
	}

	/**
	 * 判断是否Base64字符
	 */
	private static boolean isValidBase64(char octect) {
		// The range check runs first, so a char of 128 or above never indexes past the 128-entry
		// table.
		return octect < (ASCII_SIZE) && DECODE_TABLE[octect] != (byte) -1;
	}

	/**
	 * 将ByteBase64换成String类型;
	 * 
	 * @param source
	 * @return
	 */
	public static String encode(byte[] source) {
        // Null in gives null out, and an empty array gives an empty string.
        if (source == null) {
            return null;
        }
        final int fullBitsCount = source.length * BITS_PER_BYTE;
        if (fullBitsCount == 0) {
            return "";
        }

        /**
         * <pre>
         *          BITS_PER_GROUP           BITS_PER_GROUP
         * ----------------------------------              ....
         * 3 BYTE      /      3 BYTE    /        
         * --------------------------
         * 4 ENCODE     /    4 ENCODE /    
         * ----------------        -------------
         * 6 BIT  /  6 BIT       /
         * </pre>
         * 
         * 3个字节一起的比特个数
         */

        // 提取三个字节
        // 取BITS_PER_GROUP的最小倍数
        final int mod = fullBitsCount % BITS_PER_GROUP;
        // Output is four characters per full 3-byte group, plus one padded group of four for any
        // remainder. Because the input is whole bytes, mod can only be 0, 8 or 16. Example: 4
        // bytes are 32 bits, which is one full group with mod 8, so the result has 8 characters.
        final int numTriplets = fullBitsCount / BITS_PER_GROUP;
        final char[] encodedMessage;
        if (mod != 0) {
        	//得到编码后的数组
            encodedMessage = new char[(numTriplets + 1) * 4];
        } else {
            encodedMessage = new char[numTriplets * 4];
        }
        int encoderIndex = 0;
        int dataIndex = 0;
        byte val1, val2, val3;
        for (int i = 0; i < numTriplets; i++) {

            val1 = source[dataIndex++];
            val2 = source[dataIndex++];
            val3 = source[dataIndex++];

            byte val2Low4 = (byte) (val2 & 0xf);
            byte val1Low2 = (byte) (val1 & 0x3);
            // A negative byte sign-extends when shifted, so the XOR clears the copied sign bits
            // above the wanted six. For example, 0x80 (-128) >> 2 is 0xFFFFFFE0, and XOR 0xC0
            // leaves 0x20 after the byte cast, which is 32, as for an unsigned 0x80. HIGH_BIT_MASK
            // (-128, i.e. 0x80) tests that sign bit.
            byte val1High6 = (byte) ((val1 & HIGH_BIT_MASK) == 0 ? val1 >> 2 : (val1 >> 2) ^ 0xc0); //高六位
            // The same correction applies to the top four bits: 0xF0 gives 15.
            byte val2High4 = (byte) ((val2 & HIGH_BIT_MASK) == 0 ? val2 >> 4 : (val2 >> 4) ^ 0xf0); //高四位
            byte val3High2 = (byte) ((val3 & HIGH_BIT_MASK) == 0 ? val3 >> 6 : (val3 >> 6) ^ 0xfc); //高两位
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val1High6];
            // The middle characters join bits from adjacent bytes: the low two bits of val1 sit
            // above the high four of val2, then the low four of val2 sit above the high two of
            // val3. val3 & 0x3f masks away val3's sign extension.
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val2High4 | (val1Low2 << 4)];
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val3High2 | (val2Low4 << 2)];
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val3 & 0x3f];
        }
        // One leftover byte gives its six high bits, then its low two bits followed by four zero
        // bits, then two pad characters. Example: 0x4D (01001101) gives 19, 'T', and 1 << 4 = 16,
        // 'Q', so the result is TQ==.
        if (mod == BITS_PER_BYTE) {

            // one Byte.填充两个字符
            val1 = source[dataIndex++];
            byte val1Low2 = (byte) (val1 & 0x3);
            byte val1High6 = (byte) ((val1 & HIGH_BIT_MASK) == 0 ? val1 >> 2 : (val1 >> 2) ^ 0xc0);
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val1High6];
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val1Low2 << 4];
            encodedMessage[encoderIndex++] = PAD_CHAR;
            encodedMessage[encoderIndex++] = PAD_CHAR;

        } else if (mod == BITS_PER_HALF) {

            // two bytes

            val1 = source[dataIndex++];
            // Two leftover bytes give 16 data bits spread over three characters, the last ending
            // in two zero bits, plus one pad.
            val2 = source[dataIndex++];
            byte val1Low2 = (byte) (val1 & 0x3); //右边两位
            byte val1High6 = (byte) ((val1 & HIGH_BIT_MASK) == 0 ? val1 >> 2 : (val1 >> 2) ^ 0xc0); //高六位
            byte val2High4 = (byte) ((val2 & HIGH_BIT_MASK) == 0 ? val2 >> 4 : (val2 >> 4) ^ 0xf0); //高四位
            byte val2Low4 = (byte) (val2 & 0xf);
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val1High6];
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val2High4 | (val1Low2 << 4)];
            encodedMessage[encoderIndex++] = ENCODE_TABLE[val2Low4 << 2];
            encodedMessage[encoderIndex++] = PAD_CHAR;
        }
        return new String(encodedMessage);
    }

	// 解码
	/**
	 * 将String类型解码成ByteBase64类型
	 * 
	 * @param source
	 * @return
	 */
	public static byte[] decode(String source) {
        // Null in gives null out.
        if (source == null) {
            return null;
        }
        char[] base64Data = source.toCharArray();
        // 删掉空白，产生一个长度为4的倍数的字节数组.
        int len = removeWhitespace(base64Data); //删除空白字符
        // removeWhitespace compacts the array in place, so only its first len chars are
        // meaningful. That count must be a multiple of four, otherwise null is returned.
        if (len % 4 != 0) {
            return null;//should be divisible by four
        }
        // base64个数
        int numberQuadruple = (len / 4);
        // Input that is empty or only whitespace decodes to an empty array.
        if (numberQuadruple == 0) {
        	//返回一个空数组
            return new byte[0];
        }
        //解码结果
        byte decodedData[] = null;
        byte bit0, bit1, bit2, bit3;
        char d1, d2, d3, d4;
        int i = 0;
        int encodedIndex = 0;
        int dataIndex = 0;
        // The buffer has room for three bytes per group and is trimmed later if the last group is
        // padded.
        decodedData = new byte[(numberQuadruple) * 3];

        //d1是char类型实际是字节0~255;而bit0则是char该字节对应在DECODE_TABLE的值，假设d1的值为97，那么bit0则为26，即加密前字符为a的6位表示
        for (; i < numberQuadruple - 1; i++) {

            // Every group except the last must be four Base64 characters, so '=' or any other
            // character here returns null.
            if (!isValidBase64((d1 = base64Data[dataIndex++])) || !isValidBase64((d2 = base64Data[dataIndex++]))
                    || !isValidBase64((d3 = base64Data[dataIndex++]))
                    || !isValidBase64((d4 = base64Data[dataIndex++]))) { 
            	return null;
            }

            bit0 = DECODE_TABLE[d1];
            bit1 = DECODE_TABLE[d2];
            bit2 = DECODE_TABLE[d3];
            bit3 = DECODE_TABLE[d4];

            //最后取出3个byte（8）
            decodedData[encodedIndex++] = (byte) (bit0 << 2 | bit1 >> 4);
            // Each 6-bit value is nonnegative, so the shifts need no sign masking, and the byte
            // casts keep only the low 8 bits. Example: TWFu gives 19, 22, 5, 46, which decode to
            // 0x4D, 0x61, 0x6E.
            decodedData[encodedIndex++] = (byte) (((bit1 & 0xf) << 4) | ((bit2 >> 2) & 0xf));
            // bit2 << 6 may exceed 255, so the cast keeps only bit2's low two bits above bit3. For
            // example, 5 << 6 | 46 = 366 becomes 110 (0x6E).
            decodedData[encodedIndex++] = (byte) (bit2 << 6 | bit3);
        }
        //最后一组
        if (!isValidBase64((d1 = base64Data[dataIndex++]))
                || !isValidBase64((d2 = base64Data[dataIndex++]))) {
            return null;//if found "no data" just return null
        }

        // The first two characters of the last group are always data. After the loop, i is the
        // group count minus one and encodedIndex equals i * 3, the number of bytes already
        // written.
        bit0 = DECODE_TABLE[d1];
        bit1 = DECODE_TABLE[d2];

        d3 = base64Data[dataIndex++];
        d4 = base64Data[dataIndex++];
        //最后两个字符不都是有效Base64字符时，检查填充
        if (!isValidBase64(d3) || !isValidBase64(d4)) {//Check if they are PAD characters
            // Two pads mean one output byte, built from bit0 and the top two bits of bit1. The low
            // four bits of bit1 carry nothing and must be zero, so TQ== (19, 16) decodes to 0x4D
            // while TR== is rejected. A pad followed by a data character, or any other invalid
            // character, falls to the final else and returns null.
            if (isPadding(d3) && isPadding(d4)) {// Two PAD e.g. 3c[Pad][Pad]
                if ((bit1 & 0xf) != 0) {// last 4 bits should be zero
                    return null;
                }
                // The data decoded so far is copied into an array sized to the real length.
                byte[] tmp = new byte[i * 3 + 1];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex] = (byte) (bit0 << 2 | bit1 >> 4);//最后一个字节的return
                return tmp;//返回
            } else if (!isPadding(d3) && isPadding(d4)) {// One PAD e.g. 3cQ[Pad]
                // One pad means two output bytes. bit2 contributes only its top four bits, so its
                // low two bits must be zero.
                bit2 = DECODE_TABLE[d3];
                if ((bit2 & 3) != 0) {// 最低2位应该是零
                    return null;
                }
                byte[] tmp = new byte[i * 3 + 2];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex++] = (byte) (bit0 << 2 | bit1 >> 4);
                tmp[encodedIndex] = (byte) (((bit1 & 0xf) << 4) | ((bit2 >> 2) & 0xf));
                return tmp;//最后一个字节
            } else {
                // 无效字符
                return null;
            }
        }
        // No PAD e.g 3cQl
        bit2 = DECODE_TABLE[d3];
        bit3 = DECODE_TABLE[d4];
        decodedData[encodedIndex++] = (byte) (bit0 << 2 | bit1 >> 4);
        decodedData[encodedIndex++] = (byte) (((bit1 & 0xf) << 4) | ((bit2 >> 2) & 0xf));
        decodedData[encodedIndex++] = (byte) (bit2 << 6 | bit3);

        // With no padding the last group fills the buffer exactly, so it is returned without
        // copying.
        return decodedData;
    }

	/**
	 * 删除空白字符，返回剩余字符的个数
	 * 
	 * @param data
	 *            字节0~255
	 * @return Length
	 */
    private static int removeWhitespace(char[] data) {
        // Null counts as zero characters.
        if (data == null) {
            return 0;
        }

        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                // Kept characters shift left over removed ones. Slots from newSize onward keep
                // stale values, which callers ignore by using the returned count.
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }

}
