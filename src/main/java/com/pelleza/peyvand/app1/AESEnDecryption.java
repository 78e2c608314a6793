/*
 * Encrypts text with AES in CBC mode and PKCS5 padding into unwrapped Base64, and turns such
 * Base64 back into text. Both directions build their cipher from the same two passphrases, so
 * decrypting needs the ivStr and keyStr that were used to encrypt.
 */
package com.pelleza.peyvand.app1;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEnDecryption {

    public static String encryptStrAndToBase64(String ivStr, String keyStr, String enStr) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, ivStr, keyStr)
                .doFinal(enStr.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptStrAndFromBase64(String ivStr, String keyStr, String deStr) throws Exception {
        // A wrong key or IV usually fails the padding check in doFinal and throws.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, ivStr, keyStr)
                .doFinal(Base64.decode(deStr, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    // The key is the SHA-256 of keyStr, the IV the first 16 bytes of the SHA-256 of ivStr.
    private static Cipher cipher(int mode, String ivStr, String keyStr) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The 32-byte digest makes this an AES-256 key.
        byte[] key = sha.digest(keyStr.getBytes(StandardCharsets.UTF_8));
        // digest() resets sha, so reusing it here hashes ivStr alone.
        byte[] iv = Arrays.copyOf(sha.digest(ivStr.getBytes(StandardCharsets.UTF_8)), 16);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
