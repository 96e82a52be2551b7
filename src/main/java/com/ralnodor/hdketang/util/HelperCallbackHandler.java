/*
 * Receives HelperCallBackInterface callbacks, parses their JSON or numeric arguments and reposts
 * each as a PCEventEntity on the default EventBus, each callback with its own first constructor
 * argument. It also keeps devicesList: found notices add a device per uuid, delete notices remove
 * it. A JSON parse failure is printed and no event is posted.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.DeviceEntity;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.entity.PPTControlRet;
import com.valrivel.teachHelper.HelperCallBackInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 回调处理类
 */
public class HelperCallbackHandler implements HelperCallBackInterface {

	/**
	 * Holds at most one entry per uuid through addDevice; being public, other code can read or
	 * change it directly.
	 */
	public List<DeviceEntity> devicesList = new ArrayList<DeviceEntity>();

	// 增加设备 /移除设备
	private void addDevice(DeviceEntity d) {
		// Matches by uuid only, so a repeat notice keeps the first entry with its old name and ip.
		boolean isExist = false;
		for (DeviceEntity i : devicesList) {
			if (d.getUuid().equals(i.getUuid())) {
				logMessage("device is exist!");
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			devicesList.add(d);
		}
	}

	private void removeDevice(DeviceEntity e) {
		// Removes at most one entry; break leaves the loop right after remove, before the iterator
		// is used again.
		for (DeviceEntity i : devicesList) {
			if (e.getUuid().equals(i.getUuid())) {
				devicesList.remove(i);
				this.logMessage("device delete ok!");
				break;
			}
		}
	}

	/********* 回调接口实现方法 *************/

	@Override
	public void InvokeFailNotify() {

		logMessage("InvokeFailNotify callback...");
		PCEventEntity event = new PCEventEntity(8, "");
		EventBus.getDefault().post(event);
	}

	@Override
	public void PPTIndexNotify(int pptIndex) {
		logMessage("PPTIndexNotify index=" + pptIndex);
		PCEventEntity event = new PCEventEntity(4,
				pptIndex);
		EventBus.getDefault().post(event);
	}

	@Override
	public void loginStatusNotify(String ret) {
		try {
			Logger.logInfo((Object) ("login: "+ret));
			// Expects {"code":int,"message":string}, for example {"code":0,"message":"ok"}; a
			// missing key throws JSONException and nothing is posted.
			JSONObject jsonObject = new JSONObject(ret);
			int code = jsonObject.getInt("code");
			String message = jsonObject.getString("message");
			PCEventEntity event = new PCEventEntity(5,code,message);
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openPPTRetNotify(String ppturl) {
		logMessage("openPPTRetNotify: openPPTRet =" + ppturl);
		// Null or empty input posts nothing. Needs "code", "message", "count" and a "content"
		// array, whose items are kept in order as strings.
		if (ppturl != null && ppturl.length() != 0) {
			try {
				JSONObject jsonObject = new JSONObject(ppturl);
				JSONArray jsonArray = jsonObject.getJSONArray("content");
				PPTControlRet controlRet = new PPTControlRet();
				controlRet.setCode(jsonObject.getInt("code"));
				controlRet.setMessage(jsonObject.getString("message"));
				controlRet.setCount(jsonObject.getInt("count"));
				List<String> contents = new ArrayList<String>();
				for (int index = 0;index < jsonArray.length();index++) {
					contents.add(new String(jsonArray.getString(index)));
				}
				controlRet.setData(contents);
				PCEventEntity event = new PCEventEntity(
						0, controlRet);
				EventBus.getDefault().post(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serverDeleteNotify(String ret) {

		logMessage("serverDeleteNotify del server=" + ret);
		try {

			JSONObject jsonObject = new JSONObject(ret);
			String uuid = jsonObject.getString("uuid");
			logMessage(" server uuid = " + uuid);
			// An unknown uuid posts nothing; break ends this loop right after removeDevice has
			// changed the list.
			for (DeviceEntity d : devicesList) {
				if (d.getUuid().equals(uuid)) {
					removeDevice(d);
					logMessage("delete device succ");
					PCEventEntity event = new PCEventEntity(
							3, uuid);
					EventBus.getDefault().post(event);
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void serverDisplayNotify(int x, int y) {
		logMessage("serverDisplayNotify display x=" + x + ", y=" + y);

		// Packed as "x:y": 1920 and 1080 give "1920:1080".
		PCEventEntity event = new PCEventEntity(
				1, x+":"+y);
		EventBus.getDefault().post(event);

	}

	@Override
	public void serverFoundNotify(String ret) {

		logMessage("serverFoundNotify ret=" + ret);
		try {
			// The event carries this new entity even when addDevice kept an existing one with the
			// same uuid.
			JSONObject jsonObject = new JSONObject(ret);
			String uuid = jsonObject.getString("uuid");
			String name = jsonObject.getString("name");
			String ip = jsonObject.getString("ip");
			logMessage(" server uuid = " + uuid);
			DeviceEntity deviceEntity = new DeviceEntity();
			deviceEntity.setName(name);
			deviceEntity.setIp(ip);
			deviceEntity.setUuid(uuid);
			addDevice(deviceEntity);
			PCEventEntity event = new PCEventEntity(
					2, deviceEntity);
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uploadFileNotify(int channel, int progress) {
		logMessage(" uploadFileNotify channel = " + channel + "| progress: "+progress);
		// Packed as "channel:progress": channel 2 at 45 gives "2:45".
		String channelStr = channel+":"+progress;
		PCEventEntity event = new PCEventEntity(
				6, channelStr);
		EventBus.getDefault().post(event);
	}

	private void logMessage(String msg) {
		System.out.println(msg);

	}

}
