/*
 * encrypt and decrypt share one layout, the 12-byte IV followed by the GCM output, and both take
 * their key from getSecretKey.
 */
package app.rennevex.app_gain_city;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of the saved password. The key is derived from the app's id, so it is the
 * same on every start and a password saved earlier still decrypts.
 */
public class CryptoHelper {

    private static final int IV_LENGTH = 12;

    public static SecretKey getSecretKey() throws Exception {
        // SHA-256 of a fixed string, cut to its first 16 bytes, gives a 128-bit AES key that is
        // the same on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("app.rennevex.app_gain_city.password".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** Returns the random IV followed by the cipher text. */
    public static byte[] encrypt(String text, SecretKey key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call means the same password encrypts to different bytes each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // GCM appends a 16-byte tag, so a 9-byte password yields 12 + 9 + 16 = 37 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    public static String decrypt(byte[] data, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // A wrong key or altered bytes fail the tag check, and the call throws instead of
        // returning text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
