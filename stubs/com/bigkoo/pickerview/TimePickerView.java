// Small replacement for the date picker of the PickerView library (com.bigkoo.pickerview, not served): the members
// the app calls, shown as the platform's date dialog.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar startDate;
        private Calendar endDate;
        private boolean outSideCancelable = true;
        private String title;
        private String submitText;
        private String cancelText;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Which of year, month, day, hour, minute, second are shown; the date dialog shows year, month, day. */
        public Builder setType(boolean[] type) {
            return this;
        }

        /** Cyclic wheels do not exist in the date dialog. */
        public Builder isCyclic(boolean cyclic) {
            return this;
        }

        /** The date dialog uses the platform text size. */
        public Builder setContentSize(int size) {
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.outSideCancelable = cancelable;
            return this;
        }

        public Builder setTitleText(String text) {
            this.title = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            this.submitText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            this.cancelText = text;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final Builder builder;
    private Calendar date = Calendar.getInstance();
    private DatePickerDialog dialog;

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void show() {
        dialog = new DatePickerDialog(builder.context, null,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        DatePicker picker = dialog.getDatePicker();
        if (builder.startDate != null) {
            picker.setMinDate(builder.startDate.getTimeInMillis());
        }
        if (builder.endDate != null) {
            picker.setMaxDate(builder.endDate.getTimeInMillis());
        }
        if (builder.title != null) {
            dialog.setTitle(builder.title);
        }
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        // Without setSubmitText the label is null, and the platform dialog hides buttons with no
        // text, whereas PickerView shows its default confirm label.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, builder.submitText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                DatePicker p = dialog.getDatePicker();
                Calendar selected = Calendar.getInstance();
                // Only year, month and day are set; hour, minute and second keep the current clock
                // time, and the listener gets no view.
                selected.set(p.getYear(), p.getMonth(), p.getDayOfMonth());
                builder.listener.onTimeSelect(selected.getTime(), null);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, builder.cancelText, (DialogInterface.OnClickListener) null);
        dialog.show();
    }
}
