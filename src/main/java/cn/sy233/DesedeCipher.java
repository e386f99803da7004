/*
 * Wraps the JCE DESede (triple DES) cipher in ECB mode with PKCS5 padding for one-shot encryption
 * and decryption of byte arrays. Each call builds a new key object and a new Cipher, so calls
 * share no state. generateKey returns raw key bytes that encrypt and decrypt accept back.
 */
package cn.sy233;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * DesedeCipher
 *
 * DESede 加解密器
 */
public abstract class DesedeCipher {

    public static final String ALGORITHM = "DESede";
    public static final String TRANSFORMATION = ALGORITHM + "/ECB/PKCS5Padding";

    private static Key toDesKey(byte[] key) throws Exception {
        // DESedeKeySpec needs at least 24 key bytes and throws InvalidKeyException if given fewer.
        // When more are given, only the first 24 are used.
        DESedeKeySpec dks = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);

        return keyFactory.generateSecret(dks);
    }

    public static byte[] decrypt(byte[] inputBytes, byte[] key) throws Exception {
        Key desKey = toDesKey(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, desKey);

        // The ciphertext must be a whole number of 8-byte blocks with valid padding; otherwise
        // doFinal throws.
        return cipher.doFinal(inputBytes);
    }

    public static byte[] encrypt(byte[] inputBytes, byte[] key) throws Exception {
        Key desKey = toDesKey(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, desKey);

        return cipher.doFinal(inputBytes);
    }

    public static byte[] generateKey() throws Exception {

        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        SecretKey secretKey = keyGenerator.generateKey();

        return secretKey.getEncoded();
    }

}
