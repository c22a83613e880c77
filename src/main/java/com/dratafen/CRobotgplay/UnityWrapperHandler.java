/*
 * Bridges a Unity game and Android platform services. Unity calls the public Unity2Platform_*
 * methods. Some act at once on the calling thread; others wrap their arguments in a Message that
 * the handler's switch runs later on its looper thread. Results go back through
 * UnityPlayer.UnitySendMessage to the game object named by the MsgType_Init message, so
 * mStrUnityGameObjName is the state that every callback shares. Init must run first: it stores the
 * activity and process name, sets up the connector and scan libraries, and builds the callback
 * objects that later calls register or pass along. The On*Activity hooks forward lifecycle events
 * to analytics and close the robot connection.
 */
package com.dratafen.CRobotgplay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.tordevia.vlc.ctrl.VlcCtrl;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;

public class UnityWrapperHandler {
    /**
     * Target object for every UnitySendMessage call; it stays "" until the MsgType_Init message is
     * handled, so callbacks that fire before then address an empty name.
     */
    private String mStrUnityGameObjName = "";
    /**
     * Process name found by getAppProcessName, or "" if no running process matches this pid; it is
     * used as a directory segment when copying assets and as the URI host and extra in
     * SwitchToApp.
     */
    private String mAppPackName;

    /**
     * App type handed to startScan; starts at 1 and changes only through
     * Unity2Platform_SwitchAppType.
     */
    private int mAppType = 1;
    /**
     * Message codes: each is the what value of exactly one case in handleMessage.
     */
    private static  final  int MsgType_Init=1001;
    private static final int MsgType_SendDataToBrainB = 1002;
    private static final int MsgType_SaoMaOpen=1003;
    private static final int MsgType_SendData=1008;
    private static final int MsgType_Cls_Socket=1009;
    private static final int MsgType_HideSplash=1012;
    private static final int MsgType_SendDataToBrainD=1014;
    private static final int MsgType_GoTo_LoginAct=1017;
    private static final int MsgType_GoTo_UserCenter=1018;
    private static final int MsgType_SendData8686=1019;


