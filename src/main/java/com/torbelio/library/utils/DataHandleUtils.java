/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, taking the key and
 * IV from native methods in the jni-datahandle library. The Base64 text passes through the native
 * hanleCipherText as the last step of encryption and the first step of decryption. Both directions
 * build the key and IV the same way, so decrypt reverses the exact string encrypt returned.
 */
package com.torbelio.library.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DataHandleUtils {
    
    
    private static final String encoding = "utf-8";
    private static final String secretKey = "123456789012345678901234";
    @SuppressWarnings("unused")
    private static final String DIGITS_SEQUENCE = "01234567";
    
    public static native String getSecretKey();
    public static native String hanleCipherText(String secretText, boolean encrypt);
    public static native String getSecretIv();
    
    static {
        // Runs when the class is first initialized; the native methods can't be called before the
        // library loads, and a missing library makes class initialization fail.
        System.loadLibrary("jni-datahandle");
    }
    /**
     * 3DES加密
     * CBC/PKCS5Padding
     * @param plainText String 明文
     * @return String 返回密文
     * @throws Exception
     */
    public static String encrypt(String plainText) throws Exception{
        // An empty input returns null rather than ciphertext, and a null input throws
        // NullPointerException here.
        if (plainText.isEmpty()) return null;
        // DESedeKeySpec throws InvalidKeyException when given fewer than 24 bytes, and getBytes
        // uses the platform default charset, so the native key must encode to at least 24 bytes.
        DESedeKeySpec spec = new DESedeKeySpec(getSecretKey().getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        
        // Triple DES in CBC mode needs an 8-byte IV, so init rejects an IV of any other length.
        cipher.init(Cipher.ENCRYPT_MODE, deskey, new IvParameterSpec(getSecretIv().getBytes()));
        byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
        // NO_WRAP keeps the Base64 on a single line before the native step runs with the encrypt
        // flag true.
        return hanleCipherText(Base64.encodeToString(encryptData, Base64.NO_WRAP), true);
    }
    
    /**
     * 3DES解密
     * CBC/PKCS5Padding
     * @param encryptText String 密文
     * @return String 返回明文
     * @throws Exception
     */
    public static String decrypt(String encryptText) throws Exception{
    	if (encryptText.isEmpty()) return null; 
        DESedeKeySpec spec = new DESedeKeySpec(getSecretKey().getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        
        cipher.init(Cipher.DECRYPT_MODE, deskey, new IvParameterSpec(getSecretIv().getBytes()));
        
        String realText = hanleCipherText(encryptText, false);
        // A null from the native step ends decryption with null instead of an exception.
        if (realText == null) return null;
        byte[] decryptData = cipher.doFinal(Base64.decode(realText, Base64.DEFAULT));
        return new String(decryptData, encoding);
    }
}
