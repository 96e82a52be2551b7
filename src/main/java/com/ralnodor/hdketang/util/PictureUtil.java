/*
 * Image helpers for Android: they decode files with subsampling and EXIF rotation, re-encode the
 * result as JPEG files, byte arrays or Base64 strings, build fixed-size thumbnails, save bitmaps
 * under the external storage directory, and turn file URIs into MediaStore content URIs. Most
 * compressors go through decodeSampledBitmap, which chains createDecodeOptions,
 * calculateInSampleSize, readExifRotation and rotateBitmap. Output files are placed by
 * originalFile or thumbnailFile. The static size and quality settings are shared by every method
 * and are read once, when the class is first loaded.
 */
package com.ralnodor.hdketang.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.AppConfig;
import com.valrivel.common.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 对原始提交的图片进行压缩生成标清图片, 及生成缩略图
 *
 */
public class PictureUtil {

	public static String TAG = "PictureUtil";

	/** 用40%的图片质量进行压缩 */
	private static int originalQuality = 40;
	/** 上传图片的宽度 */
	private static int originalMaxWidth = BaseActivity.screenWidth;

	/** 上传图片的高度 */
	private static int originalMaxHeight = BaseActivity.screenHeight;

	/**
	 * 缩略图压缩质量
	 */
	private static int thumbnailQuality = 40;
	/** 缩略图宽度 */
	private static int thumbnailWidth = DensityUtil2.dip2px(UxinApplication.getContext(), 100.0F);
	/** 缩略图高度 */
	private static int thumbnailHeight = DensityUtil2.dip2px(UxinApplication.getContext(), 100.0F);

