package com.sz.fspmobile.util;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import net.iharder.Base64;

public class AESHelper {
    private static String MODE = "AES/ECB/PKCS5Padding";
    public static byte[] encryptByte(String key, byte[] cleartext)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        return encrypt(rawKey, cleartext);
    }

    public static String encrypt(String key, String cleartext)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        byte[] ectext = encrypt(rawKey, cleartext.getBytes());
        return toHex(ectext);
    }

    public static byte[] decrypt(String key, byte[] encrypted)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        return decrypt(rawKey, encrypted);
    }

    public static String decrypt(String key, String encrypted)
            throws Exception {
        byte[] rawKey = getRawKey(key.getBytes());
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getRawKey(byte[] seed) throws Exception {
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

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        try {
            return Base64.decode(new String(hexString));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        return new String(Base64.encodeBytes(buf));
    }
}
