/*
 * Drives a registration screen that reads a card serial (SN) either from a camera scan or from
 * typed input, and checks it with the server. Camera setup follows the surface lifecycle: onResume
 * builds a fresh CameraManager, and initCamera runs either at once or from surfaceCreated, then
 * sizes the finder frame. A decoded scan or the Next button feeds verifySn. Its server reply is
 * cached in SnCache and leads either to card replacement (when the intent extra comefrom is
 * huanji) or to parent-account binding and the next registration screen. Failed checks toast a
 * message and schedule a preview restart after five seconds.
 */
package com.valrivel.register.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.qrcode.CameraManager;
import com.ralnodor.hdketang.activity.qrcode.CaptureHandler;
import com.ralnodor.hdketang.activity.qrcode.FinderView;
import com.ralnodor.hdketang.activity.qrcode.InactivityTimer;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.FamilyNumEntity;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.entity.StudentInfo;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.data.local.LocalUserStore;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.decode.PreviewHandler;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 扫描激活码或者条形码
 */
public final class ScanActivity extends BaseActivity implements Callback,RightButtonBinder 
{
    /**
     * Recreated on every onResume and closed in onPause; initCamera, initFramingRect and
     * getCameraManager all use the current instance.
     */
    private CameraManager cameraManager;
    /**
     * Built lazily by initCamera once the driver is open, and set to null in onPause and onResume,
     * so restartPreviewDelayed sends nothing while it is null.
     */
    private PreviewHandler previewHandler;
    private InactivityTimer inactivityTimer;
    private CaptureHandler captureHandler;
    private FinderView finderView;
    private Button rightButton;
    private SurfaceView surfaceView = null;
    private boolean textColorFlag = false;
    private boolean fromHuanji = false;
    /**
     * Null until initCamera has opened the driver and initFramingRect has scaled the finder frame.
     */
    private Rect framingRect = null;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. It keeps initCamera from running
     * twice for one surface and tells onResume whether to init the camera at once or wait for the
     * callback.
     */
    private boolean hasSurface = false;
    /**
     * Set from the intent extra back=finish; after a successful card change the result dialog's
     * button then only finishes this screen instead of opening a location screen.
     */
    private boolean finishOnBack = false;
	/**
	 * Filled by verifySn's success listener; changeCardSn's success listener reads its type and SN
	 * to update the local card records.
	 */
	SNInfo snInfo = null;

	/**
	 * Looks up a resource id by name and type in this app's own package. Returns 0 when the
	 * package's resources cannot be loaded, and also the 0 that getIdentifier gives for an unknown
	 * name.
	 */
	public static int getResourceId(Context context, String _string, String _class) {
		PackageManager _pm = context.getPackageManager();
		int _iret = 0;

		try 
		{
			String _pkname = context.getApplicationContext().getPackageName();

			Resources _resources = _pm.getResourcesForApplication(_pkname);
			_iret = _resources.getIdentifier(_string, _class, _pkname);
		} 
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		return _iret;
	}

