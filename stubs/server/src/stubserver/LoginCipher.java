// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the app's login-path cipher (cn.com.belterix.clover.utils.CustomPrivateKeyCipher),
 * written again here so the server needs no app class: AES/CBC/PKCS5Padding, the key = the first 16
 * bytes of SHA-256 over the UTF-8 key string, the text = a 16-byte IV followed by the cipher text,
 * in URL-safe Base64 without padding.
 */
final class LoginCipher {

    /** The key string the app's ContactServiceImpl hands to its cipher. */
    static final String DEFAULT_KEY = "CIPHER_KEY_PLACEHOLDER";

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    LoginCipher(String keyString) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plain text of a cipher text, or null when it does not decode with this key. */
    String decrypt(String cipherText) {
        try {
            String t = cipherText.trim();
            while (t.endsWith("=")) {
                t = t.substring(0, t.length() - 1);
            }
            byte[] data = Base64.getUrlDecoder().decode(t);
            if (data.length <= 16) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The same transformation forwards (for trying the login path by hand). */
    String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
