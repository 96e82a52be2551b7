/*
 * Wraps one TeachHelper that talks to a teaching computer and keeps the connection state around
 * it. The first connect starts the helper and a server search. Later calls pick a server from the
 * device list held by the HelperCallbackHandler: directly when exactly one device is known, or
 * through a single-choice dialog when there are several. The other methods pass slide, mouse and
 * upload commands on to the helper, and stopUpnp resets the flags and clears the device list.
 */
package com.ralnodor.hdketang.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.DeviceEntity;
import com.valrivel.teachHelper.TeachHelper;

import java.util.List;

public class UpnpManager {

    /**
     * Shared instance, created on the first getInstance call.
     */
    public static UpnpManager instance;
    private boolean serverActive;
    private HelperCallbackHandler deviceRegistry;
    public boolean connected;
    private String selectedServer;
    private TeachHelper teachHelper;
    
    /**
     * The registry passed to the helper is the same object whose devicesList getDevices returns
     * and stopUpnp clears.
     */
    public UpnpManager() {
    	connected = false;
        deviceRegistry =  new HelperCallbackHandler();
        serverActive = false;
        selectedServer = "";
        String findFile = "/unxin/resources/";
        teachHelper = TeachHelper.getInstance(deviceRegistry, "/unxin/resources/");
        Logger.logInfo("resource path: " + findFile);
    }

    /**
     * Maps error codes to strings: 0 to ppt_errorinfo_net, 1 to ppt_errorinfo_server, 2 to
     * ppt_errorinfo_signout, and any other code to ppt_errorinfo_other.
     */
    public static int getErrorMessageRes(int errorCode){
    	int errorMsgRes = R.string.ppt_errorinfo_other;
		switch (errorCode) {
		case 2:
			errorMsgRes = R.string.ppt_errorinfo_signout;
			break;
		case 1:
			errorMsgRes = R.string.ppt_errorinfo_server;
			break;
		case 0:
			errorMsgRes = R.string.ppt_errorinfo_net;
			break;
		}
		return errorMsgRes;
    }
    
    public static UpnpManager getInstance() {
        if (instance == null) {
            instance = new UpnpManager();
        }
        return instance;
    }

    public synchronized void setServerActive(boolean active) {
        serverActive = active;
    }

	/**
	 * False means only a helper start and a search ran. True means the connection flag was already
	 * set and device selection ran with no preset id.
	 */
	public boolean connect(Context context){
		if(!connected){
			startUpnp();
    		searchServer();
    		return false;
    	}else {
    		selectDevice(context,null);
    		return true;
    	}
	}
	
	public List<DeviceEntity> getDevices(){
		return deviceRegistry.devicesList;
	}
    public synchronized void startUpnp() {
    	Logger.logInfo("start upnp connect...");
        teachHelper.start();
        connected = true;
    }

    /**
     * Undoes startUpnp and also clears serverActive and the known devices, so a later connect
     * starts again with a search.
     */
    public synchronized void stopUpnp() {
    	Logger.logInfo("stop upnp connect...");
        teachHelper.stop();
        connected = false;
        serverActive = false;
        if (deviceRegistry.devicesList != null) {
            deviceRegistry.devicesList.clear();
        }
    }

    /**
     * Connection state reported by the teaching PC (connected / disconnected).
     */
    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized void setSelectedServer(String uuid) {
        selectedServer = uuid;
    }

    public int searchServer() {
        return teachHelper.searchServer();
    }

    public int logout() {
        return teachHelper.logout();
    }

    public boolean isServerActive() {
        return serverActive;
    }

    public String getSelectedServer() {
        return selectedServer;
    }
    

	
	public void sendPptControl(int event ,int xpos,String name){
		teachHelper.pptControl(event, xpos, name);
	}
	
	public void moveMouse(int type ,int x,int y){
		teachHelper.setMouse(type, x, y);
	}
	
	public void uploadPhoto(String path){
		teachHelper.uploadPhoto(path);
	}
	
	public void uploadFile(int id,String path){
		teachHelper.uploadFile(id, path);
	}
	//取消上传的文件
	public int cancelUpload(int id){
		return teachHelper.cancelUploadFile(id);
	}
	
	public void setUploadPath(String path){
		teachHelper.setUploadPath(path);
	}
	
	/**
	 * Tells the helper which server to use and keeps the uuid for getSelectedServer.
	 */
	public void selectServer(String uuid){
		teachHelper.selectServer(uuid);
		setSelectedServer(uuid);
	}
	
	private Dialog deviceDialog;
	
	private SpannableString buildDeviceLabel(Context context,String name,String ip){
		String label = name+ip;
		SpannableString string = new SpannableString(label);
		string.setSpan(new TextAppearanceSpan(context, R.style.ZyqBigText), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		string.setSpan(new TextAppearanceSpan(context, R.style.ZyqSmallText), name.length(), label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return string;
	}
	/**
	 * Any dialog left open by an earlier call is closed first. Item 0 starts checked, and tapping
	 * an item selects that device's server and closes the dialog. The dialog cannot be cancelled,
	 * so it stays until a device is tapped.
	 */
	public void showDeviceChooser(final Context context,final List<DeviceEntity> devices){
		if(deviceDialog != null){
			deviceDialog.dismiss();
			deviceDialog = null;
		}
		
		SpannableString deviceNames[] = new SpannableString[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			deviceNames[i] = buildDeviceLabel(context, devices.get(i).name, "\n"+devices.get(i).ip);
		}
		deviceDialog = new AlertDialog.Builder(context)
		         .setIcon(R.drawable.ic_launcher)  
		         .setSingleChoiceItems(deviceNames, 0, new DialogInterface.OnClickListener() {  
		             @Override
		             public void onClick(DialogInterface dialog, int whichButton) {
		 				UpnpManager.getInstance().selectServer(devices.get(whichButton).uuid);
		 				deviceDialog.dismiss();
		             }  
		         })  
		         .setTitle("选择服务端设备")  
		         .setCancelable(false).create();
		 					deviceDialog.show();
	}
	
	/**
	 * An explicit id wins. Otherwise a single known device is chosen automatically, several
	 * devices open the chooser, and an empty list does nothing.
	 */
	public void selectDevice(Context context,String deviceId){
		List<DeviceEntity> devices = getInstance().getDevices();
		if(!TextUtils.isEmpty(deviceId)){
			getInstance().selectServer(deviceId);
		}else if(devices.size() == 1){
			getInstance().selectServer(devices.get(0).uuid);
		}else if(devices.size() > 1){
			List<DeviceEntity> deviceList = getInstance().getDevices();
			getInstance().showDeviceChooser(context, deviceList);
		}
	}
}