	/**
	 * Joins the non-empty parent mobiles with commas, e.g. mobiles a, empty and c give a,c. Any
	 * exception is swallowed and the string built so far is returned.
	 */
	private String joinParentMobiles(AcountInfo2 info)
	{
		String s="";
		try {
			if (DateUtil2.nullToEmpty(info.getParentmobile1()).length() > 0) {
				s = info.getParentmobile1();
			}
			if (DateUtil2.nullToEmpty(info.getParentmobile2()).length() > 0) {
				s=s+","+info.getParentmobile2();
			}
			if (DateUtil2.nullToEmpty(info.getParentmobile3()).length() > 0) {
				s=s+","+info.getParentmobile3();
			}
		}catch (Exception e){
		}
		return s;
	}
	/**
	 * Opens the camera driver on the given surface, then creates the preview handler if none
	 * exists and sizes the finder frame; both need an open driver, so they come after openDriver.
	 * A second call while the driver is open only logs a warning. Open failures show the camera
	 * error dialog instead of throwing; only a null holder throws.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) 
	{
		if (surfaceHolder == null) 
		{
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) 
		{
			Logger.logWarn("initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try 
		{
			cameraManager.openDriver(surfaceHolder);
			if (previewHandler == null) 
			{
				previewHandler = new PreviewHandler(this, cameraManager, 768);
			}
			initFramingRect();
		}
		catch (IOException ioe) 
		{
			Logger.logException(ioe);
			showCameraError();
		}
		catch (RuntimeException e) 
		{
			Logger.logError("Unexpected error initializing camera");
			showCameraError();
		}
	}

	// 验证条形码或者套卡凭证的合法性
	private void verifySn(final String sn) 
	{
		// Shows a progress dialog and echoes the SN into the input field before the asynchronous
		// check; the listeners below run when SnCache.checkSnValid answers.
		try 
		{
			// 显示加载数据
			DialogHelper.getInstance().showProgress(getContext(), getContext().getString(R.string.validdatatip));
			((EditText) findViewById(R.id.sn)).setText(sn);

			Response.Listener<String> successListener = new Response.Listener<String>() 
			{
				@Override
				public void onResponse(String response)
				{
					try
					{
						JSONObject j = new JSONObject(response);
						// Two error shapes are handled: a numeric error_code above 0 with
						// error_msg, or a nested error object with message. Either way the
						// progress closes, the text is toasted and scanning resumes after a delay;
						// an error_code of 0 falls through to success.
						if (j.has("error_code") && (DateUtil2.toInt(j.getString("error_code")) > 0))
						{
							DialogHelper.getInstance().dismissProgress();
							Toast.makeText(ScanActivity.this, j.getString("error_msg"), Toast.LENGTH_LONG).show();
							restartPreviewDelayed();
							return;
						}
						
						if (j.has("error"))
						{
							JSONObject j1 = new JSONObject(j.getString("error"));
							DialogHelper.getInstance().dismissProgress();
							Toast.makeText(ScanActivity.this, j1.getString("message"), Toast.LENGTH_LONG).show();
							restartPreviewDelayed();
							return;
						}
						
						JSONObject jsonObject = new JSONObject(response);
						// The reply is parsed into a new SNInfo stored both in the field, for
						// changeCardSn, and in SnCache, for goNext, registration and family
						// numbers.
						snInfo = new SNInfo();
						snInfo.setCard_id(jsonObject.getString("card_id"));
						snInfo.setSn(jsonObject.getString("sn"));
						snInfo.setType(jsonObject.getString("type"));
						snInfo.setCardType(jsonObject.getString("card_type"));								
						
						//保存SN号和卡类型
						EditText et = (EditText) findViewById(R.id.sn);
						et.setText(snInfo.sn);
						SnCache.getInstance().saveSnInfo(ScanActivity.this, snInfo);
						
						// Card replacement skips parent binding; otherwise the scanned SN is
						// checked together with the cached account's student-card mobile.
						boolean managerIt = true;
						if (getIntent().getExtras() != null && DateUtil2.nullToEmpty(getIntent().getExtras().getString("comefrom")).equals("huanji")){
							goNext(managerIt);
						}else {
							AcountInfo2 info = AccountInfoCache.getInstance().getAccountInfo(getContext());
							if (info != null) {
								bindParentAccount(sn, info.getDianzixueshengzhengmobile());
							}
						}
					}
					catch (Exception e1) 
					{
						e1.printStackTrace();
					}
				}
			};
			// On a network failure, scanning is scheduled to restart before the error message is
			// shown.
			Response.ErrorListener errorListener = new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					try 
					{									
						restartPreviewDelayed();
						DialogHelper.getInstance().dismissProgress();
						ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
						String msg = errorMessageHelper.getErrorMessage(getContext(), error);
						showError(msg);		
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			};

			SnCache.getInstance().checkSnValid(this, sn, successListener, errorListener);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same two error checks as verifySn's listener to a binding reply, then passes
	 * gonext on to goNext; on a parse failure nothing moves on.
	 */
	private void handleServerResult(String response,boolean gonext)
	{
		try
		{									
			DialogHelper.getInstance().dismissProgress();						
								
			JSONObject j = new JSONObject(response);
			if (j.has("error_code") && (DateUtil2.toInt(j.getString("error_code")) > 0))
			{
				Toast.makeText(ScanActivity.this, j.getString("error_msg"), Toast.LENGTH_LONG).show();
				restartPreviewDelayed();
				return;
			}
							
			if (j.has("error"))
			{
				JSONObject j1 = new JSONObject(j.getString("error"));
				Toast.makeText(ScanActivity.this, j1.getString("message"), Toast.LENGTH_LONG).show();
				restartPreviewDelayed();
				return;
			}										
								
			boolean managerIt = gonext;
			goNext(managerIt);
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}
	
	// 输入框输入的时候
	private void onScanResult(String result) 
	{
		// 非空验证
		if (DateUtil2.nullToEmpty(result).trim().length() <= 0) 
		{
			Toast.makeText(this, getString(R.string.registersnisnulltip), Toast.LENGTH_LONG).show();						
			return;
		}					
		
		// A blank or whitespace-only entry has already stopped with a toast. With fromHuanji set,
		// the SN is not checked again and goNext goes straight to card replacement; otherwise it
		// is sent to verifySn.
		if (fromHuanji)
		{
			boolean managerIt = true;
			goNext(managerIt);
		}	
		else
		{
			verifySn(result);
		}	
	}

	/**
	 * For card replacement, the cached SN's card type must equal the logged-in user's card type as
	 * text (e.g. both 2) before changeCardSn runs. A mismatch closes the progress, toasts and
	 * resumes scanning after a delay. Outside replacement it only opens Register1Activity when
	 * manageIt is true.
	 */
	private void goNext(boolean manageIt)
	{
		if (getIntent().getExtras() != null && DateUtil2.nullToEmpty(getIntent().getExtras().getString("comefrom")).equals("huanji")) 
		{
			// Reads the SN saved by verifySn, so that save must have happened first.
			SNInfo snInfo = SnCache.getInstance().getSnInfo(ScanActivity.this);
			String toCardType = snInfo.getCardType();
			if (String.valueOf(UserCache.getCardType()).equals(toCardType)) {
				changeCardSn();
			} else {
				DialogHelper.getInstance().dismissProgress();
				showToast(R.string.errinfo_change_card);
				restartPreviewDelayed();
			}
		} 
		else {
			if (manageIt) {
				openActivity(Register1Activity.class);
			}
		}
	}

	// 绑定家长账号
	private void bindParentAccount(String sn, String parentmobile)
	{
		// Asks SnCache to check the SN together with the given mobile. A success reply goes
		// through handleServerResult with gonext true, so a reply without errors opens
		// Register1Activity.
		try 
		{
			Response.Listener<String> successListener = new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					try 
					{
						DialogHelper.getInstance().dismissProgress();
						handleServerResult(response,true);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					try 
					{
						DialogHelper.getInstance().dismissProgress();
						ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
						String msg = errorMessageHelper.getErrorMessage(getContext(), error);
						showError(msg);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			};

			SnCache.getInstance().checkCardAndMobile(this, sn, parentmobile, successListener, errorListener);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// 展示相关错误提示
	private void showCameraError() 
	{
		// Cancelling the dialog finishes the activity; the OK button only dismisses it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("二维码/条码扫描器");
		dialog.setMessage("相机打开出错，请稍后重试");

		final AlertDialog dialog3 = dialog.create();
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog2, int which) 
			{
				dialog3.dismiss();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Parses the raw scan string off the main thread, then hands the payload to verifySn on the
	 * main thread. decode writes content and codeType and handleDecoded reads them, so each task
	 * instance serves a single scan.
	 */
	private class DecodeTask extends AsyncTask<String, Void, Void> 
	{
		private String content = "";
		private int codeType = -1;

		/**
		 * Expects a five-character prefix, a numeric type, then |data= and the payload. Example:
		 * type=64|data=ABC has the marker at index 7, so codeType is 64 from substring(5,7) and
		 * content becomes ABC. If the marker is missing, indexOf gives -1, codeType stays -1 and
		 * content drops its first five characters. The type only selects the debug log line.
		 */
		protected Void decode(String... params) 
		{
			String codeStr = params[0];
			if (codeStr != null && codeStr.length() > 0)
			{
				content = codeStr;
				int _index = content.indexOf("|data=");
				if (_index > 5) 
				{
					// A non-numeric type throws NumberFormatException out of the background task.
					codeType = Integer.parseInt(content.substring(5, _index));
				}
				content = content.substring(_index + 6);
				switch (codeType)
				{
					case 0:
						Logger.logDebug("未知   : " + content);
						break;
					case 10:
						Logger.logDebug("ISBN10图书查询  :   " + content);
						break;
					case 14:
						Logger.logDebug("ISBN13图书查询   : " + content);
						break;
					case 38:
						Logger.logDebug("条形码  " + content);
						break;
					case 64:
						Logger.logDebug("QR码二维码  :" + content);
						break;
					case 128:
						Logger.logDebug("128编码格式二维码:  " + content);
						break;
					default:
						Logger.logDebug("其他:   " + content);
						break;
				}
			}
			return null;
		}

		/**
		 * Content that is empty once spaces are removed is only logged; otherwise it is passed
		 * through DateUtil2.cleanText and checked with verifySn.
		 */
		protected void handleDecoded(Void result)
		{
			super.onPostExecute(result);
			if (content == null || DateUtil2.nullToEmpty(content).replaceAll(" ", "").length() <= 0) 
			{
				Logger.logError("无法识别");
			} 
			else 
			{
				String val = DateUtil2.cleanText(content);
				verifySn(val);
			}
		}
		@Override
		protected Void doInBackground(final String... params)
		{				
			return decode(params);
		}
		@Override
		protected void onPostExecute(final Void result)
		{			
			handleDecoded(result);
		}
	}

	/**
	 * Resets the inactivity timer and asks the capture handler to restart preview decoding, then
	 * parses the string on a background task whose result reaches verifySn.
	 */
	public void startDecode(String content, Bundle bundle)
	{
		inactivityTimer.onActivity();
		captureHandler.restartPreviewAndDecode();
		new DecodeTask().execute(content);
	}

	// 询问是否把家长账号设置为亲情号
	private void showParentBindDialog()
	{
		// Card type 1 skips the question and goes straight to RegisterSuccessActivity. Otherwise
		// the dialog lists parent mobile 1 and any non-empty mobiles 2 and 3 in red, one per line.
		// Confirm calls submitFamilyNumbers; cancel opens the success screen and dismisses the
		// dialog.
		try 
		{
			SNInfo snInfo = SnCache.getInstance().getSnInfo(this);
			if ((DateUtil2.toInt(snInfo.getCardType()) == 1)) 
			{
				startActivity(new Intent(this, RegisterSuccessActivity.class));
				return;
			}
			
			DialogHelper.getInstance();
			final Dialog dialog = DialogHelper.showDialogWithAlpha(this, R.layout.act_register_bindqinqinghaotip, Gravity.CENTER, 1.0F);
			TextView msg = (TextView) dialog.findViewById(R.id.showinfo);
			AcountInfo2 info = AccountInfoCache.getInstance().getAccountInfo(this);
			// Mobile 1 is always shown, with no emptiness check, unlike mobiles 2 and 3.
			String s = "是否把家长账号<br/><font color='#ff0000'>" + info.getParentmobile1() + "</font>";
			if (DateUtil2.nullToEmpty(info.getParentmobile2()).length() > 0)
			{
				s += "<br/><font color='#ff0000'>" + info.getParentmobile2() + "</font>";
			}
			if (DateUtil2.nullToEmpty(info.getParentmobile3()).length() > 0)
			{
				s += "<br/><font color='#ff0000'>" + info.getParentmobile3() + "</font>";
			}
			s += "<br/>设置为亲情号";

			// Html.fromHtml renders the br and font tags built above.
			msg.setText(Html.fromHtml(s));
			dialog.findViewById(R.id.queding).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					submitFamilyNumbers();
				}
			});
			Button lijidenglu = ((Button) dialog.findViewById(R.id.lijidenglu));
			dialog.findViewById(R.id.quxiao).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					startActivity(new Intent(ScanActivity.this, RegisterSuccessActivity.class));
					dialog.dismiss();
				}
			});				
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void submitFamilyNumbers() 
	{
		// Builds one family-number entry per non-empty parent mobile and keeps the slot number as
		// id and remark, so with mobile 2 empty the list holds ids 1 and 3. The list is sent with
		// the cached account's username and the cached SN.
		try 
		{
			AcountInfo2 info = AccountInfoCache.getInstance().getAccountInfo(this);
			List<FamilyNumEntity> list = new ArrayList<FamilyNumEntity>();
			if (DateUtil2.nullToEmpty(info.getParentmobile1()).length() > 0)
			{
				FamilyNumEntity entity1 = new FamilyNumEntity();
				entity1.setMobile(info.getParentmobile1());
				entity1.setRemark("亲情号1");
				entity1.setId("1");
				list.add(entity1);
			}
			if (DateUtil2.nullToEmpty(info.getParentmobile2()).length() > 0)
			{
				FamilyNumEntity entity2 = new FamilyNumEntity();
				entity2.setMobile(info.getParentmobile2());
				entity2.setRemark("亲情号2");
				entity2.setId("2");
				list.add(entity2);
			}
			if (DateUtil2.nullToEmpty(info.getParentmobile3()).length() > 0)
			{
				FamilyNumEntity entity3 = new FamilyNumEntity();
				entity3.setMobile(info.getParentmobile3());
				entity3.setRemark("亲情号3");
				entity3.setId("3");
				list.add(entity3);
			}

			Response.Listener<String> successListener = new Response.Listener<String>() 
			{
				@Override
				public void onResponse(String response) 
				{
					try {
						JSONObject json = new JSONObject(response);
						// Only a reply carrying status counts as success: it toasts, opens
						// RegisterSuccessActivity and finishes. Any other reply returns and leaves
						// the screen as it is.
						if (json != null && json.has("status")) {
							showToast(R.string.scm_modify_ok);
						} else {
							return;
						}
						startActivity(new Intent(ScanActivity.this, RegisterSuccessActivity.class));
						finish();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
					String msg = errorMessageHelper.getErrorMessage(ScanActivity.this, error);
					Logger.logError("getFamilyInfo error: " + msg);
					showError(msg);
				}
			};

			CardInfoApi.updateFamilyNumbers(this, info.getUsername(), SnCache.getInstance().getSnInfo(this).getSn(),list, successListener, errorListener);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Submits the electronic card registration with the cached SN, the class saved earlier under
	 * regist_class and the cached account. A teacher_account reply goes straight to the success
	 * screen; a student_account reply leads to the parent-binding question. Any other reply shows
	 * error.message, or a generic unknown-error text.
	 */
	private void registerStudent() 
	{
		DialogHelper.getInstance().showProgress(this, getString(R.string.registersubmitregistertip));

		// Read from preferences; it must have been saved before this runs, because its school,
		// grade and class codes are used when the request is built.
		GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PrefUtil.readObject(getContext(), "regist_class");

		Response.Listener<String> successListener = new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response)
			{
				try
				{
					DialogHelper.getInstance().dismissProgress();
					// A null reply is ignored once the progress dialog is closed.
					if (response == null) return;                   
					JSONObject j = new JSONObject(response);
					AcountInfo2 account = AccountInfoCache.getInstance().getAccountInfo(ScanActivity.this);
					// The returned account name replaces the cached username before moving on, so
					// a later submitFamilyNumbers sends the new name.
					if (j.has("teacher_account")) 
					{
						account.setUsername(j.getString("teacher_account"));
						AccountInfoCache.getInstance().saveAccountInfo(ScanActivity.this, account);
						startActivity(new Intent(ScanActivity.this, RegisterSuccessActivity.class));
						return;
					}
					if (j.has("student_account")) 
					{
						account.setUsername(j.getString("student_account"));
						AccountInfoCache.getInstance().saveAccountInfo(ScanActivity.this, account);
						showParentBindDialog();
						return;
					}
					String errmsg = getResources().getString(R.string.unknow_error);
					if (j.has("error")) 
					{
						JSONObject j1 = new JSONObject(j.getString("error"));
						errmsg = j1.getString("message");
					}
					showError(errmsg);
				} catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				try 
				{
					DialogHelper.getInstance().dismissProgress();
					ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
					String msg = errorMessageHelper.getErrorMessage(getContext(), error);
					showError(msg);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		};

		RegisterApi.submitElectronicCardRegistration(this, SnCache.getInstance().getSnInfo(this), classInfo.schoolId, classInfo.gradeCode, classInfo.classCode, AccountInfoCache.getInstance().getAccountInfo(this), successListener, errorListener);
	}


	// 更换套卡凭证
	private void changeCardSn()
	{
		// Replaces the user's card with the cached SN through LbsHttpClient.replaceCard. A failure
		// toasts and resumes scanning after a delay. A reply with code 1 toasts its message,
		// updates the local records and shows a result dialog; any other code only closes the
		// progress dialog.
		Response.ErrorListener errorListener = new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				DialogHelper.getInstance().dismissProgress();
				Toast.makeText(ScanActivity.this, ErrorHelper.getErrorMessage(ScanActivity.this, error), Toast.LENGTH_LONG).show();
				restartPreviewDelayed();
			}
		};
		Response.Listener<CodeMessage> successListener = new Response.Listener<CodeMessage>() 
		{
			@Override
			public void onResponse(CodeMessage result)
			{
				DialogHelper.getInstance().dismissProgress();
				if (result.getCode().equals("1")) {
					Toast.makeText(ScanActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();

					final Dialog dialog = DialogHelper.showDialogWithAlpha(ScanActivity.this, R.layout.act_register_huanji_result, Gravity.CENTER, 1.0F);
					TextView msg = (TextView) dialog.findViewById(R.id.showinfo);

					PingAnTongUserTable table1 = LocalUserStore.getInstance().getUserTable(ScanActivity.this, UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
					if (table1 == null) {
						table1 = new PingAnTongUserTable();
					}
					// Card type and id come from the snInfo field set by verifySn; Integer.valueOf
					// throws if the type is not numeric.
					table1.setCardtype(Integer.valueOf(snInfo.getType()));
					table1.setCardid(snInfo.getSn());
					// Local user row, HTTP client and cached student card (whose number replaceCard
					// sent as oldCardCode) are all moved to the new card id so later location
					// requests and the next replacement use it; a missing row is created fresh.
					LbsDataManager.getInstance(ScanActivity.this).insertOrUpdate(PingAnTongUserTable.class, table1);

					LbsHttpClient.getInstance().setCardId(snInfo.getSn());
					StudentCardInfo cardInfo = UserCache.loadStudentCardInfo();
					cardInfo.setCard_no(snInfo.getSn());
					UserCache.saveStudentCardInfo(cardInfo);

					msg.setText(R.string.registerchangecardsn_succ_tip);
					dialog.findViewById(R.id.lijidenglu).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							// With back=finish the button only finishes. Otherwise it opens the
							// location screen for the student's card type: 2 opens GDLbsActivity
							// and 5 opens AGDLbsActivity. Any other type, or no cached student,
							// only dismisses the dialog.
							if (finishOnBack) {
								finish();
							} else {
								int cardType =0;
								StudentInfo studentInfo = UserCache.loadStudentInfo();
								if (studentInfo != null) {
									cardType = Integer.valueOf(studentInfo.cardType);
								}
								if (cardType == 2) {
									Intent intent = new Intent();
									intent.setClass(ScanActivity.this, GDLbsActivity.class);
									startActivity(intent);
								} else if (cardType == 5) {
									Intent intent = new Intent();
									intent.setClass(ScanActivity.this, AGDLbsActivity.class);
									startActivity(intent);
								}
							}
						}
					});
				}
			}
		};
		// The SN sent is the one cached by verifySn.
		String cardSn = SnCache.getInstance().getSnInfo(this).getSn();
		LbsHttpClient.getInstance().replaceCard(this,cardSn,successListener,errorListener);
	}

	/**
	 * Size changes need no handling here; the framing rect is computed once, in initCamera.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// A null holder is only logged here, but it is still passed to initCamera, which throws
		// IllegalStateException for it.
		if (holder == null)
		{
			Logger.logError("*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		if (!hasSurface) 
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Clearing the flag makes the next onResume wait for surfaceCreated instead of using the
		// old holder.
		hasSurface = false;
	}

	/**
	 * Returns null before initCamera and after onPause.
	 */
	public Handler getPreviewHandler() 
	{
		return previewHandler;
	}

	public CameraManager getCameraManager() 
	{
		return cameraManager;
	}

	/**
	 * Needs the layout that onCreate sets first. Outside card replacement the input is pre-filled
	 * with the last cached SN; for replacement it starts empty.
	 */
	public final void initViews() 
	{
		initTitleBar();
		bindRightButton();
		
		((TextView) findViewById(R.id.title)).setText(R.string.registerscantitletip);		
		EditText snInput = (EditText) findViewById(R.id.sn);
		TextView tip = (TextView) findViewById(R.id.tip);
		snInput.setHint(R.string.register_scan_inputtip);
		tip.setText(getString(R.string.register_scantip));

		if (getIntent().getExtras() != null && DateUtil2.nullToEmpty(getIntent().getExtras().getString("back")).equals("finish"))
		{
			finishOnBack = true;
		}
		
		if (getIntent().getExtras() == null || !DateUtil2.nullToEmpty(getIntent().getExtras().getString("comefrom")).equals("huanji")) 
		{			
			// 查询本地公用管理类有没有保存历史信息
			SNInfo snInfo = SnCache.getInstance().getSnInfo(this);
			if (snInfo != null) 
			{
				snInput.setText(snInfo.getSn());
			}	
		}
		surfaceView = (SurfaceView) findViewById(io.vov.vitamio.R.id.surface_view);
		finderView = (FinderView) findViewById(R.id.finder_view);
	}

	@Override
	public void bindRightButton()
	{
		// The Next button submits whatever is typed through onScanResult, which rejects blank
		// input.
		Button rightButton = (Button)findViewById(R.id.btn_right);
		rightButton.setText(getString(R.string.next));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//输入完成
				onScanResult(((EditText)findViewById(R.id.sn)).getText().toString());
			}
		});		
	}
	
	/**
	 * Null until the camera has been initialised.
	 */
	public Rect getFramingRect() 
	{
		return framingRect;
	}

	@Override
	public void onBackPressed() 
	{
		// Back always closes this screen and skips the superclass's own handling.
		finish();
	}

	//加载界面
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Registers this activity in ActivityStack and fixes the orientation from the isLandSpace
		// extra, portrait by default. It then inflates the layout before initViews looks up its
		// views. The camera is not opened here; onResume does that.
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);

		if (getIntent().getBooleanExtra("isLandSpace", false))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		else 
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.act_register_scan);
		initViews();	
		inactivityTimer = new InactivityTimer(this);
		captureHandler = new CaptureHandler(this);
	}

	@Override
	protected void onDestroy() 
	{
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	// 少突然切换到后台的时候
	@Override
	protected void onPause() 
	{
		// Tears down what onResume set up: stops the preview handler and nulls it so delayed
		// restarts are skipped, pauses the timer, and closes the capture handler and the camera
		// driver. The surface callback is removed only when no surface exists; with a live surface
		// it stays, so surfaceDestroyed can still clear hasSurface.
		if (previewHandler != null) 
		{
			previewHandler.quit();
			previewHandler = null;
		}
		inactivityTimer.onPause();
		if (textColorFlag) 
		{
			rightButton.setTextColor(Color.rgb(250, 250, 255));
		}
		captureHandler.close();
		cameraManager.closeDriver();
		if (!hasSurface)
		{
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	// 线程恢复运行的时候
	@Override
	protected void onResume() 
	{
		super.onResume();
		try 
		{
			Logger.logDebug("begin new cameraManger");
			// A new CameraManager and CaptureHandler are built on every resume because onPause
			// closed the old ones; previewHandler is reset so initCamera creates a fresh one.
			cameraManager = new CameraManager(getApplication());
			captureHandler = new CaptureHandler(this);
			previewHandler = null;
			if (hasSurface)
			{
				Logger.logDebug("surfaceCreated() won't be called，initCamera");
				// The activity was paused but not stopped, so the surface still
				// exists. Therefore
				// surfaceCreated() won't be called, so init the camera here.
				initCamera(surfaceView.getHolder());
			} 
			else
			{
				Logger.logDebug("wait for surfaceCreated() to init Camera");
				// Install the callback and wait for surfaceCreated() to init the
				// camera.
				surfaceView.getHolder().addCallback(this);
				surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			inactivityTimer.onResume();
		}
		catch (Exception e) 
		{
			// Any setup failure is only printed, and the screen stays without a camera.
			e.printStackTrace();
		}
	}

	/**
	 * Posts message code 68 to the preview handler 5000 ms later. Nothing is sent while the
	 * handler is null, such as after onPause.
	 */
	private void restartPreviewDelayed() {
		if (previewHandler != null)
		{
			previewHandler.sendEmptyMessageDelayed(68, 5000L);
		}
	}

	/**
	 * Scales the finder view's frame to the screen resolution the camera manager reports, which is
	 * known only after openDriver; getFramingRect returns the result.
	 */
	private void initFramingRect() 
	{
		int windowWidth = cameraManager.getScreenResolution().x;
		int windowHeight = cameraManager.getScreenResolution().y;
		framingRect = finderView.scaleFrameRect(windowWidth, windowHeight);
	}
}
