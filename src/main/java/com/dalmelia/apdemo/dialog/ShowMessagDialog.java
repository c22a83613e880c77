/*
 * Shows a status dialog with an icon, a text and a waiting indicator. Values from the constructor
 * or setMessage are kept in fields and applied to the views by setRes, where a resource id of 0
 * leaves that view as it is. setMessage touches the views directly, so it must come after
 * onCreate, when initView has found them. Back-key and outside-touch cancel are turned off on
 * creation.
 */
package com.dalmelia.apdemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ShowMessagDialog extends Dialog {

    ImageView imageView;
    private TextView message;
    TextView toastText;
    TextView waitingBar;
     Context context;
     String TAG="ShowMessagDialog";
     /**
      * 0 means no override for the image or the text.
      */
     int imageRes=0,textRes=0;
     /**
      * true shows the waiting indicator, and it is the default.
      */
     boolean isShowPoint=true;
    public ShowMessagDialog(@NonNull Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context=context;
        Log.i(TAG,"ShowMessagDialog onCreate");
    }
    public ShowMessagDialog(@NonNull Context context,int imageRes,int textRes,boolean isShowPoint) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context=context;
        this.imageRes=imageRes;
        this.textRes=textRes;
        this.isShowPoint=isShowPoint;
        Log.i(TAG,"ShowMessagDialog onCreate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( Utils.getResourceIdByName("R.layout.braind_toast_layout"));
        initView();
        // Must come after initView, because setRes uses the views that initView finds.
        setRes();
        isCanceledOnTouch(false);
    }
    /**
     * Resets the text and icon to the connect-success ones first, so a 0 id shows those rather
     * than the previous message. The arguments are also stored for setRes.
     */
    public void setMessage(int imageRes,int textRes,boolean isShowPoint){
        // setText with an int treats the value as a string resource id.
        toastText.setText(Utils.getResourceIdByName("R.string.connect_success"));
        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
        this.imageRes=imageRes;
        this.textRes=textRes;
        this.isShowPoint=isShowPoint;
        setRes();
    }
    private void setRes(){
        if(imageRes!=0){
            imageView.setImageResource(imageRes);

        }
        if (textRes!=0){
            toastText.setText(textRes);
        }
        // GONE hides the indicator and also frees its layout space.
        if(isShowPoint){
            waitingBar.setVisibility(View.VISIBLE);
        }else {
            waitingBar.setVisibility(View.GONE);
        }
    }
    /**
     * Like the three-argument form, but it leaves the waiting indicator and the stored fields
     * unchanged.
     */
    public void setMessage(int imageRes,int textRes){
        toastText.setText(Utils.getResourceIdByName("R.string.connect_success"));
        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
        if(imageRes!=0){
            imageView.setImageResource(imageRes);

        }
        if (textRes!=0){
            toastText.setText(textRes);
        }
    }

    /**
     * 初始化视图
     */
    private void initView(){
         imageView = (ImageView) findViewById(Utils.getResourceIdByName("R.id.toast_image"));
        toastText = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_text"));
        waitingBar = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));
    }
    public void isCanceledOnTouch(boolean boo){
        setCanceledOnTouchOutside(boo);
        setCancelable(boo);
    }
    /**
     * Exceptions from dismiss are printed and swallowed.
     */
    public void dismissDiolog(){
       try{
           super.dismiss();
       }catch (Exception e){
           e.printStackTrace();
       }

    }
    /**
     * A failure in show is printed, not thrown.
     */
    public void showDialog(){
        try {
            super.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
