/*
 * String and text-file helpers: a parse with a default, a first-regex-group extractor, and
 * whole-file read, overwrite, append and line append. Each file method catches its own exceptions,
 * prints or drops them, and closes its stream in finally, so a caller only sees failure as an
 * empty or unchanged result.
 */
package com.ralnodor.hdketang.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*往文件read/write string*/
public class FileUtil2 {

    /**
     * 带默认值的parse
     *
     * @param defaultValue 默认值
     */
    static public int parseIntOrDefault(String value, int defaultValue) {
        int result = defaultValue;
        try {
            // Trims first, so " 42 " gives 42; null, "4.2" or a value outside int range returns
            // defaultValue.
            result = Integer.parseInt(value.trim());
        } catch (NullPointerException e) {
            result = defaultValue;
        } catch (NumberFormatException e) {
            result = defaultValue;
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * 从content中提取正则表达式patternStr的第一个分组信息
     *
     * @param content    匹配内容
     * @param patternStr 正则表达式
     * @return 正则表达式的第一个分组，找不到时返回空字符串
     */
    static public String extractRegexGroup(String content, String patternStr) {
        // Every match is collected but only the first is returned: content "id=7;id=9" with
        // "id=(\\d+)" gives "7", and no match gives "". A pattern without a group makes group(1)
        // throw.
        Pattern pattern = Pattern.compile(patternStr);
        // 利用正则表达式在content中查找符合条件的所有片段，并加入到contentLst中
        Matcher matcher = pattern.matcher(content);
        List<String> contentLst = new ArrayList<String>();
        while (matcher.find()) {
            String str = matcher.group(1);
            contentLst.add(str);
        }
        if (contentLst.size() > 0) {
            return contentLst.get(0);
        } else {
            return "";
        }
    }

    public static void main(String[] args) {
        long i = 0;
        while (i < 1000000000) {
            FileUtil2 file = new FileUtil2();
            file.appendFile("c:\\password.txt", String.valueOf(i));
            System.out.println("is create:" + i);
            i++;
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param filename
     * @return
     */
    public boolean fileExists(String filename) {
        boolean bool = false;
        try {
            // A failure such as a SecurityException is printed and reported as false.
            bool = new File(filename).exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }

    /**
     * 读text文件
     *
     * @param binPath
     * @return
     */
    public String readFile(String binPath) {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(binPath)));
            String line;
            while ((line = reader.readLine()) != null) {

                // readLine strips line ends, so lines are joined with nothing between them: "a\nb"
                // reads back as "ab". A missing file returns "".
                result = result + line;
            }
            if (null != reader) {
                reader.close();
            }
        } catch (Exception e) {
        } finally {
            // Runs even when reading throws; closing the already closed reader again has no
            // effect.
            closeQuietly(reader);
        }
        return result;
    }

    /** Closes a reader or writer that may be null or already closed; a failure is only printed. */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重写text文件
     *
     * @param binPath
     * @param writerStr
     */
    public void writeFile(String binPath, String writerStr) {
        FileWriter writer = null;
        try {
            // Without an append flag FileWriter truncates an existing file, so the old text is
            // fully replaced.
            writer = new FileWriter(binPath);
            writer.write(writerStr, 0, writerStr.length());
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 追加text文件
     *
     * @param binPath
     * @param writerStr
     */
    public void appendFile(String binPath, String writerStr) {
        FileWriter writer = null;
        try {
            String parent = "";
            // 从字符串中得到文件的分割符
            int index = binPath.lastIndexOf("/");
            if (index < 0 && binPath.lastIndexOf("\\") > 0) {
                index = binPath.lastIndexOf("\\");
            }

            if (index > 0) {
                parent = binPath.substring(0, index);
            }

            File file = new File(parent);
            // 如果文件的父目录不存在，则创建父目录
            if (!file.exists()) {
                file.mkdirs();
            }
            File file2 = new File(binPath);
            // Both branches write the same text; on an existing file append mode adds it at the
            // end, otherwise FileWriter creates the file.
            if (file2.exists()) {
                writer = new FileWriter(binPath, true);
                writer.write(writerStr, 0, writerStr.length());
                writer.flush();
                writer.close();
            } else {
                writer = new FileWriter(binPath, false);
                writer.write(writerStr, 0, writerStr.length());
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 追加一行到text文件
     *
     * @param binPath
     * @param writerStr
     */
    public void appendLine(String binPath, String writerStr) {
        PrintWriter outputStream = null;
        try {
            // binPath needs a '/': with none, lastIndexOf gives -1, substring throws, and the
            // exception is printed with nothing written. println ends the text with the platform
            // line separator.
            File file = new File(binPath.substring(0, binPath.lastIndexOf("/")));
            // 如果文件的父目录不存在，则创建父目录
            if (!file.exists()) {
                file.mkdirs();
            }
            outputStream = new PrintWriter(
                    new FileOutputStream(binPath, true));

            outputStream.println(writerStr);
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
