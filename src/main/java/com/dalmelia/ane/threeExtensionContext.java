/*
 * Context shared by the whole extension: Extension hands its single instance to the runtime, and
 * function classes reuse it to send events back to Flash. getFunctions maps each name Flash calls
 * to a handler object. NotifyFlash turns native results into asynchronous status events, but only
 * when GlobalConfig.PLATFORM is 1. setResourctID fills the fields of a resource class's nested
 * classes by reflection, and getResourceInt looks up a single id by name.
 */
package com.dalmelia.ane;

import android.util.Log;

import com.dalmelia.ane.func.ChangeRobotFunc;
import com.dalmelia.ane.func.CheckAppExistFunc;
import com.dalmelia.ane.func.CheckAppUpdateFunc;
import com.dalmelia.ane.func.CheckeBrainDUpdateFunc;
import com.dalmelia.ane.func.CloseAllSocket;
import com.dalmelia.ane.func.CloseUdpSocket;
import com.dalmelia.ane.func.DownLoadFunc;
import com.dalmelia.ane.func.GetAppStatus;
import com.dalmelia.ane.func.GetCurrentLang;
import com.dalmelia.ane.func.GetDeviceWifi;
import com.dalmelia.ane.func.GetFUpdatePath;
import com.dalmelia.ane.func.GetJsonPath;
import com.dalmelia.ane.func.GetProgramStatus;
import com.dalmelia.ane.func.GetRobotSN;
import com.dalmelia.ane.func.InitPadDataFunc;
import com.dalmelia.ane.func.OnPauseFunc;
import com.dalmelia.ane.func.OnResumeFunc;
import com.dalmelia.ane.func.OpenWifiSettings;
import com.dalmelia.ane.func.RefreshFilesFunc;
import com.dalmelia.ane.func.ReleaseAsset2SD;
import com.dalmelia.ane.func.SetAutoReconnectFunc;
import com.dalmelia.ane.func.SetLangChangedFunc;
import com.dalmelia.ane.func.SetOptionFlagFunc;
import com.dalmelia.ane.func.StartAppFunc;
import com.dalmelia.ane.func.StartScanFunc;
import com.dalmelia.ane.func.UdpSender;
import com.dalmelia.ane.func.UploadFile2BrainDFunc;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
* @ClassName: threeExtensionContext 
* @Description: 程控模块与flash交互的插件上下文
*/
public class threeExtensionContext extends FREContext {
	/**
	 * Instance creates this lazily on first use and never clears it, because dispose does nothing.
	 */
	private static threeExtensionContext mInstance;
	

	public static threeExtensionContext Instance() {
		if (mInstance == null)
			mInstance = new threeExtensionContext();
		return mInstance;
	}

	@Override
	public void dispose() {
		
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		
		// Every call builds a new map and new handler objects. Flash-side names such as
		// "F2A_IsAppInForeground" need not match the class names, so this map is where a name is
		// tied to its handler.
		Map<String, FREFunction> myMap = new HashMap<String, FREFunction>();
		myMap.put("InitPadData", new InitPadDataFunc());
		myMap.put("ChangeRobot", new ChangeRobotFunc());
		myMap.put("F2A_GetDeviceWifi", new GetDeviceWifi());
		myMap.put("F2A_CloseUdpSocket", new CloseUdpSocket());
		/** start a scan, search all available connect target  */
		myMap.put("F2A_startSweep", new StartScanFunc());
		myMap.put("GetLocalLg", new GetCurrentLang());
		myMap.put("SetLangChanged", new SetLangChangedFunc());
		myMap.put("F2A_LoadApk", new DownLoadFunc());
		myMap.put("F2A_OnResume", new OnResumeFunc());
		myMap.put("F2A_OnPause", new OnPauseFunc());
		myMap.put("F2A_RefreshFiles", new RefreshFilesFunc());
		myMap.put("F2A_GetProgramStatus", new GetProgramStatus());
		myMap.put("F2A_SetAutoReconnect", new SetAutoReconnectFunc());
		myMap.put("F2A_IsAppInForeground", new GetAppStatus());
		myMap.put("F2A_StartApp", new StartAppFunc());
		myMap.put("F2A_CheckeBrainDUpdate", new CheckeBrainDUpdateFunc());
		myMap.put("F2A_CloseAllSocket", new CloseAllSocket());
		myMap.put("F2A_SendDownloadFile", new UploadFile2BrainDFunc());
		myMap.put("F2A_CheckAppExist", new CheckAppExistFunc());
		myMap.put("F2A_SetOperationState", new SetOptionFlagFunc());
		myMap.put("F2A_UdpSend", new UdpSender());
		myMap.put("F2A_OpenWifiSettings", new OpenWifiSettings());
		myMap.put("F2A_GetFireWareFile", new GetFUpdatePath());
		myMap.put("F2A_GetJsonPath", new GetJsonPath());
		myMap.put("F2A_GetRobotSN", new GetRobotSN());
		myMap.put("F2A_CheckAppUpdate", new CheckAppUpdateFunc());
		myMap.put("F2A_ReleaseAsset2SD", new ReleaseAsset2SD());
		return myMap;
	}
	
	/**
	 * 通过反射方式，设置程控的resourceID类中的成员值
	 */
	public static void setResourctID(String fullClassPath, FREContext context) throws Exception{
		
		// fullClassPath must name a loadable class whose nested classes group resources by type.
		// Each field X in a nested class T gets getResourceId("T.X"); for example, field main in
		// nested class layout gets the id for "layout.main". A missing class or an instance that
		// cannot be created is thrown to the caller.
		Class service = Class.forName(fullClassPath);
		Class[] allClass = service.getDeclaredClasses();
		for(int i=0; i < allClass.length; i++)
 		{
			Class mClass = allClass[i];
			Field[] allFields = mClass.getDeclaredFields();
			for(int j=0; j<allFields.length; j++)
			{
				Field field = allFields[j];
				field.setAccessible(true);
				// A new instance of the nested class is made for each field. For a static field
				// that instance is ignored, and the value is stored in the class itself.
				field.set(mClass.newInstance(), 
						context.getResourceId(mClass.getSimpleName()+"."+field.getName()));
			}
		}
		
	}
	
	public void NotifyFlash(String item,String param) {
		LogMgr.d("#### notifyScratch cmd = " + item + "  parm = " + param);
		// Events go to Flash only when PLATFORM equals 1; otherwise the call only logs.
		if (GlobalConfig.PLATFORM != 1)
			return;
		// dispatchStatusEventAsync queues the event, so the caller does not wait for Flash to
		// handle it.
		this.dispatchStatusEventAsync(item, param);
	}
	
	public int getResourceInt(String resourceName) 
	{
		Log.e("ResTest", "Resource: " + resourceName);
		int resourceId = getResourceId(resourceName);
		Log.e("ResTest", "ResourceId: " + resourceId);
		// Any id that is not positive becomes 0; for example, a lookup result of -1 is returned as
		// 0.
		return resourceId > 0 ? resourceId : 0;
	}
	
}
