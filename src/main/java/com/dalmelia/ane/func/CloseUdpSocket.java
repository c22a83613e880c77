/*
 * Closes all sockets of the UDP task singleton and returns "sucess". It ignores its arguments,
 * needs no activity, and returns null only after a caught exception.
 */
package com.dalmelia.ane.func;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class CloseUdpSocket implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try{
			LogMgr.d("#### FREFunction:CloseUdpSocket");
			UDPAsyncTask.getAsyncTask().closeAllSocket();
			return FREObject.newObject("sucess");
		}
		catch (FREWrongThreadException e) 
		{
			
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}
}
