/*
 * When the debug flag is set, appends the message, stamped with day, time and milliseconds, to a
 * fixed file at the external storage root.
 */
package com.ralnodor.hdketang.util;

/**
 * 开发调试用
 */
public class UrlParaLogger extends FileLogger {

    public synchronized static void writeParaLog(String message) {
        if (debugEnabled) {
            String filename = "aurlparalog.txt";
            String content = message
                    + "--"
                    + DateUtil2.format(new java.util.Date(),
                    " dd HH:mm:ss SSS");
            writeToFile(filename, content);
        }
    }

}
