/*
 * Shows a message with OK and cancel buttons and passes each click to a caller-set
 * DiaLogOnClickListener. Neither button closes the dialog on its own, so the listener must call
 * dismissMessageDialog. setShowText only works after onCreate has found the views; before that it
 * does nothing. Back-key and outside-touch cancel are turned off on creation.
 */
package com.dalmelia.apdemo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ShowMessagAllDialog extends Dialog {

    private TextView message;
    Button button_ok,button_cancel;

     Context context;
    public ShowMessagAllDialog(@NonNull Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
        this.context=context;

    }
    /**
     * Callbacks for the two buttons, run when each is clicked.
     */
    public interface DiaLogOnClickListener{
        //继承接口 定义实现类要实现的方法
        void okClick();
        void cancelClick();
    }
    /**
     * May be null, in which case clicks do nothing.
     */
    DiaLogOnClickListener diaLogOnClickListener;
    public void setDiaLogOnClickListener(DiaLogOnClickListener diaLogOnClickListener){
        this.diaLogOnClickListener=diaLogOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( Utils.getResourceIdByName("R.layout.show_message_dialog_all"));
        initView();
        isCanceledOnTouch(false);
    }

    /**
     * 初始化视图
     */
    private void initView(){
        message=(TextView) findViewById(Utils.getResourceIdByName("R.id.show_message_content"));
        button_ok=(Button) findViewById(Utils.getResourceIdByName("R.id.show_message_confirm"));
        button_cancel=(Button) findViewById(Utils.getResourceIdByName("R.id.show_message_cancel"));

        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked at click time, so one set after the dialog is shown
                // still receives clicks.
                if (diaLogOnClickListener!=null){
                    diaLogOnClickListener.okClick();
                }
            }
        });
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (diaLogOnClickListener!=null){
                    diaLogOnClickListener.cancelClick();
                }

            }
        });

    }

    /**
     * A null argument leaves that text unchanged. All three checks test message because initView
     * sets it together with the buttons, so a non-null message means the buttons were found too.
     */
    public void setShowText(String showToast,String ok_text,String cancel_text){
        if (message!=null&&showToast!=null){
            message.setText(showToast);
        }
        if (message!=null&&ok_text!=null){
            button_ok.setText(ok_text);
        }
        if (message!=null&&cancel_text!=null){
            button_cancel.setText(cancel_text);
        }
    }
    public void isCanceledOnTouch(boolean boo){
        setCanceledOnTouchOutside(boo);
        setCancelable(boo);
    }
    /**
     * Exceptions from dismiss are printed and swallowed, not passed to the caller.
     */
    public void dismissMessageDialog(){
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
