/*
 * Static RSA helpers built on the JCE. Each call rebuilds a key from encoded bytes (X.509 for
 * public keys, PKCS#8 for private keys) and runs one ECB/PKCS1Padding Cipher pass in the requested
 * direction. generateKeyPair creates a 2048-bit pair and stores both keys in a map under fixed
 * names. The getter methods take a key out of that map and return its encoded form, which the
 * encrypt and decrypt methods accept back.
 */
package cn.sy233;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class RsaCipher {

    public static final String ALGORITHM = "RSA";

    private static final String PUBLIC_KEY_NAME = "RSAPublicKey";
    private static final String PRIVATE_KEY_NAME = "RSAPrivateKey";

    /**
     * Modulus size in bits. With PKCS#1 v1.5 padding, one doFinal takes at most 2048/8 - 11 = 245
     * bytes of plaintext and produces 256 bytes of ciphertext.
     */
    private static final int KEY_SIZE = 2048;

    /**
     *
     * 使用私钥解密
     */
    public static byte[] decryptWithPrivateKey(byte[] encryptedText, byte[] key) throws Exception {

        // 取得私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // key must be a PKCS#8-encoded private key, such as the output of getPrivateKeyBytes.
        // Other bytes make generatePrivate throw InvalidKeySpecException.
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        // 对数据解密
        // Cipher负责完成加密或解密工作，基于RSA
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm() + "/ECB/PKCS1Padding");
        // 根据私钥，对Cipher对象进行初始化
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The input goes through a single doFinal, so for a 2048-bit key it must be one 256-byte
        // block.
        byte[] resultBytes = cipher.doFinal(encryptedText);

        return resultBytes;
    }

    /**
     * 使用公钥解密
     */
    public static byte[] decryptWithPublicKey(byte[] encryptedText, byte[] key) throws Exception {

        // Expects the X.509 encoding that getEncoded returns for an RSA public key, as given by
        // getPublicKeyBytes.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key publicKey = keyFactory.generatePublic(x509KeySpec);

        // 对数据解密
        // Cipher负责完成加密或解密工作，基于RSA
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm() + "/ECB/PKCS1Padding");
        // 根据公钥，对Cipher对象进行初始化
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] resultBytes = cipher.doFinal(encryptedText);

        return resultBytes;
    }

    /**
     *
     * 使用公钥加密
     */
    public static byte[] encryptWithPublicKey(byte[] text, byte[] key) throws Exception {
        // 得到公钥
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key publicKey = keyFactory.generatePublic(keySpec);

        // 加密数据
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm() + "/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // Plaintext longer than the padded block limit (245 bytes for a 2048-bit key) makes
        // doFinal throw instead of being split into chunks.
        return cipher.doFinal(text);
    }

    /**
     * 使用私钥加密
     */
    public static byte[] encryptWithPrivateKey(byte[] text, byte[] key) throws Exception {
        // 取得私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        // 加密数据
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm() + "/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        return cipher.doFinal(text);

    }

    /**
     * 取得私钥
     */
    public static byte[] getPrivateKeyBytes(Map<String, Object> keyMap) throws Exception {
        // Throws NullPointerException when the map has no entry under the private-key name, for
        // example a map not built by generateKeyPair.
        Key key = (Key) keyMap.get(PRIVATE_KEY_NAME);

        return key.getEncoded();
    }

    /**
     * 取得公钥
     */
    public static byte[] getPublicKeyBytes(Map<String, Object> keyMap) throws Exception {
        Key key = (Key) keyMap.get(PUBLIC_KEY_NAME);

        return key.getEncoded();
    }

    public static Map<String, Object> generateKeyPair() throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyPairGen.initialize(KEY_SIZE);

        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // 私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // 将公钥和私钥保存到Map
        Map<String, Object> keyMap = new HashMap<>(2);
        keyMap.put(PUBLIC_KEY_NAME, publicKey);
        keyMap.put(PRIVATE_KEY_NAME, privateKey);

        return keyMap;
    }

}
