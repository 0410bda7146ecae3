/*
 * Turns a key string into an AES key once, in the constructor, and then encrypts any number of
 * texts with it through encrypt. Each call draws a fresh IV from the shared SecureRandom and sends
 * that IV with the result, so the receiving side needs only the same key string to decrypt.
 */
package cn.com.belterix.clover.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (the login credentials) so they can travel as one URL path segment.
 * AES/CBC/PKCS5Padding; the key is the first 16 bytes of SHA-256 over the UTF-8 key string. The
 * output is a random 16-byte IV followed by the cipher text, in URL-safe Base64 without padding
 * or line breaks.
 */
public class CustomPrivateKeyCipher {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final SecretKeySpec keySpec;
	private final SecureRandom random = new SecureRandom();

	public CustomPrivateKeyCipher(String privateKey) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(privateKey.getBytes(UTF_8));
			// Keeping 16 of SHA-256's 32 bytes gives a 128-bit AES key.
			keySpec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			// Only a missing SHA-256 algorithm can throw here, and it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText) {
		try {
			byte[] iv = new byte[16];
			// A new IV per call makes the same text encrypt differently each time.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// PKCS5 padding always adds 1 to 16 bytes, so a 5-byte text gives 16 cipher bytes and
			// a 16-byte text gives 32; with the IV that is 32 or 48 bytes, or 43 or 64 characters.
			byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			// URL_SAFE writes '-' and '_' in place of '+' and '/', and the two other flags keep
			// out '=' and newlines.
			return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

}
