/*
 * Hashes strings with a named MessageDigest algorithm and writes the bytes as lowercase
 * hexadecimal. It also builds cache keys by hashing a joined string of the category, the hashed
 * source address, the version and the modification time. buildCacheKey calls digest twice, and
 * digest relies on toHex for the two-digit-per-byte encoding.
 */
package com.ralnodor.hdketang.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DigestUtil {

    /**
     * 字符串md5加密
     *
     * @param str
     *            需要加密的字符串
     * @param algorithm
     *            加密算法，如："MD5"
     */
    public static String digest(String str, String algorithm) {

        // Null, empty or whitespace-only input throws here, so no hash is ever made of blank text.
        if (str == null || "".equals(str.trim())) {
            throw new java.lang.IllegalArgumentException("请输入要加密的内容");
        }
        if (algorithm == null || "".equals(algorithm.trim())) {
            algorithm = "md5";
        }
        String digestAlg = algorithm;
        String digest = null;
        // An unknown algorithm or encoding is only printed, and the method then returns null
        // instead of a hex string.
        try {
            MessageDigest alg = MessageDigest.getInstance(digestAlg);
            alg.update(str.getBytes("UTF8"));
            byte[] bs = alg.digest();
            digest = toHex(bs);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return digest;
    }

    /**
     * 构造缓存key
     * @param category 分类名字
     * @param url 来源地址
     * @param version 版本号
     * @param modifyTime 修改时间
     */
    public static String buildCacheKey(String category, String url, String version, long modifyTime){
        String key = category.toLowerCase(Locale.getDefault())
                + "_" + DigestUtil.digest(Md5Util.md5(url), "sha-1")
                + "_2_" + version
                + "_" + modifyTime
                + "_";

        // The joined key is hashed again with SHA-1, so the key is 40 hex characters long whatever
        // the input lengths.
        return DigestUtil.digest(key, "sha-1");
    }

    private static String toHex(byte[] data) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < data.length; ++i) {
            // OR-ing 0x100 forces three hex digits, and the substring keeps the last two, giving a
            // leading zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
            result.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(
                    1, 3));
        }
        return result.toString();
    }

}
