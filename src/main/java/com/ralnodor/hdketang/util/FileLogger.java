/*
 * Base for the file loggers: a message and a timestamp become one line, which writeToFile appends
 * through FileUtil2 to a named file at the external storage root. Subclasses check debugEnabled
 * before writing, but writeLog here writes even when the flag is off.
 */
package com.ralnodor.hdketang.util;

import android.os.Environment;

/**
 * 文件日志基类
 */
public class FileLogger {
    /**
     * Copied from AppConfig.debugMode when the class loads, so the subclasses' checks all read
     * this one value.
     */
    protected static final boolean debugEnabled = AppConfig.debugMode;

    public synchronized static void writeLog(String message) {
        try {
            String filename = "mfuxinlog2.txt";
            String content = message
                    + "--"
                    + DateUtil2.format(new java.util.Date(),
                    " dd HH:mm:ss SSS");
            writeToFile(filename, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 追加一行到外部存储根目录下的文件
     */
    protected static void writeToFile(String filename, String message) {
        try {
            FileUtil2 fileUtil = new FileUtil2();
            String binPath = Environment.getExternalStorageDirectory() + "/"
                    + filename;

            // The added "\r\n" ends each entry; subclass content that already holds "\r\n" spans
            // two lines.
            fileUtil.appendFile(binPath, message + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
