package com.pelleza.peyvand.app1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptionForCommunication {

    // This project's own key, IV and api_key secret, shared with its server.
    private static final String KEY = "peyvand.app1.key";
    private static final String IV = "peyvand.app1.iv.";
    private static final String API_SECRET = "peyvand.app1.api";

    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] encrypt(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(padded(text));
    }

    // Reads whole hex pairs: an odd trailing character, such as the '/' after a safe server's
    // address, is left out.
    public byte[] decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String getRandomKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    public static String getAPIkey(String randomKey) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((randomKey + API_SECRET).getBytes(StandardCharsets.UTF_8));
        return bytesToHex(digest);
    }

    // AES in 16-byte blocks with a fixed IV, so that the same text always gives the same hex.
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    // Zero bytes fill the last block; the callers trim them off what decrypt gives back.
    private static byte[] padded(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
    }
}
