package jp.co.valvilio.appmarket.license;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hides values kept in SharedPreferences with AES, under a key derived from the salt, the
 * package name and the device id, so that they can't be read or moved to another app or device.
 */
public class AESObfuscator {

    private static final String HEADER = "jp.co.valvilio.appmarket.license.AESObfuscator-1|";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

    private final Cipher mEncryptor;
    private final Cipher mDecryptor;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            final KeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            final SecretKeySpec secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            mEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("AES is not available", e);
        }
    }

    /**
     * @param key the preference key, hidden with the value so that it can't be moved to another key
     */
    public synchronized String obfuscate(String original, String key) {
        try {
            final byte[] plain = (HEADER + key + original).getBytes("UTF-8");
            return Base64.encodeToString(mEncryptor.doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * @throws GeneralSecurityException when the value was hidden for another key, app or device
     */
    public synchronized String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        final String plain;
        try {
            plain = new String(mDecryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException("not obfuscated data", e);
        }
        if (!plain.startsWith(HEADER + key)) {
            throw new GeneralSecurityException("header not found: " + key);
        }
        return plain.substring(HEADER.length() + key.length());
    }
}
