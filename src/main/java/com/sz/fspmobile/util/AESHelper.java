/*
 * Encrypts and decrypts bytes or text with AES under a text key, and converts between bytes and
 * Base64. Every public cipher call turns the key text into a 16-byte AES key through getRawKey and
 * padding16, then runs a new Cipher in MODE. The String variants Base64-encode the ciphertext on
 * output and decode it on input.
 */
package com.sz.fspmobile.util;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import net.iharder.Base64;

public class AESHelper {
    /**
     * Both cipher helpers read this transformation, so data encrypted here decrypts only under the
     * same one.
     */
    private static String MODE = "AES/ECB/PKCS5Padding";
    public static byte[] encryptByte(String key, byte[] cleartext)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        return encrypt(rawKey, cleartext);
    }

    public static String encrypt(String key, String cleartext)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        // Text is converted with the platform default charset here and in decrypt, so both ends
        // need the same charset.
        byte[] ectext = encrypt(rawKey, cleartext.getBytes());
        return toBase64(ectext);
    }

    public static byte[] decrypt(String key, byte[] encrypted)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        return decrypt(rawKey, encrypted);
    }

    public static String decrypt(String key, String encrypted)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        byte[] enc = decodeBase64(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getRawKey(byte[] seed) throws Exception {
        // Example: the ASCII key "abc" gives its three bytes followed by 13 zero bytes, and a
        // 20-character ASCII key keeps its first 16; a 16-byte key means AES-128.
        SecretKeySpec sks = new SecretKeySpec(padding16(new String(seed)).getBytes(), "AES");
        return sks.getEncoded();
    }

    // Truncates or zero-pads the key to 16 bytes
    private static String padding16(String seed){
        byte[] bb = new byte[16];
        byte[] ss = seed.getBytes();
        for(int i = 0; i < bb.length; i++){
            if(ss.length > i){
                bb[i] = ss[i];
            }else{
                bb[i] = 0;
            }
        }
        return new String(bb);
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public static String toBase64(String txt) {
        return toBase64(txt.getBytes());
    }

    public static String fromBase64(String base64Text) {
        return new String(decodeBase64(base64Text));
    }

    public static byte[] decodeBase64(String base64Text) {
        try {
            return Base64.decode(new String(base64Text));
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed Base64 is printed and returned as null instead of thrown.
            return null;
        }
    }

    public static String toBase64(byte[] buf) {
        // null becomes an empty string.
        if (buf == null)
            return "";
        return new String(Base64.encodeBytes(buf));
    }
}
