/*
 * Shares text, web links and images to WeChat through the open SDK's IWXAPI. getInstance creates
 * the static api on first use with the app id from resources, registers the app until that
 * succeeds, and stores the latest context. shareWebpage later uses that context for its install
 * check and toast, so getInstance must run before any share call. Each share method builds a
 * WXMediaMessage, wraps it in a SendMessageToWX.Req with a time-based transaction and a scene of
 * timeline or chat session, and sends it.
 */
package com.ralnodor.hdketang.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.PictureUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: WeChatShare
 * @Description: 微信分享
 */
public class WeChatShare {
	/**
	 * Stays false after a failed registerApp, so the next getInstance tries to register again.
	 */
	private static boolean registered = false;
	private static IWXAPI api;
	private static WeChatShare INSTANCE = new WeChatShare();
	private static Context appContext;

	public static WeChatShare getInstance(Context context) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context,
					context.getString(R.string.weixin_appId), false);
		}
		if (!registered) {
			registered = registerWeChat(context);
		}
		// Replaced on every call, so shares use the context passed most recently.
		appContext = context;
		return INSTANCE;
	}

	private String buildTransaction(final String type) {
		// Gives the type followed by the current milliseconds, such as "img" plus that number; a
		// null type gives only the number.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: (type + System.currentTimeMillis());
	}

	/**
	 * 判断应用是否安装
	 * */
	private boolean isAppInstalled(Context context, String packagename) {
		// Compares every installed package name for an exact match with the given name.
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packagename) ? true : false;

	}

	/**
	 * 注册App到微信
	 * 
	 * */
	private static boolean registerWeChat(Context context) {
		return api.registerApp(context.getString(R.string.weixin_appId));
	}

	/**
	 * @Title: shareText
	 * @Description: 分享文字
	 */
	public void shareText(String text, boolean shareToTimeLine) {
		try {
			// Null or empty text returns silently. Unlike shareWebpage, this does not check
			// whether WeChat is installed, and the send result is only printed.
			if (text == null || text.length() == 0) {
				return;
			}
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			if (shareToTimeLine) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			boolean sendstate = api.sendReq(req);
			System.out.println("sendstate:" + sendstate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: shareWebpage
	 * @Description: 分享网页链接
	 */
	public boolean shareWebpage(String title, String url, String imagePath,
			boolean shareToTimeLine) {
		// Returns the result of sendReq. It returns false when WeChat is missing (a toast is shown
		// instead) or when anything throws.
		boolean isSuccess = false;
		try {
			if (!isAppInstalled(appContext, "com.tencent.mm")) {
				Toast.makeText(appContext, "未安装微信", Toast.LENGTH_SHORT).show();
			} else {
				WXWebpageObject webPage = new WXWebpageObject();
				webPage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webPage);
				msg.title = title;
				msg.description = "";
				Bitmap thumb;
				if (imagePath != null) {
					try {
						// PictureUtil scales the image with limits of 100 by 100 and encodes it as
						// PNG. If that fails, the error is swallowed and the link is shared
						// without a thumbnail.
						thumb = PictureUtil.decodeScaledBitmap(imagePath, 100,
								100);
						byte[] thumbByte = PictureUtil.bitmapToPngBytes(thumb,
								true);
						msg.thumbData = thumbByte;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				if (shareToTimeLine) {
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				} else {
					req.scene = SendMessageToWX.Req.WXSceneSession;
				}
				boolean sendstate = api.sendReq(req);
				isSuccess = sendstate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * @ClassName : shareImage
	 * @Description : 分享图片到微信
	 */

	private static final int THUMB_SIZE = 150;

	public boolean shareImage(String resPath, boolean shareToTimeLine) {
		// Returns true once sendReq has been called, whatever it returned. It returns false when
		// the file does not exist, or when decoding or scaling throws, such as when decodeFile
		// returns null.
		boolean isSuccess = false;
		try {
			File file = new File(resPath);
			if (!file.exists()) {
				return isSuccess;
			}

			WXImageObject imageObj = new WXImageObject();
			imageObj.setImagePath(resPath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imageObj;

			Bitmap bmp = BitmapFactory.decodeFile(resPath);
			// The thumbnail is forced to exactly 150 by 150 whatever the image's shape, and the
			// full-size bitmap is recycled right after.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
					THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = PictureUtil.bitmapToPngBytes(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			if (shareToTimeLine) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			api.sendReq(req);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

}
