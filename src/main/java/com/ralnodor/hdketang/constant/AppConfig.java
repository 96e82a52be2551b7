/*
 * Fixed settings shared across the app: storage locations under external storage, cache and
 * request timings, paging and size limits. Nested groups add a text limit, runtime-permission
 * request codes and message type codes. The storage root is read from Environment when the class
 * first loads.
 */
package com.ralnodor.hdketang.constant;

import android.os.Environment;

import com.valrivel.common.http.config.RequestConfig;

/**
 * App配置
 */
public class AppConfig {
	static final public String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The relative paths below already begin with /unxin, so they join onto externalStorageDir;
	 * joined onto appStorageDir they would repeat the folder.
	 */
	static final public String appStorageDir = externalStorageDir + "/unxin";
	//主目录
	static final public String imagesPath = "/unxin/images/";//图片目录
	static final public String resourcesPath = "/unxin/resources/";//资源目录
	static final public String audioPath = "/unxin/audio/";//音频目录
	//子目录
	static final public String originalImagesPath = "/unxin/images/origina/";//原图
	static final public String thumbnailImagesPath = "/unxin/images/thumbnail/";//缩略图
	/**
	 * 5 * 1000 * 60 = 300000 ms, five minutes.
	 */
	static final public long cacheExpireMillis = 5 * 1000 * 60;
	/**
	 * 10 * 1000 = 10000 ms, ten seconds.
	 */
	static final public long requestIntervalMillis= 10 * 1000;
	static final public String appFolderName = "unxin";
	static final public int maxRetryCount = 6;// 最大尝试访问次数
	static final public int pageSize = 10;// 分页加载时，每页加载项
	/**
	 * Counted in seconds, unlike connectTimeoutMillis, which is 15000 ms or 15 s.
	 */
	static final public int timeoutSeconds = 30;// 请求超时时间，单位秒
	static final public String TYPE_IMAGE = "1";// 图片类型
	static final public String TYPE_AUDIO = "2";// 音频类型
	static final public int TIMEOUT_MS = RequestConfig.DEFAULT_TIME_OUT;// 访问超时时间
	static final public int maxItems = 500;// 分页加载时，最大加载项
	static final public int smallPageSize = 50;// 分页加载时，每页更新少量条目
	static final public int connectTimeoutMillis = 15000;
	static final public int maxThreads = 9;// 最大线程数
	/**
	 * 20 * 1024 * 1024 = 20971520 bytes.
	 */
	static final public long maxFileSize = 20 * 1024 * 1024L;// 20MB
	/**
	 * 3 * 60 * 1000 = 180000 ms.
	 */
	static final public long longIntervalMillis = 3 * 60 * 1000L;// 3分钟

	static public final class TextLimits {
		static final public int maxTextLength = 256;
	}

	/**
	 * 申请动态权限时候的请求码：
	 */
	public static final class PermissionRequestCodes {
		/**申请读写内存权限*/
		public static final int requestStorage = 0x2004;
		/**申请摄像头权限*/
		public static final int requestCamera = 0x2005;
		/**申请录音权限*/
		public static final int requestAudio = 0x2006;
		/**申请打电话权限*/
		public static final int requestCall = 0x2007;
		/**申请读内存权限*/
		public static final int requestRead = 0x2008;
		/**申请写内存权限*/
		public static final int requestWrite = 0x2009;
	}


	/**
	 * Codes are plain ints and mostly small, but msgCodeE, msgCodeM and msgCodeQ are 1008, 10016
	 * and 4116.
	 */
	static public final class MessageType {
		static final public int msgCodeA = 5;
		static final public int msgCodeB = 6;
		static final public int msgCodeC = 7;
		/**
		 * msgCodeD and msgCodeP both hold 19, so a test against either one matches the same value;
		 * every other code here is distinct.
		 */
		static final public int msgCodeD = 19;
		static final public int msgCodeE = 1008;
		static final public int msgCodeF = 9;
		static final public int msgCodeG = 10;
		static final public int msgCodeH = 11;
		static final public int msgCodeI = 12;
		static final public int msgCodeJ = 13;
		static final public int msgCodeK = 14;
		static final public int msgCodeL = 15;
		static final public int msgCodeM = 10016;
		static final public int msgCodeN = 17;
		static final public int msgCodeO = 18;
		static final public int msgCodeP = 19;
		static final public int msgCodeQ = 4116;
	}

	public static final class Reserved {
	}

}