    /**
     * Set by Init; nearly every other method dereferences it, so Init must come before them.
     */
    private MainActivity mActivity;
    private TCPResultCallback mTCPRecsultCallBack;
    private UDPAsyncTask.UDPResultCallback mUDPRecsultCallBack;
    private ConnectStateChangeCallback mConnectStatecallback;
    private SendFileAsyncTask.SendFileCallBack mSendFileResultCallback;
    private VlcCallBack mVlcCallBack;
    /**
     * The process name is read before InitExternalInterfaceData because that method passes it to
     * checkAppUpdate.
     */
    public void Init(MainActivity activity)
    {
        mActivity=activity;
        mAppPackName=getAppProcessName(mActivity);
        InitExternalInterfaceData();
    }
    void InitExternalInterfaceData()
    {
        GlobalConfig.LOG_LEVEL = 5;
        ScanQRAsyncTask.getAsyncTask().init(mActivity);
        DalmeliaConnector.initialize(mActivity);
        DalmeliaConnector.isOpenFileSync(true);// 设置打开文件时是否同步到云端
        DalmeliaConnector.getConnector().checkAppUpdate(mAppPackName);
        MobclickAgent.setScenarioType(mActivity, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // The four callbacks are built here but used at different times: the connect-state one is
        // registered at once, UDP and TCP only when MsgType_Init is handled, RTSP on each OpenRTSP
        // or RTSPCamera call, and send-file on each file transfer.
        InitSendFileResultCallBack();
        InitConnectStateCallBack();
        InitRecvDataCallBack();
        InitRTSPResultCallBack();
    }
    void  InitRTSPResultCallBack()
    {
        // Success and failure both go to Platform2Unity_OnRTSPInfoHandler and differ only in the
        // first comma field; the two trailing zeros are fixed.
        mVlcCallBack=new VlcCallBack(){

            @Override
            public void succeed()
            {
                Log.e("unityRTSP","RTSP Success");
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnRTSPInfoHandler","success,0,0");
            }

            @Override
            public void failure(String s)
            {
                Log.e("unityRTSP","RTSP failure:"+s);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnRTSPInfoHandler","failure,0,0");
            }

            @Override
            public void windowPosition(int x, int y)
            {
                // Only x is logged; the position is not forwarded to Unity.
                Log.e("unityRTSP",x+"");
            }

            @Override
            public void onCapture(String path, Bitmap bitmap)
            {

            }

            @Override
            public void onCloseWindow()
            {

            }

            @Override
            public void onPhotoGraph(String path, String name)
            {
                // The name argument is ignored; a null path is never forwarded.
                if(null != path && path !="")
                {
                    Log.e("unityRTSP","截屏成功 "+path);
                    UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnPhotoResult",path);
                }
            }
        };
    }
    void  InitSendFileResultCallBack()
    {
        mSendFileResultCallback=new SendFileAsyncTask.SendFileCallBack()
        {
            @Override
            public void updateProgress(float v, String s)
            {
                // Progress is sent as "<s>;<v/100>", so v=45 with s "a.bin" gives "a.bin;0.45".
                String StrDown=s+";"+(v/100.0F);
                Log.e("unitySendFile","Platform2Unity_OnDownloadFileProgress:"+StrDown);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnDownloadFileProgress",StrDown);
            }

            @Override
            public void onSuccess(byte[] bytes, String s)
            {
                Log.e("unitySendFile", "SendFileResultCallBack Success filePath:" + s);
                // Success and failure share one Unity method, and the last field tells them apart:
                // ";1" on success, ";0" on failure. The first field is the file path both times: on
                // failure it is the third argument, the path the callers pass there.
                String str=s+";1";

                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnDownLoadFileResult",str);
            }

            @Override
            public void onFailure(int i, String s,String err)
            {
                Log.e("unitySendFile", "SendFileResultCallBack Failure:" + err);
                String str=err+";0";
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnDownLoadFileResult",str);
            }

        };

    }
    void  InitConnectStateCallBack()
    {
        // On success, three messages go out in order: brain version, robot IP, then "Connect".
        // Failure and discontinue both send "Disconnect", and onStartConnect only logs.
        mConnectStatecallback=new ConnectStateChangeCallback()
        {
            @Override
            public void onSuccess(int i, String s)
            {
                Log.e("unityConnect", "on connect :type:" + i + "  string:" + s);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnGetBrainVersion",TCPAsyncTask.getAsyncTask().getBrainVersion()+"");
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetIp", GlobalConfig.ROBOT_IP);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnConnectResultCB","Connect");
            }

            @Override
            public void onFailure(int i, String s)
            {
                Log.e("unityConnect", "onFailure Type*******:" + i);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnConnectResultCB","Disconnect");
            }

            @Override
            public void onDiscontinue(int i)
            {
                Log.e("unityConnect", "onDiscontinue Type*******:" + i);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnConnectResultCB","Disconnect");
            }

            @Override
            public void onStartConnect()
            {
                Log.e("unityConnect", "onStartConnect");
            }

            @Override
            public void onKeepLive(byte[] bytes)
            {
                // Decodes the run state from the heartbeat bytes and sends it to Unity as a
                // decimal string.
                int nRun=TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes);
                Log.e("unityKeepLive","Platform2Unity_OnGetProgrammeRunState"+nRun);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnGetProgrammeRunState",nRun+"");
            }

        };
        // Registered with the scan task at Init time; startScan also receives this same object on
        // each scan.
        ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);

    }
    void  InitRecvDataCallBack()
    {
        // The Unity method is chosen by source port: 9999 and 8686 each have their own method. Any
        // other port leaves StrFunctName "", so the message goes out with an empty method name.
        mUDPRecsultCallBack=new UDPAsyncTask.UDPResultCallback()
        {
            @Override
            public void onSuccess(InetAddress inetAddress, int port, byte[] bytes)
            {
                String StrFunctName="";

                Log.e("unityRecvData", "onSuccess: port" + port + "data:" + Utils.bytesToString(bytes, bytes.length));
                if(port==9999)
                {
                    StrFunctName="Platform2Unity_OnReveiveDataSuccessIn9999";
                }
                else if(port==8686)
                {
                    StrFunctName="Platform2Unity_OnReceiveScreenDataSuccess8686";
                }
                // Base64.DEFAULT wraps lines and adds a trailing newline, so Unity must decode
                // with a tolerant Base64 reader.
                String StrData = Base64.encodeToString(bytes,Base64.DEFAULT);

                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,StrFunctName,StrData);
            }

            @Override
            public void onFailure(String s)
            {
                Log.e("unityRecvData", "onFailure: "+s);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnReveiveDataFailed",s);
            }
        };
        // TCP payloads always go to the port-9999 method, so Unity handles them like UDP 9999
        // data. TCP failures share the UDP failure method.
        mTCPRecsultCallBack=new TCPResultCallback()
        {

            @Override
            public void onSuccess(byte[] bytes)
            {
                String StrFunctName="Platform2Unity_OnReveiveDataSuccessIn9999";
                Log.e("unityRecvData", "tcp data onSuccess:"+Utils.bytesToString(bytes,bytes.length));
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,StrFunctName, Base64.encodeToString(bytes,Base64.DEFAULT));
            }

            @Override
            public void onFailure(String s)
            {
                Log.e("unityRecvData", "tcp data onFailure:"+s);
                UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_OnReveiveDataFailed",s);
            }

        };
    }

    /**
     * arg1 and arg2 are set to -1 when the caller has no numeric values.
     */
    private void packMessage(int nMsgType,Object data)
    {
        packMessage(nMsgType,data,-1,-1);
    }
    /**
     * Posts and returns at once; the action runs later on the handler's looper. obj must match the
     * type the case casts to (String, byte[] or Integer), or the cast throws there.
     */
    private void packMessage(int nMsgType,Object data,int nBody1,int nBody2)
    {
        Message msg=new Message();
        msg.what=nMsgType;
        msg.obj=data;
        msg.arg1=nBody1;
        msg.arg2=nBody2;
        handler.sendMessage(msg);
    }
    /**
     * Built in a field initializer with the no-arg constructor, so it binds to the Looper of the
     * thread that constructs this object; that thread must have one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case MsgType_Init:
                {
                    // The name is stored before the listeners are registered, so incoming data
                    // never goes to an old name once it arrives here.
                    mStrUnityGameObjName=(String)msg.obj;
                    UDPAsyncTask.getAsyncTask().addUDPResultCallback(mUDPRecsultCallBack);
                    TCPAsyncTask.getAsyncTask().addTcpListener(mTCPRecsultCallBack);
                    break;
                }
                case MsgType_SendData:
                {
                    byte[]  bData =(byte[])msg.obj;
                    // This case and the 8686 one differ only in the third argument to
                    // sendOnceReceiveMore.
                    UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP,9999,9999,bData);
                    break;
                }
                case MsgType_SendData8686:
                {

                    byte[] bData =(byte[])msg.obj;
                    UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP,9999,8686,bData);

                    break;
                }
                case MsgType_Cls_Socket:
                {
                    Log.e("unity", "Close 9999 Socket");
                    // Closes the UDP task's socket for port 9999.
                    UDPAsyncTask.getAsyncTask().closeSocket(9999);
                    break;
                }
                case MsgType_SaoMaOpen:
                {
                    // StartScanning boxes the parsed int, so this cast gets an Integer. The robot
                    // type is set on the connector before the scan starts with the current
                    // mAppType.
                    int nRobotType=(Integer)msg.obj;

                    Log.d("unityConnect", "MsgType_SaoMaOpen: nRobotType :"+nRobotType);
                    DalmeliaConnector.getConnector().setRobotType(nRobotType);
                    ScanQRAsyncTask.getAsyncTask().startScan(mAppType,Utils.getVersionName(mActivity),mConnectStatecallback);

                    break;
                }
                case MsgType_SendDataToBrainB:
                {
                    // arg1 carries nLanguage and arg2 carries nFileSize; the file name is the
                    // path's last segment, so "/sdcard/x/prog.bin" sends "prog.bin".
                    String mfilePath = (String)msg.obj;
                    File file = new File(mfilePath);

                    Log.e("unitySendFile", "MsgType_SendDataToBrainB filePath:" + mfilePath);
                    TCPAsyncTask.getAsyncTask().sendFileMessage(msg.arg1, msg.arg2,
                            mfilePath, file.getName(), mSendFileResultCallback);
                    break;
                }
                case MsgType_SendDataToBrainD:
                {
                    String mfilePath = (String)msg.obj;

                    File file = new File(mfilePath);

                    Log.e("unitySendFile","MsgType_SendDataToBrainD mfilePath: "+mfilePath);
                    // Uses the same send-file callback as the B path, so both report progress and
                    // results through the same Unity methods.
                    TCPAsyncTask.getAsyncTask().sendFile2BrainD(msg.arg1, msg.arg2, mfilePath,
                            file.getName(), false, mSendFileResultCallback);
                    break;
                }
                case MsgType_HideSplash:
                {
                    // Routed through the handler so the view change runs on the handler's looper
                    // thread, not on the calling thread.
                    mActivity.RemoveViewSplash();
                    break;
                }
                case MsgType_GoTo_LoginAct:
                {

                    // The posted message string is never read; the launch uses fixed arguments
                    // plus the app's version name.
                    LoginUtils.gotoLoginActivity(mActivity, "1", "204", Utils.getVersionName(mActivity),9999);
                    break;
                }
                case MsgType_GoTo_UserCenter:
                {
                    LoginUtils.gotoCenterActivity(mActivity, "1", "204", Utils.getVersionName(mActivity));
                    break;
                }
            }
            // Codes with no case pass through the switch and reach the base handler, which does
            // nothing with them.
            super.handleMessage(msg);
        }
    };

    /**
     * This getter and the next two read GlobalConfig directly on the calling thread, without the
     * handler.
     */
    public int Unity2Platform_GetBrainVersion()
    {
        int ver=GlobalConfig.BRAIN_VERSION;
        Log.e("tttttttttttttt","BrainVersion==="+ver);
        return ver;
    }
    public String Unity2Platform_GetSTM32Version()
    {
        Log.e("tttttttttttttt","STM32Version==="+GlobalConfig.STM32_VERSION);
        return  GlobalConfig.STM32_VERSION;
    }
    public int Unity2Platform_GetBrainDLanguage()
    {
        Log.e("tttttttttttttt","BrainDLanguage==="+GlobalConfig.BRAIN_D_LANGUAGE);
        return  GlobalConfig.BRAIN_D_LANGUAGE;
    }
    public void Unity2Platform_InitScanLib(String strGameObjName)
    {

        packMessage(MsgType_Init,strGameObjName);
    }
    public  void Unity2Platform_StartScanning(String message)
    {
        // message must be a decimal integer such as "3"; a bad string throws NumberFormatException
        // here, before anything is posted.
        packMessage(MsgType_SaoMaOpen, Integer.parseInt(message));
    }
    public void Unity2Platform_SetOpsFlag()
    {
        // The flag goes out once, in the next brain-D heartbeat.
        ScanQRAsyncTask.getAsyncTask().setOpsFlag(1);
    }
    public void  Unity2Platform_SendData(byte[] message)
    {
        packMessage(MsgType_SendData,message);
    }
    public void Unity2Platform_SendData8686(byte[] message)
    {
        packMessage(MsgType_SendData8686,message);
    }

    public void Unity2Platform_SendBrainDData(int nLanguage,int nFileSize,String message)
    {
        // nLanguage goes to arg1, nFileSize to arg2 and the file path to obj.
        packMessage(MsgType_SendDataToBrainD,message,nLanguage,nFileSize);
    }
    public void Unity2Platform_SendBrainBData(int nLanguage,int nFileSize,String message)
    {

        packMessage(MsgType_SendDataToBrainB,message,nLanguage,nFileSize);
    }

    public void Unity2Platform_OpenHeartBeat()
    {
        // Both heartbeat toggles act at once on the calling thread.
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
    }
    public void Unity2Platform_CloseHeartBeat()
    {
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
    }
    /**
     * Does nothing; the disconnect on backgrounding happens in OnStopActivity.
     */
    public void Unity2Platform_ScanLibEnterBackground(String param)
    {
    }
    public void Unity2Platform_ScanLibEnterForward(String message)
    {
        // Auto-reconnect is enabled before offLineConnect starts, so that call already runs with
        // it on.
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
        ScanQRAsyncTask.getAsyncTask().offLineConnect(mActivity);
    }
    public void Unity2Platform_SetRobotType(String message)
    {
        // A non-numeric message throws NumberFormatException back to the caller.
        int nRobotType=Integer.parseInt(message);
        ScanQRAsyncTask.getAsyncTask().setRobotType(nRobotType);
    }
    public void Unity2Platform_DisConnect()
    {
        ScanQRAsyncTask.getAsyncTask().closeScan();
    }
    public  void  Unity2Platform_CloseAllSocket()
    {
        packMessage(MsgType_Cls_Socket,null);
    }
    public void Unity2Platform_CheckStmVersion()
    {
        // The version check result is not returned here; this only hands the connected type and
        // STM32 version to the connector.
        int connectedRobotType = DalmeliaConnector.getConnector().getConnectedRobotType();
        String strReadNdkVersion = TCPAsyncTask.getAsyncTask().getSTM32Version();
        DalmeliaConnector.getConnector().checkBrainDVersion(connectedRobotType, strReadNdkVersion);
    }
    public void Unity2Platform_GotoSetNetwork()
    {
        mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
    public void Unity2Platform_CopybinToSdcade(String message)
    {
        // message is a ';'-separated list of asset names. Each asset is copied to <external
        // storage>/dalmelia/<process name>/bin/<name>.
        String[] strfiles=message.split(";");
        // Declared outside the try so the catch can delete a partly written file.
        String pathName="";
        try {
            String filePath = Environment.getExternalStorageDirectory().toString() + "/dalmelia/";
            filePath+=(mAppPackName+"/bin/");
            String fileName = filePath;
            // If storage isn't mounted, nothing is copied and no error is raised.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                new File(fileName).mkdirs();


                for(int i=0;i<strfiles.length;i++) {

                    pathName = fileName+strfiles[i];
                    File exitFile = new File(pathName);

                    // Existing files are skipped, so an asset that changed under the same name is
                    // not copied again.
                    if (!(exitFile.exists())) {
                        // The output is opened before the asset. If the asset name doesn't exist,
                        // open throws, the finally closes the empty output, and the catch deletes
                        // it.
                        OutputStream myOutput = new FileOutputStream(pathName); // 指定复制到SD卡的路径下
                        String pathAssetName=strfiles[i];
                        InputStream myInput = null;
                        try {
                            myInput = mActivity.getAssets().open(pathAssetName); // 获取文件的数据流
                            byte[] buffer = new byte[1024];
                            int length = myInput.read(buffer);
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while (length > 0) {
                                myOutput.write(buffer, 0, length);
                                length = myInput.read(buffer);
                            }

                            myOutput.flush();
                        } finally {
                            try {
                                if (myInput != null) {
                                    myInput.close();
                                }
                            } finally {
                                myOutput.close();
                            }
                        }
                    }
                }
            }
        }catch (Exception ea)
        {
            // The first failure ends the loop, so later names are not tried; only the file being
            // written when it failed is deleted.
            Log.i("YYL_COPY", "Copy File Failure = "+pathName);
            if (!pathName.isEmpty()) {
                new File(pathName).delete();
            }

        }
    }
    public void Unity2Platform_GotoLoginActivity(String message)
    {
        packMessage(MsgType_GoTo_LoginAct,message);
    }


    public void Unity2Platform_GoToSUserCenter(String message)
    {
        packMessage(MsgType_GoTo_UserCenter,message);
    }

    /**
     * param is unused.
     */
    public boolean Unity2Platform_IsUserLogin(String param)
    {
        return LoginUtils.isUserLogin(mActivity);
    }

    public  boolean Unity2Platform_UploadRobotInfo(int nRobotType)
    {
        boolean bresult=false;
        String StrSn = ScanQRAsyncTask.getAsyncTask().getRobotSN();
        // Returns false without uploading when no serial number is available.
        if(StrSn!=null && StrSn!="")
        {
            bresult=true;
            // Formats the type as "0X" plus at least two uppercase hex digits: 10 gives "0X0A",
            // 300 gives "0X12C".
            String SRobotType = String.format("0X%02X", Integer.parseInt(""+nRobotType));
            Log.e("userCenter","->SN=:"+StrSn+"  RobotType:"+SRobotType);
            LoginUtils.uploadRobotInfo(mActivity,SRobotType, StrSn);
        }
        return  bresult;
    }
    public void Unity2Platform_OpenRTSP(boolean bLocation,boolean bSize,int nCenterX,int nCenterY,int dwWidth,int dwHeight,int nStartX,int nStartY)
    {
        int dwx= nCenterX;

        Rect frame = new Rect();//定义一个Rect边界
        // The content view's drawing rect supplies the height used to flip the y coordinate.
        mActivity.getWindow().findViewById(android.R.id.content).getDrawingRect(frame);//得到窗口的Rect

        // Converts a y measured from the bottom of the content view into one measured from its
        // top: height 1080 with nCenterY 200 gives 880.
        int dwy=frame.height()-nCenterY;
        // Trace with nCenterX 100, dwWidth 740, nCenterY 600 and dwHeight 120: ndrHeight is 640
        // and ndrWidth is 480.
        int ndrHeight=dwWidth-nCenterX;
        int ndrWidth=nCenterY-dwHeight;
        Log.e("unityRTSP","Unity2Platform_OpenRTSP::: "+dwx+" "+dwy+" "+ndrHeight+" "+ndrWidth);
        VlcCtrl.getInstance().startPlayRtsp(mActivity, bLocation, bSize, mVlcCallBack, dwx, dwy,
                ndrHeight, ndrWidth,nStartX,nStartY);

    }
    public void Unity2Platform_RTSPCamera()
    {
        Log.e("unityRTSP","Unity2Platform_RTSPCamera callback");
        // The captured photo comes back through onPhotoGraph in the RTSP callback, which sends the
        // path to Unity.
        VlcCtrl.getInstance().photoGraphV2(mVlcCallBack);
    }
    public void Unity2Platform_CloseRTSP()
    {
        Log.e("unityRTSP","Unity2Platform_CloseRTSP");
        VlcCtrl.getInstance().closeRtspWindow();
    }
    public void Unity2Platform_HideSplash()
    {
        packMessage(MsgType_HideSplash,null);
    }
    public void Unity2Platform_SwitchAppType(int nAppType)
    {
        Log.e("unity", "Unity2Platform_SwitchAppType: " + nAppType);
        // Stored for later startScan calls and also passed to the scan task at once.
        mAppType=nAppType;
        ScanQRAsyncTask.getAsyncTask().switchAppType(nAppType);
    }
    public void Unity2Platform_QuitApplication()
    {
        // Ends the process directly, so OnDestroyActivity's TCP close and service stop are not
        // reached through this path.
        System.exit(0);
    }
    public boolean Unity2Platform_JumpToVirtualApp(String param)
    {
        // param is unused; each jump method passes a fixed package name to SwitchToApp.
        String df="com.example.demotest";
        return SwitchToApp(df);
    }

    public boolean Unity2Platform_JumpToScratchApp()
    {
        String df="air.com.dratafen.DalmeliaScratchV2TC";

        return SwitchToApp(df);
    }
    public boolean Unity2Platform_JumpToChartApp()
    {
        String df="org.qtproject.example.abilixchartforkrypton";

        return SwitchToApp(df);
    }
    public String  Unity2Platform_GetPackVersionNum()
    {
        return Utils.getVersionName(mActivity);
    }
    /**
     * Opens "<jumpPackageName>://<mAppPackName>" with ACTION_VIEW and puts "<mAppPackName>://" in
     * the "action" extra. REORDER_TO_FRONT brings a running target activity forward instead of
     * starting another. It returns false when startActivity throws, for example when no app
     * handles the scheme.
     */
    private boolean SwitchToApp(String jumpPackageName)
    {
        boolean bLaunchResult=false;
        try {
            String strFullUrl=jumpPackageName+"://"+mAppPackName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strFullUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("action",mAppPackName+"://");
            mActivity.startActivity(intent);
            bLaunchResult=true;
        }catch (Exception e)
        {
            bLaunchResult=false;
        }
        return bLaunchResult;
    }
    /**
     * True only if a running process with foreground importance has this app's process name.
     */
    private boolean isRunningForeground()
    {
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo>  appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND&&
                    appProcess.processName.equals(mActivity.getApplicationInfo().processName))
            {
                return true;
            }
        }
        return false;
    }
    private String getAppProcessName(Context context)
    {
        // Matches the current pid against the running processes; "" is returned when none matches.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public void OnResumeActivity()
    {
        MobclickAgent.onResume(mActivity);
    }
    public void OnPauseActivity()
    {
        MobclickAgent.onPause(mActivity);
    }
    public void OnStopActivity()
    {

        // 应用退到后台或屏幕关闭时断开机器人连接
        if(!isRunningForeground())
        {
            ScanQRAsyncTask.getAsyncTask().closeScan();
        }
        else
        {
            PowerManager powerManager= (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            if(!powerManager.isScreenOn())
            {
                ScanQRAsyncTask.getAsyncTask().closeScan();
            }
        }
    }
    public void OnDestroyActivity()
    {
        // Closes the TCP task, then stops DalmeliaService.
        TCPAsyncTask.getAsyncTask().close();
        Intent mIt = new Intent(mActivity,DalmeliaService.class);
        mActivity.stopService(mIt);
    }
}