	/**
	 * 计算inSampleSize,用于压缩图片
	 * 
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		int morerightWidth = options.outHeight;
		// morerightWidth holds the source height and widthanotherPart holds the source width, both
		// filled by a bounds-only decode that has already run.
		int widthanotherPart = options.outWidth;
		Logger.logDebug("原图片宽度: " + widthanotherPart + "--原图片高度: " + morerightWidth);
		int inSampleSize = 1;
		// A source that already fits inside both limits keeps a sample size of 1 and is decoded at
		// full size.
		if (morerightWidth > reqHeight || widthanotherPart > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) morerightWidth
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) widthanotherPart
					/ (float) reqWidth);
			// The larger of the two rounded ratios wins, so the decoded image fits the tighter
			// limit. For example, a 4000x3000 source with limits of 1080 wide and 1920 high gives
			// widthRatio round(3.70)=4 and heightRatio round(1.56)=2, so the result is 4.
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;

		}
		return inSampleSize;
	}

	/**
	 * 把生成的图片旋转回来为了显示在屏幕的方向
	 * 
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap todaybitmap) {
		// The rotation is applied through a matrix with filtering on, and createBitmap makes the
		// output. A 90 or 270 degree angle swaps the width and height of the result.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(todaybitmap, 0, 0,
				todaybitmap.getWidth(), todaybitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	private static BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decode only fills outWidth and outHeight. A
		// caller must clear the flag before decoding the pixels. RGB_565 uses two bytes per pixel
		// and has no alpha channel.
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		return opts;
	}

	public static Uri getUriFromIntent(Intent data) {
		Uri uri = null;
		try {
			uri = data.getData();
			String type = data.getType();
			// Only file-scheme URIs with an image MIME type are looked up. Any other URI comes
			// back unchanged. A null data URI or a null type throws, and the catch below then
			// returns whatever uri holds.
			if (uri.getScheme().equals("file") && (type.contains("image/"))) {
				String path = uri.getEncodedPath();
				if(path == null){
					return uri;
				}
				// The path is decoded so that escapes such as %20 become plain characters,
				// matching the form stored in the DATA column.
				path = Uri.decode(path);
				ContentResolver cr = UxinApplication.getContext().getContentResolver();
				StringBuffer buff = new StringBuffer();
				buff.append("(")
						.append(MediaStore.Images.ImageColumns.DATA)
						.append("=")
						.append("?")
						.append(")");
				// The path is bound to the ? placeholder as a selection argument, so it is never
				// spliced into the SQL text. If the query returns null, the next loop throws and
				// the file URI is returned.
				Cursor cur = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns._ID },
						buff.toString(), new String[] { path }, null);
				int index = 0;
				// When several rows share the path, the loop leaves the last row's _ID in index.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					index = cur.getInt(cur
							.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				}
				cur.close();
				// An index of 0 means no row matched, so the original file URI is kept. Otherwise
				// the row id is appended to the external images content URI.
				if (index == 0) {
					return uri;
				} else {
					Uri uri_temp = Uri
							.parse("content://media/external/images/media/"
									+ index);
					if (uri_temp != null) {
						uri = uri_temp;
						Logger.logInfo("uri is = " + uri.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * 对原始图片进行压缩, 生成标清图
	 */
	public static File compressOriginalImage(String filePath) {
		// The image is sampled down toward the screen size captured at class load, then written as
		// 40% JPEG. The file suffix is copied from the source even though the contents are JPEG.
		// The bitmap is recycled in finally, so only the File escapes.
		Bitmap bitmap = null;
		File normalFile = null;
		try {
	
			if (filePath != null) {
				try {
					File oldFile = new File(filePath);
					Logger.logDebug("原图大小: " + " " + FileUtils.getFileSizeText(filePath));
					bitmap = decodeSampledBitmap(filePath,
							originalMaxWidth, originalMaxHeight);
					// The output name hashes the full source path, so sources with the same name
					// in different folders get distinct files. A path with no dot makes substring
					// throw, and null is returned.
					normalFile = originalFile("small_"
							+ Md5Util.md5(oldFile.getAbsolutePath())
							+ filePath.substring(filePath.lastIndexOf(".")));

					// normalFile is assigned before writing starts, so a failure while writing
					// still returns that File object.
					FileOutputStream fos = new FileOutputStream(normalFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, originalQuality, fos);
					fos.close();
					Logger.logDebug("采样后大图大小: " + " " + FileUtils.getFileSizeText(normalFile.getAbsolutePath()) + "--大图宽度:" + bitmap.getWidth() + "--大图高度:" + bitmap.getHeight());
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				Log.e(TAG, "filePath is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logException(e);
		} finally {
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return normalFile;
	}

	/**
	 * 生成缩略图(二进制上传)
	 */
	public static File createThumbnail(String filePath, int width, int height) {
		Bitmap bitmap = null;
		File thumbnailFile = null;
		try {
			if (filePath != null) {
				File file = new File(filePath);
				Logger.logDebug("原图大小: " + " " + FileUtils.getFileSizeText(filePath));

				// The full-size source is decoded with no sampling and no EXIF rotation, unlike
				// decodeSampledBitmap.
				Bitmap srcBitmap = BitmapFactory.decodeFile(filePath);

				// 创建操作图片用的matrix对象
				Matrix matrix = new Matrix();

				// 缩放图片动作
				float scaleWidth = 1;
				float scaleHeight = 1;

				int bitmapWidth = srcBitmap.getWidth();
				int bitmapHeight = srcBitmap.getHeight();
				scaleWidth = ((float) width / bitmapWidth);
				scaleHeight = ((float) height / bitmapHeight);
				// The two axes are scaled separately, so the output is exactly width x height and
				// the aspect ratio is not kept. For example, 2000x1000 scaled to 300x300 uses
				// factors 0.15 and 0.3.
				matrix.postScale(scaleWidth, scaleHeight);

				Bitmap scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, bitmapWidth,
						bitmapHeight, matrix, false);
				// createBitmap can hand back the source itself. The source is recycled only when a
				// new bitmap was made, so the one being written stays valid.
				if (scaledBitmap != srcBitmap) {
					srcBitmap.recycle();
				}
				bitmap = scaledBitmap;

				// The name depends only on the source file name, the same scheme
				// createThumbnailFile uses. Either method overwrites the other's output for a
				// source with the same name.
				thumbnailFile = thumbnailFile("thumbnail_" + file.getName());
				FileOutputStream fos = new FileOutputStream(thumbnailFile);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, thumbnailQuality, fos);
				fos.close();

				Logger.logDebug("采样后缩略图大小: " + " " + FileUtils.getFileSizeText(thumbnailFile.getAbsolutePath()));
			} else {
				Log.e(TAG, "filePath is null");

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return thumbnailFile;
	}

	/** 保存方法 */
	public static String saveBitmapAndScan(Bitmap bm, String picName,
										   boolean isScan, Context context) {
		String str = "";
		try {
			// Returns "" if writing fails. The new file is passed to the media scanner.
			String path = AppConfig.externalStorageDir + "/unxin/resources/";
			File fileDir = new File(path);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File f = new File(path + picName);

			// The bitmap is written at quality 100. A directory that mkdirs could not create
			// surfaces as a FileNotFoundException from this stream, which lands in the IOException
			// catch. Other exceptions reach the caller.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			str = path + picName;
			if (isScan) {
				scanFile(context, f);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	private static void scanFile(Context context, File file) {
		try {
			Intent scanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(file));
			// The broadcast carries the file URI so the media scanner indexes the new image.
			// Errors are printed and swallowed.
			context.sendBroadcast(scanIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通知Android Gallery Provider刷新图片改变图片
	 * @param context
	 * @param filePath
	 */
	private static void scanFilePath(Context context, String filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(scanIntent);
	}


	/**
	 * 保存图片
	 *
	 * @param bm
	 * @param picName
	 * @return
	 */
	public static boolean saveBitmap(Bitmap bm, String picName) {
		try {
			String path = AppConfig.externalStorageDir + "/unxin/resources/";
			File fileDir = new File(path);
			if (!fileDir.exists()) {
				// mkdirs creates any missing parent directories as well.
				fileDir.mkdirs();
			}
			File f = new File(path + picName);

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * bitmap转换成bytes
	 *
	 * @param bm
	 * @param recycle
	 * @return
	 */
	public static byte[] bitmapToPngBytes(Bitmap bm, boolean recycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Recycling after compress is possible because the encoded bytes are already held in baos.
		// The caller must not use bm afterwards when recycle is true. PNG is lossless, so the
		// quality argument has no effect.
		if (recycle) bm.recycle();
		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * 获取图片的旋转角度
	 *
	 * @param filePath 图片的地址
	 * @return
	 */
	public static int readExifRotation(String filePath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotation tags map to an angle. Normal, flipped and transposed
			// orientations, a missing tag, and an unreadable file all give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

    public static byte[] compressToJpegBytes(String srcPath,int outputMaxWidth, int outputMaxHeight){
        Bitmap decodeSampledBitmap = decodeSampledBitmap(srcPath, outputMaxWidth, outputMaxHeight);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null from decodeSampledBitmap is not caught here, so it makes compress throw to the
        // caller.
        decodeSampledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        return baos.toByteArray();
    }

    public static Bitmap decodeSampledBitmap(String srcPath,int outputMaxWidth, int outputMaxHeight) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = createDecodeOptions();
			// The file is opened twice because the bounds pass consumes the first stream.
			FileInputStream boundsIn = new FileInputStream(srcPath);
			BitmapFactory.decodeStream(boundsIn, null, options);
			boundsIn.close();
			options.inSampleSize = calculateInSampleSize(options,
					outputMaxWidth, outputMaxHeight);
			Logger.logDebug("采样率： " + options.inSampleSize);
			// The flag must be cleared here, or the second decode would again return no pixels.
			options.inJustDecodeBounds = false;
			FileInputStream decodeIn = new FileInputStream(srcPath);
			Bitmap scalebitmap = BitmapFactory.decodeStream(decodeIn, null, options);
			decodeIn.close();
			// Rotation runs after sampling, so the sample size is computed from the stored,
			// unrotated dimensions. Any exception in these steps leaves bitmap null.
			int exifRotation = PictureUtil.readExifRotation(srcPath);
			bitmap = PictureUtil.rotateBitmap(exifRotation, scalebitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 压缩图片
	 *
	 * @param filePath 图片路径
	 * @return
	 */
	public static File createHashedThumbnail(String filePath) {
		Bitmap bitmap = null;
		File normalFile = null;
		try {
			if (filePath != null) {
				File oldFile = new File(filePath);
				Logger.logDebug("原图大小: " + " " + FileUtils.getFileSizeText(filePath));
				bitmap = decodeSampledBitmap(filePath,
						thumbnailWidth, thumbnailHeight);
				// The hash covers only the file name, not the whole path, so same-named sources in
				// different folders share one thumbnail. A path without a dot makes substring
				// throw.
				normalFile = thumbnailFile("thumbnail_"
						+ Md5Util.md5(oldFile.getName())
						+ filePath.substring(filePath.lastIndexOf(".")));
				FileOutputStream fos = new FileOutputStream(normalFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG,
						thumbnailQuality, fos);
				fos.close();
				Logger.logDebug("采样后缩略图大小: " + " " + FileUtils.getFileSizeText(normalFile.getAbsolutePath()) + "--缩略图宽度:" + bitmap.getWidth() + "--缩略图高度:" + bitmap.getHeight());
			} else {
				Log.e(TAG, "filePath is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return normalFile;
	}

	/**
	 * 解码并缩放图片
	 *
	 * @param filePath
	 * @param outputMaxWidth
	 * @param outputMaxHeight
	 * @return
	 */
	public static Bitmap decodeScaledBitmap(String filePath,
			int outputMaxWidth, int outputMaxHeight) {
		// The bitmap is stretched to exactly the requested size, with no sampling, no aspect ratio
		// and no EXIF rotation. An undecodable file gives null here and makes createScaledBitmap
		// throw.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return Bitmap.createScaledBitmap(bitmap,
				outputMaxWidth,
				outputMaxHeight, true);
	}
	
	/**
	 * create thumbnail file
	 * 
	 * @return
	 */
	public static File createThumbnailFile(String filePath) {
		Bitmap bitmap = null;
		File normalFile = null;
		try {
			if (filePath != null) {
				File oldFile = new File(filePath);
				Logger.logDebug("原图大小: " + " "
						+ FileUtils.getFileSizeText(filePath));
				bitmap = decodeScaledBitmap(filePath, thumbnailWidth, thumbnailHeight);
				// The output is exactly thumbnailWidth x thumbnailHeight, written as a JPEG at
				// thumbnailQuality.
				normalFile = thumbnailFile("thumbnail_" + oldFile.getName());
				FileOutputStream fos = new FileOutputStream(normalFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, thumbnailQuality, fos);
				fos.close();

				Logger.logDebug("采样后缩略图大小: "
						+ " "
						+ FileUtils.getFileSizeText(normalFile
								.getAbsolutePath()));
			} else {
				Log.e(TAG, "filePath is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return normalFile;
	}

	/**
	 *
	 * 将图片生成Base64编码的data uri
	 *
	 */
	public static String toBase64DataUri(String filePath) {
		Bitmap bitmap = null;
		String base64String = null;
		ByteArrayOutputStream baos = null;
		try {
			
			Logger.logDebug("原图大小: " + " "+ FileUtils.getFileSizeText(filePath));
			//将Bitmap解析成Base64编码的字符串
			bitmap = decodeSampledBitmap(filePath, originalMaxWidth, originalMaxHeight);
			Logger.logDebug("采样后大图大小: "  + " " + FileUtils.getFileSizeText(filePath) + "--大图宽度:" + bitmap.getWidth() + "--大图高度:" + bitmap.getHeight());
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, originalQuality, baos);
			byte[] bytes = baos.toByteArray();
			// NO_WRAP keeps the encoded text on one line, as a data URI needs. The string is
			// returned from inside try, so the finally block still closes baos and recycles the
			// bitmap. Failures return null.
			bytes = Base64.encode(bytes, Base64.NO_WRAP);
			base64String = new String(bytes);
			base64String = "data:image/jpeg;base64," + base64String;
			LogUtil.d("上传base64图片字符串大小:" + FileUtils.formatFileSize(base64String.length()));
			return base64String;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return null;
	}

	/**
	 * 
	 * 将图片压缩后生成Base64编码的字符串
	 * 
	 */
	private static String encodeScaledToBase64(String filePath,
			int outputMaxWidth, int outputMaxHeight) {
		Bitmap bitmap = decodeSampledBitmap(filePath, outputMaxWidth,
				outputMaxHeight);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		// Base64.DEFAULT inserts line breaks into the output, and no data URI prefix is added.
		String base64String = Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);
		return base64String;
	}
	
	/**
	 * 
	 * 判断文件是否为图片
	 * 
	 */
	public static boolean isImageFile(String fileUrl) {
		boolean isImage = false;
		try {
			if(fileUrl != null){
				String houzui = fileUrl.toLowerCase();
				// The extension must be followed by "?" or the end of the string, so "a.jpg?x=1"
				// can match but "a.jpg.txt" cannot. Lowercasing first lets ".JPG" count.
				String pattern = "(\\.(png|jpg|gif|jpeg|bmp))(\\?|$)";
				houzui = DateUtil2.findMatch(houzui, pattern);
				// The match counts only when it is non-null and longer than three characters. Any
				// exception gives false.
				if(houzui != null && houzui.length() > 3){
					isImage = true;
				}
			}
		} catch (Exception e) {
			isImage = false;
		}
		return isImage;
	}
	

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 *            文件路径
	 */
	private static void deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 获得原始图片文件对象
	 * 
	 * @param fileName
	 * @return
	 */
	private static File originalFile(String fileName) {
		// Original and thumbnail outputs go to separate subdirectories, and FileUtils resolves or
		// creates each file there.
		return FileUtils.getOrCreateExternalFile("/unxin/images/origina/", fileName);
	}

	/**
	 * 获得缩略图文件目录对象
	 * 
	 * @param fileName
	 * @return
	 */
	private static File thumbnailFile(String fileName) {
		return FileUtils.getOrCreateExternalFile("/unxin/images/thumbnail/",
				fileName);
	}

}
