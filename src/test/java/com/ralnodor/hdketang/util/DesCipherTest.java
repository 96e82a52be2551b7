/*
 * Exercises DesCipher in three ways. The first passes mode and text to the constructor and calls
 * encrypt. The second uses setMode and setInput, then process. The third uses setMode and setText,
 * then getResult. Each is checked against a fixed Base64 result or a round trip. Failed decryption
 * is expected to return an empty string rather than throw.
 */
package com.ralnodor.hdketang.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;

/**
 * DesCipher is standard 3DES (DESede/ECB/PKCS5Padding, Base64 text): the expected values come from
 * openssl, e.g. printf 13800138000 | openssl enc -des-ede3 -K <hex of key> -nosalt -base64 -A.
 */
@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {
    /**
     * 24 characters, enough for three separate 8-byte DES keys.
     */
    private static final String KEY24 = "0123456789abcdefghijklmn";

    @Test
    public void encryptMatchesOpensslAndDecryptsBack() {
        DesCipher des = new DesCipher(Cipher.ENCRYPT_MODE, "13800138000");
        des.setKey(KEY24);
        String encrypted = des.encrypt();
        assertEquals("iX8lp8LisSNNX6eIYlOULQ==", encrypted);

        DesCipher back = new DesCipher();
        back.setMode(Cipher.DECRYPT_MODE);
        back.setKey(KEY24);
        back.setInput(encrypted);
        assertEquals("13800138000", back.process());
    }

    @Test
    public void sixteenByteKeyIsTwoKeyTripleDes() {
        DesCipher des = new DesCipher();
        // 1 is the value of Cipher.ENCRYPT_MODE.
        des.setMode(1);
        des.setKey("0123456789abcdef");
        des.setText("{\"mobileNumber\":\"13800138000\"}");
        assertEquals("mrpjDunJQXCPtzBfiNhdCa9pytYviVMLHIZv7fKFIK4=", des.getResult());
    }

    @Test
    public void wrongKeyOrBadTextGivesEmpty() {
        DesCipher des = new DesCipher();
        des.setMode(Cipher.DECRYPT_MODE);
        des.setKey("another-key-of-24-bytes!");
        des.setInput("iX8lp8LisSNNX6eIYlOULQ==");
        // Decrypting with a different key and decoding text that is not Base64 both give an empty
        // result, not an exception.
        assertEquals("", des.process());
        des.setInput("not base64 at all");
        assertEquals("", des.process());
    }
}
