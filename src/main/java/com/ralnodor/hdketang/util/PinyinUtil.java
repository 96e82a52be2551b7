package com.ralnodor.hdketang.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 汉字拼音首字母，用于联系人、群组排序
 *
 * Initials come from the GB2312 code of each character: the first-level characters (the 3755
 * common ones) are ordered by pinyin there, so the code range gives the initial letter. Latin
 * letters are kept (upper-cased); digits and other characters stay as they are.
 */
public class PinyinUtil {
    private static final PinyinUtil instance = new PinyinUtil();

    /** GB2312 区位码：各声母第一个汉字的位置 */
    private static final int[] SEC_POS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] LETTERS = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z'};

    private Charset gb2312;

    private PinyinUtil() {
        try {
            gb2312 = Charset.forName("GB2312");
        } catch (Exception e) {
            gb2312 = null;
        }
    }

    public static PinyinUtil getInstance() {
        return instance;
    }

    /**
     * Initials of the text, e.g. "三年级2班" gives "SNJ2B". null gives "".
     */
    public String getPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char initial = initialOf(c);
            builder.append(initial != 0 ? initial : c);
        }
        return builder.toString();
    }

    /**
     * Section letter of a name: the initial of its first character, "A" to "Z", or "#" when that
     * character has none (digits, symbols, rare characters, empty name).
     */
    public String getSortKey(String text) {
        if (text == null || text.trim().length() == 0) {
            return "#";
        }
        char initial = initialOf(text.trim().charAt(0));
        return initial != 0 ? String.valueOf(initial) : "#";
    }

    private char initialOf(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(c).toUpperCase(Locale.US).charAt(0);
        }
        if (c < 0x80 || gb2312 == null) {
            return 0;
        }
        byte[] bytes = String.valueOf(c).getBytes(gb2312);
        if (bytes.length != 2) {
            return 0;
        }
        int secPos = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < LETTERS.length; i++) {
            if (secPos >= SEC_POS[i] && secPos < SEC_POS[i + 1]) {
                return LETTERS[i];
            }
        }
        return 0;
    }
}
