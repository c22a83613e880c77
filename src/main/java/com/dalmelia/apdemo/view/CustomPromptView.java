/*
 * A speech-bubble prompt with a mascot image on the left or right side of the message, configured
 * from XML attributes. The attribute constructor inflates the layout, reads the prompt_text and
 * prompt_location attributes, shows the matching mascot, sets asymmetric text padding and hands
 * the chosen bubble background to setPromptTheme. setPromptTheme swaps in a second set of mascot
 * and bubble drawables when the current scan task's robot type passes RobotClass.isBranCRobot.
 * Only the attribute constructor inflates the layout; after the one-argument constructor the child
 * views are null.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.ta.utdid2.android.utils.StringUtils;

import java.lang.reflect.Field;

public class CustomPromptView extends RelativeLayout {

    Context mContext;
    View view;
    private TextView promptText;
    private ImageView prompt_left_image;
    private ImageView prompt_right_image;
    /**
     * maxPadding goes on the side next to the mascot and smallPadding on the bubble's other side,
     * giving room for the drawable's pointer.
     */
    private int maxPadding;
    private int smallPadding;
    String PROMPT_LEFT = "left";
    String PROMPT_RIGHT = "right";

    public CustomPromptView(Context context) {
        super(context);
    }

    public CustomPromptView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        view = LayoutInflater.from(context).inflate(R.layout.scan_6_prompt_view, this, true);
        promptText = (TextView) view.findViewById(R.id.scan_6_prompt_message);
        prompt_left_image = (ImageView) view.findViewById(R.id.scan_6_prompt_left_image);
        prompt_right_image = (ImageView) view.findViewById(R.id.scan_6_prompt_right_image);
        TypedArray typedArray;
        // The styleable int array is looked up by name through ResourcesUtils at run time, while
        // attribute indexes still come from the generated R.styleable.
        typedArray = context.obtainStyledAttributes(attributeSet, ResourcesUtils.getStyleableIntArray(mContext, "CustomPromptView"));
        maxPadding = (int) mContext.getResources().getDimension(R.dimen.dp_18);
        smallPadding = (int) mContext.getResources().getDimension(R.dimen.dp_12);
        if (typedArray != null){
            String string = typedArray.getString(R.styleable.CustomPromptView_prompt_text);
            String location = typedArray.getString(R.styleable.CustomPromptView_prompt_location);
            // Recycled only after both strings are read; reading from a recycled TypedArray is not
            // allowed.
            typedArray.recycle();
            // A background id of 0 means no recognised location was found, and setPromptTheme then
            // returns without touching the background.
            int bgId = 0;
            if(!StringUtils.isEmpty(string)){
                promptText.setText(string);
            }
          // A missing or empty location falls through to the left-hand default. A non-empty value
          // other than "left" or "right", such as "top", leaves bgId at 0, so visibility, padding
          // and background stay as the layout defines them.
          if (!StringUtils.isEmpty(location)) {
                if (location.equals(PROMPT_LEFT)) {//左侧对话框
                    prompt_left_image.setVisibility(View.VISIBLE);
                    prompt_right_image.setVisibility(View.GONE);
                    bgId = R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg;
                    setPadding(smallPadding, maxPadding);
                } else if (location.equals(PROMPT_RIGHT)) {//右侧对话框
                    prompt_left_image.setVisibility(View.GONE);
                    prompt_right_image.setVisibility(VISIBLE);
                    bgId = R.drawable.scan_6_m_not_find_robot_mascot_hint_right_bg;
                    setPadding(maxPadding, smallPadding);
                }
            }else{//默认左侧对话框
                prompt_left_image.setVisibility(View.VISIBLE);
                prompt_right_image.setVisibility(View.GONE);
                bgId = R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg;
                setPadding(smallPadding, maxPadding);
            }
            setPromptTheme(bgId, location);
          }
    }

    public static final int[] getStyleableIntArray(Context context, String str) {
        int[] result = null;
        if (context == null) {
            return result;
        }
        try {
            Class<?> rStyleableClz = Class.forName(context.getPackageName() + ".R$styleable");
            Field field = rStyleableClz.getDeclaredField(str);
            result = (int[]) field.get(null);
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Takes the default-set background chosen by the constructor and returns early on 0. For the
     * alternate robot type it replaces both mascot images and picks the bubble from location
     * again, using the same left default for an empty location. Because the ScanQRAsyncTask lookup
     * runs on every themed inflation, it has to return a task at that point.
     */
    private void setPromptTheme(int messageBackground, String location) {
        if (messageBackground == 0) {
            return;
        }
        if(RobotClass.isBranCRobot(ScanQRAsyncTask.getAsyncTask().getType())){
            prompt_left_image.setImageResource(R.drawable.scan_6_c_not_find_robot_mascot_left);
            prompt_right_image.setImageResource(R.drawable.scan_6_c_not_find_robot_mascot_right);
            if (!StringUtils.isEmpty(location)) {
                if (location.equals(PROMPT_LEFT)) {//左侧对话框
                    messageBackground = R.drawable.scan_6_c_not_find_robot_mascot_hint_left_bg;
                } else if (location.equals(PROMPT_RIGHT)) {//右侧对话框
                    messageBackground = R.drawable.scan_6_c_not_find_robot_mascot_hint_right_bg;
                }
            }else{//默认左侧对话框
                messageBackground = R.drawable.scan_6_c_not_find_robot_mascot_hint_left_bg;
            }
        }
        messageBackground(messageBackground);
    }

    /**
     * Private two-argument overload, distinct from View.setPadding. It pads only the message text,
     * with a fixed 10 px at top and bottom.
     */
    private void setPadding(int left, int right) {
        promptText.setPadding(left, 10, right, 10);
    }

    /**
     * Takes a string resource id. It needs the attribute constructor to have run, since promptText
     * and mContext are set only there.
     */
    public void setMessage(int messageId) {
        promptText.setText(mContext.getString(messageId));
    }

    private void messageBackground(int drawable) {
        promptText.setBackgroundResource(drawable);
    }

    /**
     * Unknown location values change nothing.
     */
    private void setLocation(String location) {
        if (location.equals(PROMPT_LEFT)) {//左侧对话框
            prompt_left_image.setVisibility(View.VISIBLE);
            prompt_right_image.setVisibility(View.GONE);
            promptText.setBackgroundResource(R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg);
            setPadding(smallPadding, maxPadding);
        } else if (location.equals(PROMPT_RIGHT)) {//右侧对话框
            prompt_left_image.setVisibility(View.GONE);
            prompt_right_image.setVisibility(VISIBLE);
            promptText.setBackgroundResource(R.drawable.scan_6_m_not_find_robot_mascot_hint_right_bg);
            setPadding(maxPadding, smallPadding);
        }
    }
}
