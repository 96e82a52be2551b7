/*
 * Holds app-wide settings as static fields (ports, timeouts, group names, database name, hosts)
 * and one shared instance that carries role ids and a session token. getRoleIdByNode reads a group
 * node's text and picks one of the instance's three role ids. The address helpers join a host with
 * httpPort, and the image helper appends a path to the backup address. encryptString runs input
 * through DesCipher and returns an empty string if any step throws.
 */
package com.ralnodor.hdketang.util;

import android.content.SharedPreferences;

import com.ralnodor.hdketang.entity.Node;

public class AppConfig {
    public static final String appKey = "YOUR_APP_KEY";

    public static final String blank = "";

    public static boolean debugMode = false;

    public static boolean offlineMode = false;

    public static String deviceType = "mobile";

    public static int versionCode = 47;

    public static boolean enableSync = true;

    public static final boolean releaseMode = false;

    public static final String primaryPort = "80";
    public static final String alternatePort = "8080";
    /**
     * HTTP协议端口
     */
    public static final int httpPort = 80;

    public static final int defaultPort = 80;

    public static final int writeTimeout = 500;

    public static final int readTimeout = 500;

    public static final int sessionTimeout = 300000;

    public static final int shortTimeout = 10000;

    public static final int mediumTimeout = 15000;

    public static final int longTimeout = 20000;

    /**
     * 默认家长组名称
     */
    public static String parentGroupName = "家长组";

    /**
     * 默认学生组名称
     */
    public static String studentGroupName = "学生组";

    public static final String broadcastGroupNotifyAction = "broadcastgroupnotify";

    /**
     * 全局实例
     */
    private static AppConfig instance = new AppConfig();

    /**
     * 存放本地SQLite数据库的名称
     */
    public static final String databaseName = "macyandlarry.sqlite";

    /**
     * 根据分组节点名称获取用户身份
     */
    public String getRoleIdByNode(Node node) {
        // Matching is by suffix, and the parent name is tested first. For example, a node whose
        // text ends in parentGroupName gets parentRole, which is "2" unless setParentRole changed
        // it. Text that ends in neither name falls to defaultRole, "3" by default.
        if (node.getText().endsWith(parentGroupName)) {
            // Reads the shared instance rather than this object, so the answer reflects global
            // role settings even when called on another AppConfig.
            return AppConfig.getInstance().getParentRole();
        } else if (node.getText().endsWith(studentGroupName)) {
            // parentGroupName and studentGroupName are public and non-final, so changing them
            // changes which nodes match here.
            return AppConfig.getInstance().getStudentRole();
        } else {
            return AppConfig.getInstance().getDefaultRole();
        }
    }

    public void setStudentRole(String studentRole) {
        this.studentRole = studentRole;
    }

    public String getStudentRole() {
        return studentRole;
    }

    public void setParentRole(String parentRole) {
        this.parentRole = parentRole;
    }

    public String getParentRole() {
        return parentRole;
    }

    public void setDefaultRole(String parentRole) {
        this.defaultRole = parentRole;

    }

    public String getDefaultRole() {
        return this.defaultRole;
    }

    /**
     * 获得全局实例
     *
     * @return
     */
    public static AppConfig getInstance() {
        return instance;
    }

    //服务器地址
    public static String primaryHost;
    public static String backupHost;
    public String localAddress;

    private SharedPreferences preferences;

    public String sessionToken;

    /*
     * 用户身份
     */
    private String studentRole = "1";
    /**
     * Default role ids; the three setters replace them on whichever instance they are called on.
     */
    private String parentRole = "2";
    private String defaultRole = "3";

    /**
     * 设置用户sessionToken
     *
     * @param sessionToken
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getBackupAddress() {
        // The host and port are joined with a colon and nothing else, so a host h gives "h:80"
        // with no scheme.
        return backupHost + ":" + httpPort;
    }

    /**
     * The address of a stored image path (a user's header image) on the backup host, or null when
     * there is no path, so that the image loader shows its placeholder.
     */
    public String getImageAddress(String imagePath) {
        // The path is appended directly after the port. For example, "/a.png" becomes
        // "h:80/a.png", so the stored path must carry its own leading separator.
        return imagePath == null || imagePath.length() == 0 ? null : getBackupAddress() + imagePath;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getPrimaryAddress() {
        // Built the same way as the backup address, using primaryHost and the same httpPort.
        return primaryHost + ":" + httpPort;
    }


    public String encryptString(String rawString) {
        // Starting from an empty string means any exception while setting up or running the cipher
        // yields "" rather than null.
        String result = "";
        try {
            DesCipher des = new DesCipher();
            des.setKey("REPLACE_WITH_24_CHAR_KEY");
            des.setMode(1);
            des.setInput(rawString);
            result = des.process();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
