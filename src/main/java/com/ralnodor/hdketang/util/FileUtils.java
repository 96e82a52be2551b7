/*
 * Static helpers for Android file work: choosing storage roots and cache directories, copying,
 * renaming and deleting files and trees, formatting byte counts, and turning download URLs into
 * local file names. Directory lookups fall back from app-specific external folders to the external
 * storage root or the internal cache, depending on the mount state. The URL helpers work as a
 * chain: getFileNameFromUrl takes a title query parameter or the last path segment, decodes it,
 * may append a suffix from an rcode parameter and strips any directory part. The resource-path
 * helpers then place that name under a fixed resources subfolder. The delete helpers share the
 * static lastResult flag, and each of them resets it before use.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ralnodor.hdketang.constant.AppConfig;

import io.vov.vitamio.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class FileUtils
{
	/**
	 * Shared by deletePath, deleteFile and deleteDirectory, and each call overwrites it; a
	 * method's return value is what tells its own outcome.
	 */
	private static boolean lastResult = false ;
	
	/**
	 * 获取文件夹大小
	 * 
	 * @param file
	 *            File
	 * @return long 非文件夹时返回0
	 */
	public static long getFolderSize(java.io.File file)
	{
		
		// Sums file lengths through the whole tree, adding each subdirectory's own length() before
		// recursing into it; a null or non-directory argument yields 0.
		long size = 0;
		if(file != null && file.isDirectory())
		{
			java.io.File[] fileList = file.listFiles();
			for(java.io.File f : fileList)
			{
				if(f.isFile())
					size = size + f.length();
				else if(f.isDirectory())
				{
					size = size + f.length();
					size = size + getFolderSize(f);
				}
			}
		}
		return size;
	}
	
	/**
	 * 获取仅用于缓存的外部目录，最好置于SDcard中，除非空间不够再考虑放在内部目录。
	 * 存入内部目录时，一般放于context.getFilesDir()和context.getCacheDir()
	 * getExternalStorageDirectory()，SDCard根目录。
	 * getExternalCacheDir()，Froyo版本提供的专门存放缓存的目录。注意需要在AndroidManifest中添加
	 * <uses-permission android:name=
	 * "android.permission.WRITE_EXTERNAL_STORAGE"/>权限。
	 * */
	public static File getCacheFile(Context context, String cacheName)
	{
		String path;
		// The external cache is used when media is mounted or when the storage cannot be removed;
		// only a removable, unmounted card falls back to the internal cache directory.
		if((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) || !(isExternalStorageRemovable()))
		{
			path = getCacheDirectory(context).getPath();
		}
		else
		{
			path = context.getCacheDir().getPath();
		}
		Logger.logInfo("cache path:" + path + File.separator + cacheName);
		return new File(path + File.separator + cacheName);
	}

	/**
	 * The unit is picked by thresholds of 1 KiB, 1 MiB and 1 GiB, and two decimals are always
	 * printed: 1536 gives 1536/1024 = 1.5, shown as "1.50KB", and 3221225472 gives "3.00G".
	 */
	public static String formatBytes(long length)
    {
        DecimalFormat format = new DecimalFormat("#.00");
        if(length < 1024L)
            return (new StringBuilder()).append(format.format((double)length)).append("B").toString();
        if(length < 0x100000L)
            return (new StringBuilder()).append(format.format((double)length / 1024D)).append("KB").toString();
        if(length < 0x40000000L)
            return (new StringBuilder()).append(format.format((double)length / 1048576D)).append("MB").toString();
        else
            return (new StringBuilder()).append(format.format((double)length / 1073741824D)).append("G").toString();
    }
	
	/**
	 * 文件大小
	 * 
	 * @param length
	 * @return
	 */
	public static String formatFileSize(long length)
	{
		// Non-positive lengths give "0". Below 1024 KB the result is in K, otherwise in M, with up
		// to two decimals and no trailing zeros: 1536 gives "1.5K", and 3145728 is 3072 KB, so it
		// gives "3M". Sizes of a gigabyte or more still appear in M.
		DecimalFormat myformat = new DecimalFormat("##.##");
		String size = "0";
		if(length <= 0)
		{
			return size;
		}
		else
		{
			float kbsize = (float)length / 1024f;
			
			if(kbsize >= 1024)
			{
				float mbsize = kbsize / 1024f;
				size = myformat.format(mbsize) + "M";
			}
			else
			{
				size = myformat.format(kbsize) + "K";
			}
		}
		return size;
	}
	
	/**
	 * 获得存储路径
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getStorageRoot(Context mContext)
	{
		String root = "";
		try
		{
			// When storage is mounted, the app-specific external files directory is used,
			// otherwise the external storage root; any exception leaves the empty string as the
			// result.
			if(isExternalStorageMounted())
			{
				root = mContext.getExternalFilesDir("").getAbsolutePath();
			}
			else
			{
				root = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return root;
	}
	
	/**
	 * 流转字符串(String)
	 * 
	 * @param mInputStream
	 *            流
	 * @return 字符串
	 */
	public static String readStreamToString(InputStream mInputStream)
	{
		String mResultStr = null;
		try
		{
			// Drains the stream in 512-byte chunks until read returns -1, then closes both
			// streams; on IOException the result stays null.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte b[] = new byte[512];
			for(int i; (i = mInputStream.read(b)) != -1;)
				out.write(b, 0, i);
			out.close();
			mInputStream.close();
			// ByteArrayOutputStream.toString() decodes with the platform default charset.
			mResultStr = out.toString();// 将读出的存放到byte的out再变为String
		}
		catch(IOException e)
		{
			Logger.logInfo(e.getMessage());
		}
		return mResultStr;
	}
	
	private static String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xFF maps a negative byte to 0..255 before formatting, and one-digit
			// results get a leading zero so every byte takes two characters: -1 becomes "ff" and
			// 10 becomes "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if(hex.length() == 1)
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * 计算字符串的md5摘要
	 * 
	 * @param src
	 *            明文字符串
	 * @return string 十六进制摘要字符串
	 */
	public static String md5(String src)
	{
		try
		{
			// The string's bytes use the platform default charset, and the 16-byte digest becomes
			// 32 hex characters. If MD5 is unavailable, the decimal String.hashCode is returned
			// instead, which has a different length and form.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src.getBytes());
			byte[] messageDigest = digest.digest();
			return bytesToHex(messageDigest);
		}
		catch(NoSuchAlgorithmException e)
		{
			return String.valueOf(src.hashCode());
		}
	}
	
	/**
	 * 文件为空时
	 */
	public static boolean isEmptyFile(File file)
	{
		
		if(file == null)
			return true;
		
		return (file.length() == 0);
	}
	
	/**
	 * 将字符串写到文件
	 * @param mContext
	 * @param filename	文件名称
	 * @param content	写入内容
	 */
	public static void writeTextToFile(Context mContext, String filename, String content)
	{
		try
		{
			if(content == null)
			{
				content = "";
			}
			// MODE_PRIVATE replaces any existing file of that name in the app's private files
			// directory, and null content leaves an empty file. Failures are only printed.
			FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 读取某个文件内容
	 * @param mContext
	 * @param cacheCameraFile 文件名称
	 */
	public static String readTextFile(Context mContext, String cacheCameraFile)
	{
		String ret = "";
		try
		{
			// If the file cannot be opened the result stays "", but if reading fails
			// readStreamToString returns null, so callers can get either value.
			FileInputStream fs = mContext.openFileInput(cacheCameraFile);
			ret = FileUtils.readStreamToString(fs);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 文件重命名
	 * 
	 * @param inDir
	 *            文件路径
	 * @param outDir
	 *            不含文件名
	 * @param inFileName
	 *            源文件名
	 * @param outFileName
	 *            新文件名
	 */
	public static void renameFile(String inDir, String outDir, String inFileName, String outFileName)
	{// 源文件目录名,新文件路径，
		
		// Equal file names leave the file in place even when inDir and outDir differ.
		if(!inFileName.equals(outFileName))
		{
			File oldfile = new File(inDir + "/" + inFileName);
			File newfile = new File(outDir + "/" + outFileName);
			
			if(newfile.exists())
			{// 若在该目录下已经有一个文件和新文件名相同，则不允许重命名
				Logger.logInfo(outFileName + "已经存在");
			}
			else
			{
				oldfile.renameTo(newfile);
			}
		}
	}
	
	/**
	 * 检测外部存储是否可移动
	 * 
	 * @return 是否可移动
	 */
	@TargetApi(9)
	public static boolean isExternalStorageRemovable()
	{
		// Before NetworkUtil.hasGingerbread() holds, storage is treated as removable, so
		// getCacheFile picks the external cache only when media is mounted.
		if(NetworkUtil.hasGingerbread())
		{
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * 拷贝文件
	 * 
	 * @param oldFile
	 *            源文件
	 * @param newFile
	 *            目标文件
	 * @return
	 */
	public static boolean copyFile(File oldFile, File newFile)
	{
		boolean result = false;

		// Returns false when the source is missing, the target cannot be created or opened, or a
		// read or write fails; it returns true only after both streams close.
		if(!oldFile.exists())
		{
			Logger.logInfo(oldFile.getAbsolutePath() + "源文件路径错误！！！");
			return result;
		}
		else
		{
			if(!newFile.exists())
			{
				try
				{
					newFile.createNewFile();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					return result;
				}
			}
		}
		FileInputStream fi = null;
		FileOutputStream fo = null;
		try
		{
			fi = new FileInputStream(oldFile);
			// FileOutputStream truncates an existing target, so its old contents are replaced
			// rather than appended to.
			fo = new FileOutputStream(newFile);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return result;
		}
		byte[] buf = new byte[5 * 1024];// 每次读取5K
		int j;
		try
		{
			while((j = fi.read(buf)) != -1)
			{
				fo.write(buf, 0, j);
			}
			fi.close();
			fo.flush();
			fo.close();
			return true;
		}
		catch(IOException e1)
		{
			
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 文件改名
	 * 
	 * @param file
	 *            源文件
	 * @param newName
	 *            新文件名
	 * @return
	 */
	public static boolean renameFileInDir(File file, String newName)
	{
		
		// The new name is resolved against the file's own parent, so the file keeps its directory
		// and only its name changes.
		File newFile = new File(file.getParentFile(), newName);
		
		return file.renameTo(newFile);
	}
	
	/**
	 * 删除文件或文件夹
	 * 
	 * @param path
	 *            路径
	 * @return
	 */
	public static boolean deletePath(String path)
	{
		// Missing paths give false; existing paths go to deleteFile or deleteDirectory, which set
		// lastResult themselves.
		lastResult = false;
		File f = new File(path);
		if(!f.exists())
			return lastResult;
		if(f.isFile())
			return FileUtils.deleteFile(path);
		else
			return FileUtils.deleteDirectory(path);
	}

	/**
	 * 拷贝文件夹中的文件（不含子文件夹）
	 * 
	 * @param oldPath
	 *            源文件路径
	 * @param newPath
	 *            目标文件路径
	 * @return
	 */
	public static boolean copyDirectory(String oldPath, String newPath)
	{
		// 输入流
		FileInputStream fi = null;
		// 输出流
		FileOutputStream fo = null;
		// 创建一个源头文件夹
		File source = new File(oldPath);
		// 创建输入目的文件夹
		File target = new File(newPath);
		// Only regular files at the top level are copied: subdirectories are skipped, and files of
		// the same name in the target are overwritten.
		if(!source.exists())
		{// 源文件路径错误
			Logger.logInfo(source.getAbsolutePath() + "源文件路径错误！！！");
		}
		else
		{
			// 文件存在
			if(!target.exists())
			{// 目标文件不存在，则创建
				// mkdirs also creates every missing parent of the target.
				target.mkdirs();
			}
			// 获取源文件夹中的文件和文件夹
			File[] fs = source.listFiles();
			// 循环遍历--得到的是文件或者文件夹成员
			for(int i = 0; i < fs.length; i++)
			{
				// 如果是文件
				if(fs[i].isFile())
				{
					// A file that cannot be opened is skipped through continue, and the loop goes
					// on with the next entry.
					try
					{
						// 读入原文件
						fi = new FileInputStream(fs[i]);
						// 写入目的文件
						fo = new FileOutputStream(new File(newPath + //
								File.separator + fs[i].getName()));
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
						continue;
					}
					// 创建缓存空间
					byte[] buf = new byte[5 * 1024];
					// 读数据
					int j;
					try
					{
						while((j = fi.read(buf)) != -1)
						{
							fo.write(buf, 0, j);
						}
						fi.close();
						fo.flush();
						fo.close();
					}
					catch(IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * 存字节数组到扩展卡
	 * 
	 * @param data
	 * @param folerName
	 * @param fileName
	 * @return
	 */
	public static boolean saveBytesToExternal(byte[] data, String folerName, String fileName)
	{
		FileOutputStream outStream = null;
		boolean flag = false;
		String path = "";
		// 判断扩展卡是否存在
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			// When storage is not mounted, path stays empty, so the directory check acts on
			// File("") and the file becomes a bare fileName resolved against the process working
			// directory.
			path = android.os.Environment.getExternalStorageDirectory() + File.separator + folerName + File.separator;
		}
		File dir = new File(path);
		if(!dir.exists())
		{
			dir.mkdirs();// 创建目录
		}
		File file = new File(path + fileName);// 创建文件
		try
		{
			// FileOutputStream replaces any existing file; the finally block closes the stream on
			// both success and failure.
			outStream = new FileOutputStream(file);
			outStream.write(data);
			flag = true;
			
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
			flag = false;
		}
		finally
		{
			try
			{
				if(outStream != null)
				{
					outStream.close();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return flag;
	}

	/**
	 * 获取应用缓存的根目录
	 * 
	 * @return File
	 */
	@TargetApi(8)
	public static File getCacheDirectory(final Context context)
	{
		File cacheDir = null;
		// When NetworkUtil.hasFroyo() holds, the platform's external cache directory is used;
		// otherwise "/Android/data/<package>/cache/" is appended to getStorageRoot(context).
		// Nothing is created here.
		if(NetworkUtil.hasFroyo())
		{
			cacheDir = context.getExternalCacheDir();
		}
		else
		{
			// 自定义路径
			final String FILE_PATH = "/Android/data/" + context.getPackageName() + "/cache/";
			String filePath = getStorageRoot(context) + FILE_PATH;
			cacheDir = new File(filePath);
		}
		return cacheDir;
	}

	/**
	 * 获取文件路径 <br/>
	 * 如果目录不存在，则会自动创建。
	 * 
	 * @param context
	 *            Context
	 * @param subDirName
	 *            子目录名称
	 * @param fileName
	 *            文件名称
	 * @return File对象
	 */
	public static File getOrCreateFile(Context context, String subDirName, String fileName)
	{
		File file = null;
		// getCacheSubDir joins the cache path and subDirName without a separator, so subDirName
		// should start with one. Only the directory is made; the returned File itself is not
		// created.
		File subDir = getCacheSubDir(context, subDirName);
		if(!subDir.exists())
		{// 目录不存在
			// mkdirsRecursive also creates missing parents. On failure the error is logged, and a
			// File under the missing directory is still returned.
			if(!mkdirsRecursive(subDir))
			{// 创建目录失败
				Logger.logError("createFile error! " + subDir.getPath());
			}
		}
		file = new File(subDir, fileName);
		return file;
	}

	/**
	 * 获取外部存储的文件<br/>
	 * 如果目录不存在，则会自动创建。
	 * 
	 * @param subDirName
	 *            子目录名称
	 * @param fileName
	 *            文件名称
	 * @return File对象
	 */
	public static File getOrCreateExternalFile(String subDirName, String fileName)
	{
		File file = null;
		// getExternalDir has already tried a single-level mkdir; mkdirsRecursive covers deeper
		// paths whose parents are still missing.
		File subDir = getExternalDir(subDirName);
		if(!subDir.exists())
		{// 目录不存在
			if(!mkdirsRecursive(subDir))
			{// 创建目录失败
				Logger.logError("createFile error! " + subDir.getPath());
			}
		}
		file = new File(subDir, fileName);
		return file;
	}

	/**
	 * 获取资源目录
	 * 
	 * @param context
	 *            Context
	 * @return File 资源目录
	 */
	public static File getResourcesFile(Context context)
	{
		final String RES_APK_PATH = getResourcesDir(context);
		return new File(RES_APK_PATH);
	}

	/**
	 * 读取字节
	 * 
	 * @param inputStream
	 *            流
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int len = 0;
		// Reads one byte per call until -1. The input stream is left open for the caller to close.
		while((len = inputStream.read()) != -1)
		{
			byteArrayOutputStream.write(len);
		}
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		return byteArray;
	}

	/**
	 * 是否外部存储存在
	 * 
	 * @return
	 */
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 *            路径
	 * @return
	 */
	public static boolean deleteFile(String path)
	{
		lastResult = false;
		File f = new File(path);
		// Only an existing regular file sets lastResult to true; directories and missing paths
		// give false.
		if(f.isFile() && f.exists())
		{
			f.delete();
			lastResult = true;
		}
		
		return lastResult;
	}

	/**
	 * 外部存储可用空间（KB），未挂载时返回-1
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableExternalSize()
	{
		// Returns -1 when storage is not mounted, 0 when StatFs throws, and free kilobytes
		// otherwise: 1000 available blocks of 4096 bytes give 4096000/1024 = 4000. Both values are
		// widened to long before the multiplication.
		long Size = 0;
		String sdcard = Environment.getExternalStorageState();
		if(sdcard.equals(Environment.MEDIA_MOUNTED))
		{
			try
			{
				File sdcardDir = Environment.getExternalStorageDirectory();
				StatFs sf = new StatFs(sdcardDir.getPath());
				long blockSize = sf.getBlockSize();
				long availCount = sf.getAvailableBlocks();
				Size = availCount * blockSize / 1024;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Size = -1;
		}
		return Size;
	}

	/**
	 * 获取内部文件目录</br>
	 * 
	 * @param context
	 *            Context
	 * @param subDir
	 *            子目录名称
	 * @return File 内部文件目录
	 */
	public static File getCacheSubDir(Context context, String subDir)
	{
		File file = null;
		Context appContext = context.getApplicationContext();
		// An empty subDir returns null. The name is appended straight to the cache path, so "/img"
		// gives "<cache>/img" while "img" gives "<cache>img". mkdir creates only one level.
		if(!subDir.equals(""))
		{
			file = appContext.getCacheDir();
			file = new File(file.toString() + subDir);
			if(!file.exists())
			{
				file.mkdir();
			}
		}
		return file;
	}

	@SuppressLint("NewApi")
	public static String getResourcesDir(Context context)
	{
		String resourcesDir = "";
		try
		{
			// Makes the same root choice as getStorageRoot and appends the resources subpath; if
			// the root lookup throws, the result stays empty and has no subpath.
			if(isExternalStorageMounted())
			{
				resourcesDir = context.getExternalFilesDir("").getAbsolutePath();
			}
			else
			{
				resourcesDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			resourcesDir += "/unxin/resources/";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resourcesDir;
	}
	
	/**
	 * 文件复制专用
	 * 
	 * @param src
	 * @param dst
	 */
	public static void fastCopy(File src, File dst)
	{ // 输入通道=源通道， 输出通道=目标通道
	
		try
		{
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst);
			FileChannel inC = in.getChannel();
			FileChannel outC = out.getChannel();
			// Transfers from position 0 for the source's current size into the target, which
			// FileOutputStream has already truncated. Errors are only printed.
			inC.transferTo(0, inC.size(), outC);
			
			inC.close();
			outC.close();
			out.flush();
			out.close();
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 删除操作状态
	 * 
	 */
	public static int getDeleteStatus(String path)
	{
		File file = new File(path);
		// Writability is checked first, so a path that does not exist also reports 1. For a
		// regular file list() returns null, so the check goes straight to delete; only a directory
		// with entries gives 2.
		if(!file.canWrite())
		{
			return 1;// 表示不可删除
		}
		else
		{
			if(file.list() != null && file.list().length > 0)
			{
				return 2;// 表示该目录下还有文件
			}
			else if(file.delete())
			{
				return 0;
			}
			else
			{
				return 3;// 删除失败
			}
			
		}
	}

	/**
	 * 文件缓冲式复制
	 * 
	 * @param src
	 * @param dst
	 */
	public static void bufferedCopy(File src, File dst)
	{
		// Copies in 1 KB chunks through buffered streams, and closing the output flushes its
		// buffer. Any exception is printed and the method returns normally.
		int BUFFER_SIZE = 1024;
		BufferedInputStream in;
		try
		{
			in = new BufferedInputStream(new FileInputStream(src));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
			byte[] buffer = new byte[BUFFER_SIZE];
			int c;
			while((c = in.read(buffer, 0, buffer.length)) != -1)
			{
				out.write(buffer, 0, c);
			}
			in.close();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 文件缓冲复制
	 * 
	 * @param src
	 * @param dst
	 */
	public static void copyFileStream(File src, File dst)
	{
		// Same steps as bufferedCopy: 1 KB reads through buffered streams, with close flushing the
		// output and exceptions only printed.
		int BUFFER_SIZE = 1024;
		BufferedInputStream in;
		try
		{
			in = new BufferedInputStream(new FileInputStream(src));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
			byte[] buffer = new byte[BUFFER_SIZE];
			int c;
			while((c = in.read(buffer, 0, buffer.length)) != -1)
			{
				out.write(buffer, 0, c);
			}
			in.close();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 按行复制文本文件
	 * 
	 * @param src
	 * @param dst
	 */
	public static void copyTextFile(File src, File dst)
	{
		try
		{
			// Uses the platform default charset. println writes the system line separator after
			// every line, so line endings follow the platform and a last line without a newline
			// gains one.
			FileReader in = new FileReader(src);
			BufferedReader bufIn = new BufferedReader(in);
			FileWriter out = new FileWriter(dst);
			PrintWriter pout = new PrintWriter(out, true);
			String s;
			while((s = bufIn.readLine()) != null)
				pout.println(s);
			pout.close();
			bufIn.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 文件夹删除
	 * 
	 * @param path
	 *            路径
	 * @return
	 */
	public static boolean deleteDirectory(String path)
	{
		// Adds a trailing separator, deletes children depth-first and stops at the first failure.
		// Nested calls also write lastResult, but each loop step reassigns it from the child's
		// return before testing it. For example, a directory holding f1 and sub/f2 deletes f1,
		// recurses into sub to delete f2 and then sub, then deletes itself and returns true.
		if(!path.endsWith(File.separator))
		{
			path = path + File.separator;
		}
		File dirFile = new File(path);
		// Computed before anything is deleted, because once the directory is removed exists() no
		// longer shows whether it was one.
		boolean notDirectory = !dirFile.exists() || !dirFile.isDirectory();
		lastResult = true;
		File[] files = dirFile.listFiles();
		if(files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].isFile())
				{
					lastResult = deleteFile(files[i].getAbsolutePath());
					// 如果删除失败，跳出循环，否则继续循环
					if(!lastResult)
						break;
				}
				else
				{
					// 递归的方式删除文件夹
					lastResult = deleteDirectory(files[i].getAbsolutePath());
					// 如果删除失败，跳出循环，否则继续循环
					if(!lastResult)
						break;
				}
			}
		}
		
		if(lastResult)
		{
			// 删除成功，删除当前文件夹；删除失败时，仅当路径原本不是已存在的文件夹才返回true
			if(!dirFile.delete())
			{
				return notDirectory;
			}
			return true;
		}
		
		return lastResult;
	}
	
	/**
	 * 检测资源是否存在
	 * @param sourceName
	 * @param shortName
	 * @return
	 */
	public static boolean isResourceExists(String sourceName, String shortName)
	{
		// sourceName plays no part; getResourcePath builds the path from shortName alone under
		// AppConfig.externalStorageDir.
		String path = getResourcePath(sourceName, shortName);
		return fileExists(path);
	}
	
	/**
	 * 获得文件目录
	 * @param souceName
	 * @param shortName
	 * @return
	 */
	public static String getResourcePath(String souceName, String shortName)
	{
		return AppConfig.externalStorageDir + "/unxin/resources/" + shortName;
	}
	
	/**
	 * 列出所有子目录
	 * 
	 * @param path
	 *            父目录
	 * @return 子目录列表
	 */
	public static List<String> listSubDirectories(String path)
	{
		// checkRead runs before the listing. Only directories whose names do not start with '.'
		// are returned, as absolute paths, and a non-directory path yields an empty list.
		List<String> dirs = new ArrayList<String>();
		SecurityManager checker = new SecurityManager();
		
		File dir = new File(path);
		checker.checkRead(path);
		if(dir.isDirectory())
		{
			for(File file : dir.listFiles())
			{
				if(file.isDirectory() && !file.getName().startsWith("."))
				{
					dirs.add(file.getAbsolutePath());
				}
			}
		}
		
		return dirs;
	}

	/**
	 * 循环遍查目录以及子目录下所有文件
	 * 
	 * @param path
	 *            根目录
	 * @return 文件列表
	 */
	public static List<File> listAllFiles(String path)
	{
		// Null or empty input returns null, while a path that is not a directory returns an empty
		// list.
		if(path == null || path.isEmpty())
		{
			return null;
		}
		List<File> files = new ArrayList<File>();
		SecurityManager checker = new SecurityManager();
		checker.checkRead(path);
		// Queue of directories still to scan, which gives breadth-first order: for a root holding
		// f1 and a/, with a/ holding f2, the result is [f1, f2]. Only files are collected, never
		// directories.
		LinkedList<File> list = new LinkedList<File>();
		File dir = new File(path);
		File file[];
		if(dir.isDirectory())
		{
			file = dir.listFiles();
			if(file != null)
			{
				for(int i = 0; i < file.length; i++)
				{
					if(file[i].isDirectory())
					{
						list.add(file[i]);
					}
					else
					{
						files.add(file[i]);
					}
				}
				File tmp;
				while(!list.isEmpty())
				{// 宽度优先遍历
					tmp = list.removeFirst();// 首个目录
					if(tmp.isDirectory())
					{
						file = tmp.listFiles();
						if(file != null)
						{
							for(int i = 0; i < file.length; i++)
							{
								if(file[i].isDirectory())
								{
									list.add(file[i]);
								}
								else
								{
									files.add(file[i]);
								}
							}
						}
					}
					else
					{
						Logger.logInfo(tmp.getAbsolutePath());
					}
				}
			}
		}
		
		return files;
	}

	/**
	 * 创建目录
	 * 
	 * @param path
	 *            目录路径
	 * @return 文件夹创建结果
	 */
	public static MkdirResult createDirectory(String path)
	{
		File dir = new File(path);
		// Any existing entry, file or directory, gives EXITS. Otherwise a single-level mkdir
		// decides between SUCCESS and ERROR, so a missing parent means ERROR.
		if(dir.exists())
		{
			return MkdirResult.EXITS;
		}
		if(dir.mkdir())
		{
			return MkdirResult.SUCCESS;
		}
		else
		{
			return MkdirResult.ERROR;
		}
	}

	/**
	 * 级联创建目录,如果失败说明文件夹存在,或者磁盘空间不足
	 * 
	 * @param dir
	 * @return
	 */
	public static boolean mkdirsRecursive(File dir)
	{
		boolean r = false;
		// Missing ancestors are created first, then this directory, and only the final mkdir
		// decides the result, so a directory that already exists returns false. Example: with /s
		// present, /s/a/b recurses to make /s/a, then makes /s/a/b.
		if(dir.getParentFile().exists())
		{// 如果父级目录存在，则创建当前目录
			r = dir.mkdir();// mkdir只能创建一层目录
		}
		else
		{
			mkdirsRecursive(dir.getParentFile());// 递归创建上层目录
			r = dir.mkdir();
		}
		return r;
	}

	/**
	 * 根据url解析出的文件名获取资源文件
	 * 
	 * @param url
	 * @return
	 */
	public static File getResourceFileFromUrl(String url)
	{
		// Places the URL-derived name under the resources subfolder of the external storage root;
		// the folders are created, but the file is not.
		return getOrCreateExternalFile("/unxin/resources/", getFileNameFromUrl(url));
	}

	/**
	 * 获取外部存储资源目录下的文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @return File对象
	 */
	public static File getResourceFile(String fileName)
	{
		return getOrCreateExternalFile("/unxin/resources/", fileName);
	}

	/**
	 * 获取路径中的文件名（含扩展名）
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileName(String path)
	{
		if(TextUtils.isEmpty(path))
		{
			return "";
		}
		// With no separator, lastIndexOf is -1, so the whole path is returned.
		return path.substring(path.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 获取路径中的文件名（不含扩展名）
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileNameWithoutExtension(String path)
	{
		if(TextUtils.isEmpty(path))
		{
			return "";
		}
		// A dot before the last separator belongs to a directory and is ignored: "/a/b.c/file"
		// gives start 7 and dot 4 < 7, so the result is "file", while "/x/a.tar.gz" keeps "a.tar".
		int start = path.lastIndexOf(File.separator) + 1;
		int dotIndex = path.lastIndexOf('.');
		if(dotIndex < start)
		{// 文件名中没有扩展名
			dotIndex = path.length();
		}
		return path.substring(start, dotIndex);
	}

	/**
	 * 获取扩展名
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileExtension(String path)
	{
		if(TextUtils.isEmpty(path))
		{
			return "";
		}
		// Looks at the last dot anywhere in the path. With no dot the whole path is returned, and
		// a dot in a directory name yields the text after it.
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/**
	 * 获取文件大小的显示文本
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileSizeText(String path)
	{
		File file = new File(path);
		// A missing file is shown as "0" by formatFileSize.
		return formatFileSize(file != null && file.exists() ? file.length() : 0L);
	}

	/**
	 * 从url中解析文件名
	 * 
	 * @param url
	 *            链接地址
	 * @return 文件名
	 */
	public static String getFileNameFromUrl(String url)
	{
		String title = "";
		String result = "";
		if(!TextUtils.isEmpty(url))
		{
			try
			{
				// URLEncodedUtils decodes the title value. An IllegalArgumentException from
				// URI.create is logged, and the finally block still falls back to the last path
				// segment with any query cut off.
				List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
				for(NameValuePair nvp : params)
				{
					if("title".equals(nvp.getName()))
					{
						title = nvp.getValue();
						break;
					}
				}
			}
			catch(IllegalArgumentException e)
			{
				Logger.logError("url has illegal charactor.");
			}
			finally
			{
				if(TextUtils.isEmpty(title))
				{
					String filename = url.substring(url.lastIndexOf("/") + 1);
					int index = filename.indexOf("?");
					if(index != -1)
					{
						filename = filename.substring(0, index);
					}
					title = filename;
				}
			}
			result = decodeUrl(title);
			// The suffix is the last four characters of the rcode parameter, lowercased by
			// parseQueryParams; values of four characters or fewer add nothing. Example:
			// ".../song.mp3?rcode=AB12CD34" gives rcode "cd34", and the name becomes
			// getFileNameNoFormat("song.mp3") + "-cd34." + patternType(url).
			if(url.contains("rcode="))
			{
				Map<String, String> params = parseQueryParams(url);
				String rcode = "";
				if(params != null & params.size() > 0)
				{
					rcode = params.get("rcode");
					if(!TextUtils.isEmpty(rcode))
					{
						if(rcode.length() > 4)
						{
							rcode = rcode.substring(rcode.length() - 4, rcode.length());
						}
						else
						{
							rcode = "";
						}
					}
					else
					{
						rcode = "";
					}
				}
				if(!TextUtils.isEmpty(rcode))
				{
					result = StringUtils.getFileNameNoFormat(result) + "-" + rcode + "." + StringUtils.patternType(url);
				}
			}
		}
		// Strips any directory part, such as one carried in a title containing slashes.
		return lastPathSegment(result);
	}

	/**
	 * 去掉名称中的目录部分，仅保留最后一段文件名
	 * 
	 * @param name
	 * @return
	 */
	private static String lastPathSegment(String name)
	{
		if(name == null)
		{
			return name;
		}
		// Takes the later of the last '/' and the last backslash, so "a\b/c.txt" gives "c.txt";
		// with neither present, index -1 keeps the whole name. A result of "." or ".." is returned
		// as empty.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String fileName = name.substring(index + 1);
		if(".".equals(fileName) || "..".equals(fileName))
		{
			return "";
		}
		return fileName;
	}
	
	/**
	 * 从url中解析标题
	 * 
	 * @param url
	 *            链接地址
	 * @return 标题，没有时为文件名
	 */
	public static String getTitleFromUrl(String url)
	{
		String title = "";
		String result = "";
		if(!TextUtils.isEmpty(url))
		{
			try
			{
				// Uses the same title lookup and fallback as getFileNameFromUrl, but with no rcode
				// suffix and no lastPathSegment, so the result may still contain separators from
				// the title.
				List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
				for(NameValuePair nvp : params)
				{
					if("title".equals(nvp.getName()))
					{
						title = nvp.getValue();
						break;
					}
				}
			}
			catch(IllegalArgumentException e)
			{
				Logger.logError("url has illegal charactor.");
			}
			finally
			{
				if(TextUtils.isEmpty(title))
				{
					String filename = url.substring(url.lastIndexOf("/") + 1);
					int index = filename.indexOf("?");
					if(index != -1)
					{
						filename = filename.substring(0, index);
					}
					title = filename;
				}
			}
			result = decodeUrl(title);
		}
		return result;
	}

	/**
	 * URL解码
	 * 
	 * @param input
	 *            源地址
	 * @return 解码后地址
	 */
	public static String decodeUrl(String input)
	{
		String resturl = null;
		try
		{
			if(!DateUtil2.getFileSuffix(input).equals("mp3") && !DateUtil2.getFileSuffix(input).equals("mp4"))
			{
				// URLDecoder turns '+' into a space: "a+b%20c" becomes "a b c". A malformed escape
				// such as a lone '%' throws IllegalArgumentException; the input is then kept as it is.
				resturl = URLDecoder.decode(input, "utf-8");
			}
			else
			{
				resturl = URLDecoder.decode(input, "utf-8");
			}
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e)
		{
			e.printStackTrace();
			resturl = input;
		}
		return resturl;
	}
	
	/**
	 * 解析url中的查询参数（转为小写）
	 * 
	 * @param url
	 * @return
	 */
	public static Map<String, String> parseQueryParams(String url)
	{
		Map<String, String> mRequest = new HashMap<String, String>();
		String strQueryString = extractQuery(url);
		if(strQueryString != null)
		{
			String[] arrParams = strQueryString.split("[&]");
			for(String arrParam : arrParams)
			{
				String[] arrValue = arrParam.split("[=]");
				if(arrValue.length > 1)
					mRequest.put(arrValue[0], arrValue[1]);
				else
				{
					if(arrValue[0] != "")
						mRequest.put(arrValue[0], "");
				}
			}
		}
		return mRequest;
	}
	private static String extractQuery(String url)
	{
		// The whole URL is trimmed and lowercased, and the text after the first '?' up to any
		// second '?' is taken; "a?b?c" gives "b". No '?', or nothing after it, returns null.
		String lowerCaseUrl = url.trim().toLowerCase();
		String[] arr = lowerCaseUrl.split("[?]");
		if(lowerCaseUrl.length() <= 1 || arr.length <= 1)
			return null;
		
		if(arr[1] == null)
			return null;
		
		return arr[1];
	}
	
	/**
	 * 递归遍历统计给定目录下的文件个数，子目录应刨除自身
	 */
	public long countFilesRecursive(File file)
	{
		// Each subdirectory is counted once in its parent's listing, so one is subtracted after
		// adding its own count. A root holding f1 and d/, with d/ holding f2 and f3, gives 2 + (2
		// - 1) = 3; an empty d/ gives 2 + (0 - 1) = 1. This is an instance method, unlike the
		// other methods here.
		File[] flist = file.listFiles();
		long fileCount = flist.length;
		for(File f : flist)
		{
			if(f.isDirectory())
			{
				fileCount += countFilesRecursive(f) - 1;
			}
		}
		
		return fileCount;
	}

	/**
	 * Outcome of createDirectory; EXITS means an entry already existed at the path.
	 */
	public enum MkdirResult
	{
		SUCCESS, EXITS, ERROR
	}

	/**
	 * 获取存储卡的路径
	 * 
	 * @return
	 */
	public static String getExternalStoragePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * 获取环境变量SECONDARY_STORAGE中的第二存储路径
	 * @return
	 */
	public static String getSecondaryStoragePath()
	{
		
		// Map lookup on the process environment, so an unset variable gives null.
		return System.getenv().get("SECONDARY_STORAGE");
	}
	
	/**
	 * 判断文件是否存在
	 * 
	 * @param path
	 * @return
	 */
	public static boolean fileExists(String path) {
		
		return new File(path).exists();
	}
	
	/**
	 * 检测url对应的资源文件是否存在
	 * @param url
	 * @return
	 */
	public static boolean resourceExists(String url) {
		
		// Checks the path from getResourcePathFromUrl, which is rooted at
		// AppConfig.externalStorageDir.
		String resourcePath = getResourcePathFromUrl(url);
		return fileExists(resourcePath);
	}
	
	/**
	 * 重命名文件或文件夹
	 * @param oldName
	 * @param newName
	 * @return
	 */
	public static boolean renamePath(String oldName, String newName) {
		
		File oldFile = new File(oldName);
		File newFile = new File(newName);
		// Works for files and directories alike; the result is renameTo's own boolean.
		return oldFile.renameTo(newFile);
	}
	
	/**
	 * 从路径中解析文件名
	 * @param url
	 * @return
	 */
	public static String getFileNameFromPath(String url) {
		
		// Makes the same cut as getFileName, without its empty-input guard.
		return url.substring(url.lastIndexOf(File.separator) + 1, url.length());
	}
	
	/**
	 * 文件下载存储目录
	 * @param url
	 * @return
	 */
	public static String getResourcePathFromUrl(String url) {
		
		return AppConfig.externalStorageDir + "/unxin/resources/" + getFileNameFromUrl(url);
	}
	
	/**
	 * 在外部存储查看文件
	 * @param filePath
	 * @return
	 */
	public static boolean existsInExternalStorage(String filePath) {
		boolean res = false;
		if(!filePath.equals("")) {
			File externalPath = Environment.getExternalStorageDirectory();
			// filePath is appended to the storage root without a separator, so it must begin with
			// one; an empty path gives false.
			File destFile = new File(externalPath.toString() + filePath);
			res = destFile.exists();
		}
		return res;
	}
	
	/**
	 * 获得外部存储的文件目录，不存在时创建
	 * @param filePath
	 * @return
	 */
	public static File getExternalDir(String filePath) {
		File resultFile = null;
		// Empty input returns null. Otherwise a single-level mkdir is tried, and the File is
		// returned whether or not the directory now exists.
		if(!filePath.equals("")) {
			File externalPath = Environment.getExternalStorageDirectory();
			File destFile = new File(externalPath.toString() + filePath);
			if(!destFile.exists()) {
				destFile.mkdir();
			}
			resultFile = destFile;
		}
		return resultFile;
	}
	
	/**
	 * 在外部存储创建文件夹
	 * @param filePath
	 * @return
	 */
	public static boolean mkdirInExternal(String filePath) {
		boolean res = false;
		// True when the directory already exists or a single-level mkdir succeeds; empty input
		// gives false.
		if(!filePath.equals("")) {
			File externalPath = Environment.getExternalStorageDirectory();
			File destFile = new File(externalPath.toString() + filePath);
			if(!destFile.exists()) {
				res = destFile.mkdir();
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * 删除单个文件（路径不是文件时不删除）
	 * @param path
	 * @return 是否为文件
	 */
	public static boolean deleteSingleFile(String path) {
		SecurityManager checker = new SecurityManager();
		File file = new File(path);
		// checkDelete runs before the type check, and the return value does not depend on the
		// result of delete().
		checker.checkDelete(path);
		if(file.isFile()) {
			Logger.logInfo(path);
			file.delete();
			return true;
		}
		return false;
	}
	
	/**
	 * 获得我的文件存储目录
	 * @param mContext
	 * @return
	 */
	public static String getMyFileDir(Context mContext) {
		String myFileDirPath = "";
		// Mounted storage puts "myfile" under getStorageRoot, and otherwise it goes under the
		// internal cache directory. mkdirs creates missing parents, and its result is written to
		// the log.
		if(isExternalStorageMounted()) {
			myFileDirPath = getStorageRoot(mContext) + File.separator + "myfile";
		} else {
			String cacheDir = mContext.getCacheDir().getAbsolutePath();
			myFileDirPath = cacheDir + File.separator + "myfile";
		}
		File file = new File(myFileDirPath);
		
		if(!file.exists()) {
			Logger.logError("文件不存在  创建文件    " + file.mkdirs());
			
		} else {
			Logger.logInfo("文件存在");
		}
		return myFileDirPath;
	}
}
