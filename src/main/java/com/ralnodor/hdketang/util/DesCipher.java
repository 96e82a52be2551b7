package com.ralnodor.hdketang.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密 (DESede/ECB/PKCS5Padding)
 *
 * Key: the UTF-8 bytes of the key text. 24 bytes or more: the first 24 bytes (K1 K2 K3). Exactly
 * 16 bytes: K1 K2 K1 (two-key 3DES, as openssl des-ede). Any other length: zero-padded to 24.
 * Encryption: the UTF-8 bytes of the text, PKCS#5 padding, output as standard Base64 without line
 * breaks. Decryption takes that Base64 text and gives the UTF-8 text back.
 * The server can reproduce it with e.g. {@code openssl enc -des-ede3 -K <hex key> -base64 -A}.
 *
 * Mode follows {@link Cipher}: 1 = ENCRYPT_MODE, 2 = DECRYPT_MODE.
 */
public class DesCipher {
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private int mode = Cipher.ENCRYPT_MODE;
    private String key;
    private String input;

    public DesCipher() {
    }

    public DesCipher(int mode, String input) {
        this.mode = mode;
        this.input = input;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setText(String text) {
        this.input = text;
    }

    /**
     * Runs the cipher in the set mode on the set text. A missing key or text, or a text that
     * cannot be decrypted, gives "".
     */
    public String process() {
        try {
            return run(mode, key, input);
        } catch (Exception e) {
            Logger.logError("DesCipher " + (mode == Cipher.DECRYPT_MODE ? "decrypt" : "encrypt") + " failed: " + e);
            return "";
        }
    }

    public String getResult() {
        return process();
    }

    /**
     * Encrypts the text whatever the mode is.
     */
    public String encrypt() {
        mode = Cipher.ENCRYPT_MODE;
        return process();
    }

    public String decrypt() {
        mode = Cipher.DECRYPT_MODE;
        return process();
    }

    static byte[] keyBytes(String key) {
        byte[] raw = key.getBytes(UTF8);
        if (raw.length == 16) {
            byte[] k = new byte[24];
            System.arraycopy(raw, 0, k, 0, 16);
            System.arraycopy(raw, 0, k, 16, 8);
            return k;
        }
        return Arrays.copyOf(raw, 24);
    }

    private static String run(int mode, String key, String text) throws Exception {
        if (key == null || key.length() == 0 || text == null) {
            throw new IllegalStateException("key and text must be set");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes(key), "DESede"));
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] plain = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(plain, UTF8);
        }
        return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
    }
}
