/*
 * Creates RSA key pairs and passes keys around as text in the form
 * "Base64(modulus):Base64(exponent)". It encrypts with public keys and decrypts with private keys,
 * using RSA with PKCS#1 v1.5 padding. getRSAKey produces the public and private strings, and
 * getPublicKey and getPrivateKey parse them back. The overloads of encrypt, encryptByte, decrypt
 * and decryptByte that take a string key all go through those parsers. The String overloads use
 * Base64 ciphertext, while the byte overloads pass raw bytes.
 */
package com.sz.fspmobile.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import net.iharder.Base64;

public class RSAHelper {

	/**
	 * RSA算法，生成密钥
	 * 
	 * @return
	 */
	public static String[] getRSAKey() {

		// Element 0 receives the public key string and element 1 the private key string; if
		// generation fails, both stay null and the exception is only printed.
		String[] keyParam = new String[2];

		try {

			KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
			// With a 1024-bit modulus and PKCS#1 padding, one encrypt call accepts at most 128 −
			// 11 = 117 bytes of input and yields 128 bytes of ciphertext.
			keygen.initialize(1024); // 密钥长度

			KeyPair keys = keygen.generateKeyPair();

			// 公钥
			PublicKey puk = keys.getPublic();

			// 私钥
			PrivateKey prk = keys.getPrivate();

			KeyFactory keyfac = KeyFactory.getInstance("RSA");
			// 公钥

			RSAPublicKeySpec publicKeySpec = keyfac
					.getKeySpec(puk, RSAPublicKeySpec.class);

			// BigInteger.toByteArray gives big-endian two's-complement bytes, which may begin with
			// an extra zero byte for a positive value; new BigInteger(byte[]) in the parsers
			// reverses this exactly.
			String sModulus = new String(Base64.encodeBytes(publicKeySpec
					.getModulus().toByteArray()));

			String sPublicExponent = new String(Base64.encodeBytes(publicKeySpec
					.getPublicExponent().toByteArray()));

			// 组合
			keyParam[0] = sModulus + ":" + sPublicExponent;

			// 私钥
			RSAPrivateKeySpec privateKeySpec = keyfac
					.getKeySpec(prk, RSAPrivateKeySpec.class);

			// The private string holds only the modulus and the private exponent, so the parsed
			// key is a plain RSAPrivateKeySpec without CRT parameters.
			String sPrivateModulus = new String(Base64.encodeBytes(privateKeySpec
					.getModulus().toByteArray()));

			String sPrivateExponent = new String(Base64.encodeBytes(privateKeySpec
					.getPrivateExponent().toByteArray()));

			// 组合
			keyParam[1] = sPrivateModulus + ":" + sPrivateExponent;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return keyParam;

	}

	/**
	 * 获得公钥
	 * 
	 * @param key
	 * @return
	 */
	public static PublicKey getPublicKey(String key) {

		// The first colon separates modulus from exponent, since Base64 text contains no colon;
		// without a colon the method returns null rather than throwing.
		int index = key.indexOf(":");

		if (index == -1) {
			return null;
		}

		String keyModulus = key.substring(0, index);
		String keyExponent = key.substring(index + 1);

		try {

			BigInteger modulus = new BigInteger(Base64.decode(keyModulus));
			BigInteger exponent = new BigInteger(Base64.decode(keyExponent));

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			return keyFactory.generatePublic(keySpec);

		} catch (Exception e) {

			// Decode and key-spec failures become unchecked exceptions, unlike the missing-colon
			// case.
			throw new RuntimeException("RSA PublicKeyCreate failed.", e);

		}

	}

	/**
	 * 获得私钥
	 * 
	 * @param key
	 * @return
	 */
	public static PrivateKey getPrivateKey(String key) {

		int index = key.indexOf(":");

		if (index == -1) {
			return null;
		}

		String keyModulus = key.substring(0, index);
		String keyExponent = key.substring(index + 1);

		try {

			BigInteger modulus = new BigInteger(Base64.decode(keyModulus));
			BigInteger exponent = new BigInteger(Base64.decode(keyExponent));

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);

			return keyFactory.generatePrivate(keySpec);

		} catch (Exception e) {

			throw new RuntimeException("RSA PrivateKeyCreate failed.", e);

		}

	}

	/**
	 * 通过公钥进行加密
	 * 
	 * @param key
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String encrypt(String key, String data) throws Exception {
		PublicKey publicKey = getPublicKey(key);
		// String.getBytes uses the platform default charset, and decrypt rebuilds text with new
		// String in the same default, so both ends must share that charset.
		return encrypt(publicKey, data.getBytes());
	}

	/**
	 * 公钥加密
	 * 
	 * @param pub
	 * @param data
	 * @return
	 */
	public static String encrypt(PublicKey pub, String data) throws Exception {
		return encrypt(pub, data.getBytes());
	}

	/**
	 * 公钥加密
	 * 
	 * @param pub
	 * @param data
	 * @return
	 */
	public static String encrypt(PublicKey pub, byte[] data) throws Exception {

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		return Base64.encodeBytes(cipher.doFinal(data));

	}

	/**
	 * 公钥加密
	 * 
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public static byte[] encryptByte(String key, byte[] data) throws Exception {
		PublicKey publicKey = getPublicKey(key);
		return encryptByte(publicKey, data);
	}

	/**
	 * 以二进制产生加密数据
	 * 
	 * @param pub
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static byte[] encryptByte(PublicKey pub, byte[] data)
			throws Exception {

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		return cipher.doFinal(data);

	}

	/**
	 * 私钥解密
	 * 
	 * @param key
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String key, String data) throws Exception {
		PrivateKey privateKey = getPrivateKey(key);
		// data must be the Base64 form of the ciphertext, as returned by the String encrypt
		// overloads.
		return decrypt(privateKey, Base64.decode(data));
	}

	/**
	 * 私钥解密
	 * 
	 * @param pri
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(PrivateKey pri, String data) throws Exception {
		return decrypt(pri, Base64.decode(data));
	}

	/**
	 * 私钥解密
	 * 
	 * @param key
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static byte[] decryptByte(String key, byte[] data) throws Exception {
		PrivateKey privateKey = getPrivateKey(key);
		return decryptByte(privateKey, data);
	}

	/**
	 * 通过私钥解密二进制数据
	 * 
	 * @param pri
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static byte[] decryptByte(PrivateKey pri, byte[] data)
			throws Exception {

		// A null key gives null instead of an exception, which also covers a key string without a
		// colon.
		if (pri == null) {
			return null;
		}

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pri);
		return cipher.doFinal(data);

	}

	/**
	 * 私钥解密
	 * 
	 * @param pri
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(PrivateKey pri, byte[] data) throws Exception {

		if (pri == null) {
			return null;
		}

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pri);
		byte[] result = cipher.doFinal(data);

		return new String(result);

	}

}
