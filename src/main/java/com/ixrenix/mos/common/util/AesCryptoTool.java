/*
 * Encrypts and decrypts with AES in ECB mode with PKCS5 padding, under a key given once. Each call
 * builds and initialises a fresh Cipher, so calls share no cipher state.
 */
package com.ixrenix.mos.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the account's 16-byte session key.
 */
public class AesCryptoTool {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	/**
	 * The key length picks AES-128, 192 or 256; a wrong length fails when a cipher is initialised,
	 * not here.
	 */
	public AesCryptoTool(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * Base64 text of the encrypted UTF-8 bytes.
	 */
	public String encrypt(String data) throws Exception {
		// Padding rounds up to whole 16-byte blocks: 5 UTF-8 bytes become 16 encrypted bytes,
		// which is 24 Base64 characters.
		return Base64.getEncoder().encodeToString(encrypt(data.getBytes(StandardCharsets.UTF_8)));
	}

	private byte[] doFinal(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
