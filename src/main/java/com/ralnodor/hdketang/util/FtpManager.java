/*
 * Uploads, downloads and deletes files on an FTP server with Apache Commons Net, reporting each
 * step as one of the MSG_* strings to a listener. connect opens the control connection, checks
 * each reply, logs in and switches to passive binary transfers. Uploads move into a remote
 * directory first and end by swapping in a fresh client while the old one logs out on a background
 * thread, whereas delete and download log out synchronously through disconnect. All methods share
 * the one ftpClient field, so overlapping calls on one instance would use the same connection.
 */
package com.ralnodor.hdketang.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Operations use the current ftpClient, and each one connects first.
 */
public class FtpManager {
	/**
	 * Defaults used by the no-argument constructor; the four-argument constructor replaces them.
	 */
	private String host = "203.0.113.10";
	private int port = 21;
	private String username = "FTP_USERNAME";
	private String password = "FTP_PASSWORD";
	/**
	 * Each upload ends by replacing this with a new client, so the next operation connects a fresh
	 * one.
	 */
	private org.apache.commons.net.ftp.FTPClient ftpClient;

	/**
	 * Status strings handed to listeners; callers compare against these constants to tell the
	 * steps apart.
	 */
	public static final String MSG_CONNECT_OK = "ftp连接成功";
	public static final String MSG_CONNECT_FAIL = "ftp连接失败";
	public static final String MSG_DISCONNECTED = "ftp断开连接";
	public static final String MSG_FILE_NOT_EXIST = "ftp上文件不存在";
	public static final String MSG_UPLOAD_OK = "ftp文件上传成功";
	public static final String MSG_UPLOAD_FAIL = "ftp文件上传失败";
	public static final String MSG_UPLOADING = "ftp文件正在上传";
	public static final String MSG_DOWNLOADING = "ftp文件正在下载";
	public static final String MSG_DOWNLOAD_OK = "ftp文件下载成功";
	public static final String MSG_DOWNLOAD_FAIL = "ftp文件下载失败";
	public static final String MSG_DELETE_OK = "ftp文件删除成功";
	public static final String MSG_DELETE_FAIL = "ftp文件删除失败";

	public FtpManager(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.ftpClient = new org.apache.commons.net.ftp.FTPClient();
	}

	public FtpManager() {
		this.ftpClient = new org.apache.commons.net.ftp.FTPClient();
	}

