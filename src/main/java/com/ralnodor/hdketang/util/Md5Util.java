/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null if hashing fails,
 * including when src is null.
 */
package com.ralnodor.hdketang.util;

import java.security.MessageDigest;

public class Md5Util {


    public static String md5(String src) {
        char[] strDigits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                'f'};
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // where that default differs.
            md5.update(src.getBytes());
            byte[] mdValue = md5.digest();
            char[] chStr = new char[32];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte b = mdValue[i];
                // The shift widens the byte to an int with sign extension, and the mask keeps only
                // the high four bits. For example, byte 0xAB (-85) becomes 0xFFFFFFAB, shifts to
                // 0x0FFFFFFA and masks to 0xA, giving 'a'; the low half gives 'b'.
                chStr[k++] = strDigits[b >>> 4 & 0xf];
                chStr[k++] = strDigits[b & 0xf];
            }
            return new String(chStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
