// Working replacement for the AES helper library that the app calls (not served by any registry here).
// AES from the JDK: a key derived from key and salt (PBKDF2), CBC with the given iv, text in and out as Base64.
package lib.crypto.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * create derives the key once and keeps it with the iv; each encrypt or decrypt builds a fresh
 * Cipher from them and rethrows failures as IllegalStateException. Empty input to decrypt returns
 * empty without decrypting.
 */
public class AesCipher {
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private AesCipher(SecretKeySpec key, IvParameterSpec iv) {
        this.key = key;
        this.iv = iv;
    }

    public static AesCipher create(String key, String salt, byte[] iv) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            byte[] derived = factory.generateSecret(spec).getEncoded();
            return new AesCipher(new SecretKeySpec(derived, "AES"), new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot derive the AES key", e);
        }
    }

    public String encrypt(String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    public String decrypt(String text) {
        if (text.isEmpty()) return "";
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt", e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