	/**
	 * The control encoding is set before connecting so it applies to the session; a negative port
	 * falls back to the client's default port.
	 */
	public void connect() throws IOException {
		ftpClient.setControlEncoding("UTF-8");
		if (port >= 0) {
			ftpClient.connect(host, port);
		} else {
			ftpClient.connect(host);
		}
		// 检测连接是否成功
		int reply = ftpClient.getReplyCode();
		// A negative reply after connecting or after login closes the socket and throws
		// IOException carrying the reply code.
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		} else {
			ftpClient.login(username, password);// 登录
			reply = ftpClient.getReplyCode();
			if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				throw new IOException("connect fail: " + reply);
			} else {
				org.apache.commons.net.ftp.FTPClientConfig conf;
				// Configures listing parsing from the first word of the server's system type, e.g.
				// "UNIX Type: L8" becomes "UNIX".
				String remoteSystem = ftpClient.getSystemType().split(" ")[0];
				conf = new org.apache.commons.net.ftp.FTPClientConfig(remoteSystem);
				conf.setServerLanguageCode("zh");
				ftpClient.configure(conf);

				// Passive mode makes the client open each data connection to the server.
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(2);// 二进制文件
			}
		}
	}

	/**
	 * Reports MSG_UPLOAD_OK or MSG_UPLOAD_FAIL for the file and then MSG_DISCONNECTED; progress
	 * while sending comes from UploadProgressInputStream.
	 */
	public void upload(File file, String remotePath, String fileName,
			FtpUploadListener resultListener) throws IOException {
		// ftp预操作
		openDirectory(remotePath, resultListener);

		// 开始上传文件
		boolean result = uploadFile(file, fileName, resultListener);
		if (result) {
			resultListener.onTransfer(MSG_UPLOAD_OK, 0, file);
		} else {
			resultListener.onTransfer(MSG_UPLOAD_FAIL, 0, file);
		}
		// 断开连接
		disconnectAsync(resultListener);
	}

	/**
	 * Sends the files in list order over one connection, reports a result for each, then
	 * disconnects once.
	 */
	public void uploadFiles(LinkedList<File> pictures, String remotePath,
			String fileName, FtpUploadListener resultListener)
			throws IOException {
		// ftp预操作
		openDirectory(remotePath, resultListener);

		// 开始上传文件
		for (File picture : pictures) {
			boolean result = uploadFile(picture, fileName, resultListener);
			if (result) {
				resultListener.onTransfer(MSG_UPLOAD_OK, 0, picture);
			} else {
				resultListener.onTransfer(MSG_UPLOAD_FAIL, 0, picture);
			}
		}
		// 断开连接
		disconnectAsync(resultListener);
	}

	/**
	 * 断开连接
	 */
	private void disconnectAsync(FtpUploadListener resultListener) {
		// Reports disconnection before the logout runs; the old client goes to a thread so the
		// caller does not wait, and a new client is stored so later calls never touch the closing
		// one.
		resultListener.onTransfer(MSG_DISCONNECTED, 0, null);
		final org.apache.commons.net.ftp.FTPClient client = ftpClient;
		ftpClient = new org.apache.commons.net.ftp.FTPClient();
		new Thread() {
			public void run() {
				try {
					client.logout();
					client.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * 进入ftp文件夹
	 */
	private void openDirectory(String remotePath,
			FtpUploadListener resultListener) throws IOException {
		try {
			connect();
			resultListener.onTransfer(MSG_CONNECT_OK, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			resultListener.onTransfer(MSG_CONNECT_FAIL, 0, null);
			return;
		}
		// makeDirectory's result is ignored, so an existing remotePath still leads to the change
		// into it.
		ftpClient.setFileTransferMode(10);
		ftpClient.makeDirectory(remotePath);
		ftpClient.changeWorkingDirectory(remotePath);
	}

	/**
	 * 上传单个文件
	 */
	private boolean uploadFile(File file, String fileName,
			FtpUploadListener resultListener) throws IOException {
		// Closed in finally so the local file handle is released even when storeFile throws.
		BufferedInputStream inputStream = new BufferedInputStream(
				new FileInputStream(file));
		UploadProgressInputStream progressInput = new UploadProgressInputStream(
				inputStream, resultListener, file);
		boolean result;
		try {
			result = ftpClient.storeFile(fileName, progressInput);
		} finally {
			inputStream.close();
		}
		return result;
	}

	/**
	 * 删除文件
	 */
	public void delete(String remoteFile,
			FtpDeleteListener resultListener) throws IOException {
		// Reports through onMessage only. It disconnects whether or not the file was
		// found.
		try {
			connect();
			resultListener.onMessage(MSG_CONNECT_OK);
		} catch (IOException e) {
			e.printStackTrace();
			resultListener.onMessage(MSG_CONNECT_FAIL);
			return;
		}

		// An empty listing is taken to mean the remote file does not exist.
		org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(remoteFile);
		if (files.length == 0) {
			resultListener.onMessage(MSG_FILE_NOT_EXIST);
			disconnect();
			resultListener.onMessage(MSG_DISCONNECTED);
		} else {
			boolean result = ftpClient.deleteFile(remoteFile);
			if (result) {
				resultListener.onMessage(MSG_DELETE_OK);
			} else {
				resultListener.onMessage(MSG_DELETE_FAIL);
			}
			disconnect();
			resultListener.onMessage(MSG_DISCONNECTED);
		}
	}

	public void download(String remoteFile, String dir, String localFile,
			FtpDownloadListener resultListener) throws IOException {

		// ftp连接
		try {
			connect();
			resultListener.onTransfer(MSG_CONNECT_OK, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			resultListener.onTransfer(MSG_CONNECT_FAIL, 0, null);
			return;
		}

		// 判断远程文件是否存在
		org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(remoteFile);
		if (files.length == 0) {
			resultListener.onTransfer(MSG_FILE_NOT_EXIST, 0, null);
			disconnect();
			resultListener.onTransfer(MSG_DISCONNECTED, 0, null);
			return;
		}

		File mkDir = new File(dir);
		if (!mkDir.exists()) {
			mkDir.mkdirs();
		}
		// Plain concatenation, so dir must end with a path separator for the file to land inside
		// it.
		String localFilePath = dir + localFile;

		// 获取到远程文件的长度
		long remoteSize = files[0].getSize();
		// 本地文件
		File f = new File(localFilePath);
		// Resume rule: a smaller local file is appended to from its length, while one at least as
		// large as the remote file is deleted and fetched from zero. E.g. remote 1000 bytes, local
		// 400: restart offset 400 and the rest is appended.
		long localSize = 0;
		if (f.exists()) {
			localSize = f.length();
			if (localSize >= remoteSize) {
				File file = new File(localFilePath);
				file.delete();
				localSize = 0;
			}
		}
		// Append mode matches the restart offset so resumed bytes follow the existing data.
		OutputStream out = new FileOutputStream(f, true);
		InputStream in = null;
		try {
			// 创建下载流
			ftpClient.setRestartOffset(localSize);
			in = ftpClient.retrieveFileStream(remoteFile);
			if (in == null) {
				resultListener.onTransfer(MSG_DOWNLOAD_FAIL, 0, null);
				disconnect();
				resultListener.onTransfer(MSG_DISCONNECTED, 0, null);
				return;
			}
			byte[] bytes = new byte[1024];
			// Percent of bytes read in this call against the whole remote size, reported at each
			// multiple of 5; e.g. remoteSize 2000 gives step 20, so 100 bytes read gives 5 and one
			// MSG_DOWNLOADING. Files under 100 bytes give step 0 and no progress.
			long step = remoteSize / 100;
			long process = 0;
			long currentSize = 0;
			int c;
			while ((c = in.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				currentSize += c;
				if (step > 0 && currentSize / step != process) {
					process = currentSize / step;
					if (process % 5 == 0) // 每隔5%通知一次
					{
						resultListener.onTransfer(MSG_DOWNLOADING, process, null);
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			// On a read or write failure the connection is dropped and the exception propagates;
			// finally still closes both streams.
			ftpClient.disconnect();
			throw e;
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
		}

		// Needed after retrieveFileStream to read the server's closing reply for the transfer;
		// false means the server did not report success.
		boolean result = ftpClient.completePendingCommand();
		if (result) {
			resultListener.onTransfer(MSG_DOWNLOAD_OK, 0, new File(
					localFilePath));
		} else {
			resultListener.onTransfer(MSG_DOWNLOAD_FAIL, 0, null);
		}
		// 断开连接
		disconnect();
		resultListener.onTransfer(MSG_DISCONNECTED, 0, null);
	}

	/**
	 * Synchronous logout then socket close; either step can throw IOException to the caller.
	 */
	public void disconnect() throws IOException {
		if (ftpClient != null) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	public interface FtpUploadListener {
		/**
		 * 
		 * @param msg
		 * @param process
		 *            0表示没进度
		 * @param file
		 *            上传完毕的文件
		 */
		void onTransfer(String msg, long process, File file);
	}

	public interface FtpDownloadListener {
		/**
		 * 
		 * @param msg
		 * @param process
		 *            0表示没进度
		 * @param file
		 *            下载完毕的文件
		 */
		void onTransfer(String msg, long process, File file);
	}

	/**
	 * Receives delete's status strings in order: connect result, missing-file or delete result,
	 * then MSG_DISCONNECTED.
	 */
	public interface FtpDeleteListener {
		void onMessage(String string);
	}

}
