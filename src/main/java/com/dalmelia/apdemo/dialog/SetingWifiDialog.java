/*
 * Shows a non-cancelable prompt whose confirm button opens the system Wi-Fi settings screen and
 * whose cancel button only closes it. The style, layout and view ids are looked up by name through
 * Utils.getResourceIdByName. Text given before onCreate is held in showToast and applied in
 * initView; text given later goes straight to the view.
 */
package com.dalmelia.apdemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class SetingWifiDialog extends Dialog {
    private TextView toast;
    private String showToast=null;
     Context context;
    public SetingWifiDialog(@NonNull Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context=context;
        this.showToast=showToast;
    }
    public SetingWifiDialog(Context context,String toast) {
        super(context,Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context=context;
        this.showToast=toast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( Utils.getResourceIdByName("R.layout.seting_wifi_dialog"));
        initView();
        // Turning off both outside-touch and back-key cancel means only the two buttons can close
        // the dialog.
        isCanceledOnTouch(false);
    }

    /**
     * 初始化视图
     */
    private void initView(){
        toast = (TextView) findViewById(Utils.getResourceIdByName("R.id.seting_wifi_content"));
        Button button=(Button) findViewById(Utils.getResourceIdByName("R.id.seting_wifi_confirm"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               //进入设置页面
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dismissDiolog();
            }
        });
        Button button_cancel=(Button) findViewById(Utils.getResourceIdByName("R.id.seting_wifi_cancel"));
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDiolog();
            }
        });
        // With null, the layout's own text stays.
        if (showToast!=null){
            toast.setText(showToast);
        }
    }
    public void setShowToast(String showToast){
        this.showToast=showToast;
        // toast is null until onCreate runs, so an earlier call only stores the text for initView.
        if (toast!=null){
            toast.setText(showToast);
        }
    }
    public void isCanceledOnTouch(boolean boo){
        setCanceledOnTouchOutside(boo);
        setCancelable(boo);
    }
    /**
     * Exceptions from dismiss are printed and swallowed, so the caller sees no failure.
     */
    public void dismissDiolog(){
        try{
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * As with dismissDiolog, a failure in show is printed, not thrown.
     */
    public void showDialog(){
        try {
            super.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
