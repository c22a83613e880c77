/*
 * Small helpers for login forms: a file existence check, toggling a password field between visible
 * and masked while keeping the cursor, and enabling a button only when all the given input strings
 * are non-empty.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmelia.learn.loginmodule.R;

import java.io.File;

public class MainUtils {
	
/**
 * 判断头像文件是否存在
 */
public static boolean testPhotoExist(String url){
    boolean flag=true;
    File f=new File(url);
    if(!f.exists()){
        flag=false;
    }
    return flag;
}

/**
 * 设置密码框加眼睛
 */
public static void setEdittextShowHide(EditText edit,ImageView eye,boolean isEyeShow ){
    // The cursor position is saved before the transformation method changes and restored
    // afterwards; a position of 0 or less is not restored.
    int i= edit.getSelectionStart();
    // true shows plain text with the open-eye icon; false masks the text with the closed-eye icon.
    if (isEyeShow) {
        edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        eye.setImageResource(R.drawable.lm_eye_open);

    } else {
        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        eye.setImageResource(R.drawable.lm_eye_close);
    }
    if (i>0) {
        edit.setSelection(i,i);
    }
}
/**
 * 两个输入内容都非空时启用btn
 */
public static void testBtnsSatetwo(String  one,String two,Button btn){
    // The inputs must be non-null. Any empty string disables the button: ("user", "") disables it
    // and ("user", "pw") enables it. Whitespace-only text counts as non-empty.
    if (one.equals("")||two.equals("")) {
       btn.setEnabled(false);
    } else {
    	btn.setEnabled(true);
    }
   
}
/**
 * 三个输入内容都非空时启用btn
 */
public static void testBtnsSatethree(String  one,String two,String three,Button btn){
    // Same rule as testBtnsSatetwo, with three inputs.
    if (one.equals("")||two.equals("")||three.equals("")) {
    	btn.setEnabled(false);
    } else {
    	btn.setEnabled(true);
    }
   
}
/**
 * 四个输入内容都非空时启用btn
 */
public static void testBtnsSateFour(String  one,String two,String three,String four,Button btn){
    // Same rule, with four inputs.
    if (one.equals("")||two.equals("")||three.equals("")||four.equals("")) {
    	btn.setEnabled(false);
    } else {
    	btn.setEnabled(true);
    }
}

}
