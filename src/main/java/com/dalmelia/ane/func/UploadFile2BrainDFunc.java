/*
 * Starts an asynchronous file upload through the shared connector and relays its outcome to Flash
 * as named events. The call returns at once with "OK" or a "file not exists" message. Success,
 * failure and progress arrive later through the callback, and each is forwarded with the extension
 * context's NotifyFlash.
 */
package com.dalmelia.ane.func;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;

public class UploadFile2BrainDFunc implements FREFunction
{
	/**
	 * One callback instance is held per function object and reused for every upload this object
	 * starts.
	 */
	private SendFileAsyncTask.SendFileCallBack mSendFileCallback = new SendFileAsyncTask.SendFileCallBack()
	{
		@Override
		public void onSuccess(byte[] data, String fileName)
		{
			// Flash receives only the event name, with an empty payload.
			threeExtensionContext.Instance().NotifyFlash("onUploadFile2BrainDSuccess","");
		}

		@Override
		public void onFailure(int responseCode, String fileName, String errorMsg) {
			// The payload is "code,name"; for example, code 404 and file "a.jpg" give "404,a.jpg".
			threeExtensionContext.Instance().NotifyFlash("onUploadFile2BrainDFailure",responseCode+","+fileName);
		}

		@Override
		public void updateProgress(float progress, String fileName) {
			// Progress is sent as the float's default string form; for example, 0.5f becomes
			// "0.5".
			threeExtensionContext.Instance().NotifyFlash("onUploadFile2BrainDProgress",""+progress);
		}
	};

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		
		try {
			Activity activity = context.getActivity(); 
			if (activity==null) {
				return FREObject.newObject("Activity null");
			}
			
			LogMgr.d("#### FREFunction:UploadFile2BrainDFunc ");
			
			String filePath = objects[0].getAsString();
			// The second argument is a folder selector passed through unchanged to the connector.
			int folder = objects[1].getAsInt();
		    
		    String ret = "OK";
		    
		    File sendFile = new File(filePath);
			// Existence is checked here, so a bad path is reported in the immediate return value
			// rather than through onFailure.
			if (sendFile.exists())
			{
				// The same callback is registered as the connector's listener and also passed with
				// the send request. The leading 3 is passed as is.
				DalmeliaConnector.getConnector().setSendFileListener(mSendFileCallback);
				DalmeliaConnector.getConnector().sendFile2BrainD(3, folder, filePath, sendFile.getName(), mSendFileCallback);
			}
			else
			{
				ret = "file not exists path = "+filePath;
			}
			
			return  FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
		}catch (IllegalStateException i) {
			i.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
private String getRealFilePath(final Context context, final Uri uri )
{
    if ( null == uri ) return null;
    final String scheme = uri.getScheme();
    String data = null;
    if ( scheme == null )
        data = uri.getPath();
    else if ( ContentResolver.SCHEME_FILE.equals( scheme ) )
    {
        data = uri.getPath();
    }
    else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) )
    {
        Cursor cursor = context.getContentResolver().query( uri, new String[] { ImageColumns.DATA }, null, null, null );
        if ( null != cursor )
        {
            if ( cursor.moveToFirst() )
            {
                int index = cursor.getColumnIndex( ImageColumns.DATA );
                if ( index > -1 )
                {
                    data = cursor.getString( index );
                }
            }
            cursor.close();
        }
    }
    return data;
}
}
