/*
 * Switches the robot type on the native side when Flash passes an integer type as the first
 * argument. It first sets up soft-keyboard observation, then initializes the connector with the
 * activity, stores the type, drops every connection and turns off auto-reconnect. It returns a
 * status string, or null after a caught FRE or state exception.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SoftKeyboardUtil;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class ChangeRobotFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try{
			if(args.length<1)
			{
				return FREObject.newObject("error:length" + args.length);
			}
			
			Activity act = ctx.getActivity();
			
			// Keyboard observation is attached only while bSoftKeyInited is false; with no
			// activity, Flash gets a SoftKey event instead.
			if(!SoftKeyboardUtil.bSoftKeyInited)
			{
				if(act!=null)
				{
					SoftKeyboardUtil.observeSoftKeyboard(act);
				}
				else
				{
					threeExtensionContext.Instance().NotifyFlash("SoftKey","activity is null");
				}
			}
			
			if(act==null)
			{
				return FREObject.newObject("error:activityisnull");
			}
			
			// Example: an argument of 2 makes the call return the string "robotType: 2".
			int robotType = args[0].getAsInt();
			LogMgr.d("#### FREFunction:ChangeRobotFunc robotType = " + robotType);

			// The connector is initialized with the activity before any getConnector call.
			DalmeliaConnector.initialize(act);
			DalmeliaConnector.getConnector().setRobotType(robotType);
			/**
			* 切换机器人类型后，断开所有连接
			 * 取消自动重连
			*/
			DalmeliaConnector.getConnector().disconnectAll();
			DalmeliaConnector.getConnector().setAutoReconnect(false);
			return FREObject.newObject("robotType: " + robotType);
		}catch (FREWrongThreadException e) 
		{
			
		}catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
