/*
 * When FileLogger's debug flag is set, appends the message, stamped with day and time and the
 * current process id, to a fixed file at the external storage root.
 */
package com.ralnodor.hdketang.util;

public class PushServiceLogger extends FileLogger {

    public synchronized static void writePushLog(String message) {
        if (debugEnabled) {
            String filename = "MsgPushService.txt";
            String content = message
                    + "--"
                    + DateUtil2.format(new java.util.Date(),
                    " dd HH:mm:ss")
                    + "\r\n当前进程id:" + android.os.Process.myPid();
            writeToFile(filename, content);
        }
    }

}
