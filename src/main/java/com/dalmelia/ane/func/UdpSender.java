/*
 * Copies a Flash ByteArray into a Java array, sends it through the shared connector's UDP path,
 * and returns the same bytes as a hex string. Unlike the sibling functions it does not check for
 * an activity, and it also sets PLATFORM to 1.
 */
package com.dalmelia.ane.func;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class UdpSender implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		
		try {
			
			GlobalConfig.PLATFORM = 1;
			LogMgr.d("#### UdpSender-1 GlobalConfig.PLATFORM = "+GlobalConfig.PLATFORM);
			
			FREByteArray bufferArray = (FREByteArray) objects[0];
			// The native buffer is only readable between acquire and release. The bytes are copied
			// out first, so the rest of the method works on the Java copy.
			bufferArray.acquire();
			byte buffer[] = new byte[(int) bufferArray.getLength()];
			bufferArray.getBytes().get(buffer);
			bufferArray.release();
			
			StringBuilder sb = new StringBuilder("");
			
			// An empty array returns "data is null" and nothing is sent.
			if (buffer.length<=0) {
				return FREObject.newObject("data is null");
			}
			
			DalmeliaConnector.getConnector().sendUdpMessage(buffer, 0);
			
			for (int i = 0; i < buffer.length; i++) {
				// Masking with 255 maps the signed byte to 0..255, and values below 16 get a
				// leading zero. For example, bytes {-1, 5} become "ff,05," with a trailing comma.
				String tmp = Integer.toHexString(buffer[i] & 255);
				if (tmp.length() < 2) {
					sb.append(0);
				}

				sb.append(tmp).append(",");
			}
			
			String userName = sb.toString();
			
			FREObject ret =  FREObject.newObject(userName);
			
			LogMgr.d("#### UdpSender-2 ");
			
			return ret;
		} catch (FREWrongThreadException e) {
		}catch (IllegalStateException i) {
			i.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
