/*
 * Manages one shared date-only picker dialog used to choose a birthday. initTimePicker builds the
 * picker and stores a callback in static fields, and showPickView and setDefaultTime then use that
 * picker, so initTimePicker must run before either. When a date is chosen, it is written as
 * yyyy-MM-dd into the given TextView, the text is recolored and the callback fires. A separate
 * helper hides the soft keyboard.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;
import com.bigkoo.pickerview.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerUtils {
    /**
     * Static, so every caller shares one picker; each initTimePicker call replaces it.
     */
    private static TimePickerView mPickerView;               //时间选择器
    /**
     * Also static and overwritten by each initTimePicker call; the select listener reads it when a
     * date is chosen, so the most recently registered callback is the one notified.
     */
    private static CheckSubmitClickable checkSubmitClickable;


    public static void initTimePicker(final Activity activity, final TextView childBirthday, CheckSubmitClickable checkSubmitClickable) {

        initInterface(checkSubmitClickable);

        Calendar startCalendar = Calendar.getInstance();
        // Months are zero-based, so this range starts on 1 January 1900.
        startCalendar.set(1900, 0, 1);
        Calendar endCalendar = Calendar.getInstance();
        // The range ends on today's date; set() leaves the hour and minute fields as they were.
        endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));

        mPickerView = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                childBirthday.setText(getTime(date));
                //设置文字颜色（改变联动的色彩颜色）
                childBirthday.setTextColor(activity.getResources().getColor(R.color.lm_edt_data_color));
                //通知日期已选择
                TimePickerUtils.checkSubmitClickable.timePickerSelect();
            }
        })
                //年月日时分 显示 控制
                .setType(new boolean[]{true, true, true, false, false, false})
                //是否循环滚动
                .isCyclic(true)
                .setContentSize(18)
                //起始和结束时间
                .setRangDate(startCalendar, endCalendar)
                //是否循环滚动
                .isCyclic(false)
                //点击屏幕，点在控件外部范围时，是否取消显示
                .setOutSideCancelable(false)
                //时间选择的 标题 文本
                .setTitleText(activity.getResources().getText(R.string.lm_birthday).toString())
                //时间 确认 按钮文本
                .setSubmitText(activity.getResources().getText(R.string.lm_confirm).toString())
                //时间 取消 按钮文本
                .setCancelText(activity.getResources().getText(R.string.lm_cancel).toString())
                .build();
    }

    private static void initInterface(CheckSubmitClickable checkSubmitClickable) {
        TimePickerUtils.checkSubmitClickable = checkSubmitClickable;
    }

    private static String getTime(Date date) {//可根据需要自行截取数据显示
        // A new formatter is built on each call and uses the default time zone; for example, 5
        // March 2015 becomes "2015-03-05".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 弹出日期选择器
     */
    public static void showPickView() {
        // mPickerView is null until initTimePicker has run.
        mPickerView.show();
    }

    /**
     * 设置中心色调为当前时间或者 已保存的日期数据
     */
    public static void setDefaultTime(String birthday) {
        Calendar calendar = Calendar.getInstance();
        // birthday must not be null; an empty string centres the picker on today.
        if (birthday.isEmpty()) {
            mPickerView.setDate(calendar);
        } else {
            setSavedBirthdayTime(birthday);
        }
    }

    /**
     * 隐藏输入框
     *
     * @param activity
     */
    public static void hintKeyBoard(Activity activity) {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (activity.getCurrentFocus().getWindowToken() != null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Called after each date selection so the screen can re-check its submit state.
     */
    public interface CheckSubmitClickable {
        void timePickerSelect();
    }

    /**
     * @param birthday (yyyy-MM-dd)
     */
    private static void setSavedBirthdayTime(String birthday) {
        // Example: "1999-07-04" gives year 1999, month 7 and day 4, and the month is stored as 6
        // (July).
        String[] date = birthday.split("-");
        try {
            // Input with fewer than three parts throws ArrayIndexOutOfBoundsException, and
            // non-numeric parts throw NumberFormatException; both land in the catch below.
            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);
            int day = Integer.parseInt(date[2]);
            Calendar calendar = Calendar.getInstance();
            //注意： 月份需要 -1
            calendar.set(year, month - 1, day);
            mPickerView.setDate(calendar);
        } catch (Exception e) {
            mPickerView.setDate(Calendar.getInstance());
        }
    }

}
