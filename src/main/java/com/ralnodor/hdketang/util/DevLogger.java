/*
 * When FileLogger's debug flag is set, appends the message, stamped with day and time and the
 * current process id, to a fixed file at the external storage root.
 */
package com.ralnodor.hdketang.util;

/**
 * 开发调试用
 */
public class DevLogger extends FileLogger {

    public synchronized static void writeDevLog(String message) {
        if (debugEnabled) {
            String filename = "uxindevlog.txt";
            String content = message
                    + "--"
                    + DateUtil2.format(new java.util.Date(),
                    " dd HH:mm:ss")
                    + "\r\n当前进程id:" + android.os.Process.myPid();
            writeToFile(filename, content);
        }
    }

}
