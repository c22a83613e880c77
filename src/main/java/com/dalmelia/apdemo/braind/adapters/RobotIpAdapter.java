/*
 * Backs a list view of found robots, one row per RobotBean added through addRobot, and lets the
 * user pick one. getView reuses row views through a RobotHolder kept in each view's tag, and every
 * bind through resetUi rewrites text, icon, check state and click handlers from the bean, so a
 * row's selection lives in the bean's selected flag, not in the recycled views. Checking a row, by
 * its check box or a tap on the row, clears every bean's flag, marks that bean, sends a UDP
 * message to its IP through sendFlashLightCommd and calls notifyDataSetChanged so all rows rebind.
 * The connect button passes the chosen bean to the listener set by setOnItemButtOnClickListener.
 */
package com.dalmelia.apdemo.braind.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RobotIpAdapter extends BaseAdapter
{
    
    private Context     mContext;
    
    private List<RobotBean> robotList;
    
    private LayoutInflater  inflater;
    
    private int             selectedPos       = 0;
    
    private ScanResultFragment.OnItemButtOnClickListener onItemButtOnClickListener;
    private ScanResultFragment.OnItemCheckedListener onItemCheckedListner;
    /**
     * Lets resetUi auto-select the row whose IP matches the scan task's robot IP just once; it
     * turns false after the first match, and it is public so a caller can set it back to true.
     */
    public boolean isFirst =true;
    boolean isUp = true;
    AnimationUtils animationUtils;
    public void setOnItemCheckedListner(ScanResultFragment.OnItemCheckedListener onItemCheckedListner) {
        this.onItemCheckedListner = onItemCheckedListner;
    }

    /**
     * The list starts empty and rows are inflated with an inflater tied to the given context.
     */
    public RobotIpAdapter(Context context)
    {
        robotList = new ArrayList<RobotBean>();
        mContext = context;
        inflater = LayoutInflater.from(context);
       animationUtils = new AnimationUtils();
    }
    
    /**
     * isFirst is not touched here, so after a clear the auto-selection by scan IP does not happen
     * again unless a caller resets it.
     */
    public void clearList()
    {
        if (robotList != null)
        {
            robotList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * No duplicate check: the same IP added twice gives two rows, and getRobotByIp then returns
     * the earlier one.
     */
    public void addRobot(RobotBean robotBean)
    {
        if (robotList != null)
        {
            robotList.add(robotBean);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Returns the adapter's own list, so changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<RobotBean> getDataList()
    {
        return robotList;
    }
    
    public void setOnItemButtOnClickListener(ScanResultFragment.OnItemButtOnClickListener onItemButtOnClickListener)
    {
        this.onItemButtOnClickListener = onItemButtOnClickListener;
    }
    
    @Override
    public int getCount()
    {
        if (robotList == null)
        {
            return 0;
        }
        return robotList.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        if (robotList == null)
        {
            return null;
        }
        return robotList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    public RobotBean getRobotByIp(String ip)
    {
        if (ip == null || "".equals(ip.trim()))
        {
            return null;
        }
        
        for( RobotBean robot : robotList )
        {
            if (ip.equals(robot.ip))
            {
                return robot;
            }
        }
        return null;
    }
    
    /**
     * Returns the bean at selectedPos, not the bean whose selected flag is set; on an empty list
     * get throws IndexOutOfBoundsException.
     */
    public RobotBean getSelectedItem()
    {
        if (robotList == null)
        {
            return null;
        }
        return robotList.get(selectedPos);
    }
    
    /**
     * Caches a row's subviews so findViewById runs only when a row is first inflated.
     */
    private class RobotHolder
    {
        public View     contentLayout;
        
        public Button   connectButton;
        
        public TextView ipText;
        
        public TextView nameText;
        
        public ImageView icon;
        
        public TextView textInavailable;
        
        public CheckBox mCheckBox;
        
        /**
         * pos is kept by the click handlers to read robotList, so it must still match robot's
         * index when a click arrives.
         */
        public void resetUi(final RobotBean robot, final int pos)
        {
            if (robot != null)
            {
                nameText.setText(robot.getName());
                ipText.setText(mContext.getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_ip_text"), robot
                        .getIp()));
                // On the first bind whose IP equals the scan task's robot IP, the row is checked,
                // its bean marked and its button animated; clearing isFirst sends later binds of
                // that row to the else branch, which follows the bean flag.
                if(robot.getIp().equals(ScanQRAsyncTask.getAsyncTask().getRobotIP())&&isFirst){
                    setCurrentCheckBox(mCheckBox);
                    robot.setSelected(true);
                    animationUtils.startAnimation(connectButton);
                    connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                    isFirst = false;
                }else {
                    // A recycled view may still show the previous row's check, so the check box is
                    // always reset from the bean; the connect background always goes back to the
                    // false drawable here, even for a selected bean.
                    if(!robot.isSelected){
                        mCheckBox.setChecked(false);
                    }else
                        mCheckBox.setChecked(true);
                    connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                }
                icon.setImageResource(getIconIdByType(robot.getType()));
                // Status 1 disables the connect button and clears the row's click handlers during
                // this bind.
                if (robot.status == 1)
                {
                    connectButton.setEnabled(false);
                    // Clearing the handlers matters because a recycled row may still hold
                    // listeners that capture the previous row's bean.
                    connectButton.setOnClickListener(null);
                    mCheckBox.setOnClickListener(null);
                    contentLayout.setOnClickListener(null);
                }
                else
                {
                    connectButton.setEnabled(true);
                    // New handlers are made on every bind so that they capture this bind's robot
                    // and pos.
                    connectButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Without a listener the click only resets the background and the bean
                            // stays as it was.
                            if (onItemButtOnClickListener != null)
                            {
                                // Unlike the check-box and row handlers, this path neither clears
                                // other beans' flags nor calls notifyDataSetChanged.
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                                onItemButtOnClickListener.onItemButtonOnClicked(robot);
                            }else {
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                            }
                        }
                    });

                    mCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing every bean's flag keeps at most one bean selected; the
                            // notifyDataSetChanged call at the end makes the other rows drop their
                            // checks on rebind.
                            for (int i = 0;i < robotList.size(); i++){
                                robotList.get(i).setSelected(false);
                                animationUtils.stopAnimation(connectButton);
                            }
                            LogMgr.d("checkBox-->"+mCheckBox.isChecked());
                            // A CheckBox toggles before its click listener runs, so true here
                            // means the user has just checked it.
                            if(mCheckBox.isChecked()){
                                animationUtils.startAnimation(connectButton);
                                // Checking a row sends the UDP message to that robot; unchecking
                                // sends nothing.
                                sendFlashLightCommd(robotList.get(pos));
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                            }else {
                                animationUtils.stopAnimation(connectButton);
                                mCheckBox.setChecked(false);
                                robot.setSelected(false);
                            }
                            // The listener is told on both check and uncheck, and gets the bean
                            // either way so it can read its selected flag.
                            if (onItemCheckedListner != null)
                            {
                                onItemCheckedListner.onItemChecked(robot);
                            }
                            notifyDataSetChanged();
                        }
                    });

                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0;i < robotList.size(); i++){
                                robotList.get(i).setSelected(false);
                                animationUtils.stopAnimation(connectButton);
                            }
                            // A tap on the row body toggles the box by hand: a checked row is
                            // unchecked, an unchecked row is checked and gets the UDP message, as
                            // with the check box.
                            if(mCheckBox.isChecked()){
                                mCheckBox.setChecked(false);
                                robot.setSelected(false);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_false"));
                                animationUtils.stopAnimation(connectButton);
                            }else {
                                sendFlashLightCommd(robotList.get(pos));
                                setCurrentCheckBox(mCheckBox);
                                robot.setSelected(true);
                                animationUtils.startAnimation(connectButton);
                                connectButton.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_connect_bg_true"));
                            }
                            if (onItemCheckedListner != null)
                            {
                                onItemCheckedListner.onItemChecked(robot);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        private void setCurrentCheckBox(CheckBox checkBox) {
            checkBox.setChecked(true);
        }
        
        /**
         * Falls back to the C-list icon; the checks run in the order C, M, S, H and the first
         * match sets the icon. For the M class the drawable name is built from the enum name in
         * lower case, as scan_6_<name>_icon, so a matching drawable must exist for each such type.
         */
        private int getIconIdByType(int type)
        {
            int iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_c");
            if (RobotClass.isCBranDRobot(type))
            {
                String name = RobotEnum.getRobotType(type).getName().toLowerCase();
                iconId = Utils.getResourceIdByName("R.drawable.scan_6_c0_icon");
            }else if (RobotClass.isMBranDRobot(type))
            {

                    String name = RobotEnum.getRobotType(type).getName().toLowerCase();
                    iconId = Utils.getResourceIdByName("R.drawable.scan_6_" + name + "_icon");

            }
            else if (RobotClass.isSBranDRobot(type))
            {
                iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_s");
            }
            else if (RobotClass.isHBranDRobot(type))
            {
                iconId = Utils.getResourceIdByName("R.drawable.braind_list_icon_h");
            }
            
            return iconId;
        }
        
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        RobotHolder holder;
        if (convertView == null)
        {
            holder = new RobotHolder();
            // Inflating with a null parent leaves the layout's root parameters unapplied.
            convertView = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_robot_list_item"), null);
            holder.contentLayout = convertView.findViewById(Utils.getResourceIdByName("R.id.id_content_layout"));
            holder.connectButton = (Button) convertView.findViewById(Utils.getResourceIdByName("R.id.id_btn_connect"));
            holder.ipText = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_ip"));
            holder.nameText = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_name"));
            holder.icon = (ImageView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_list_icon"));
            holder.textInavailable = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_text_used"));
            holder.mCheckBox = (CheckBox) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_checkbox"));
            convertView.setTag(holder);
        }
        else
        {
            holder = (RobotHolder) convertView.getTag();
        }
        
        // Runs on both new and recycled views, so every field resetUi sets must be set on each
        // path.
        holder.resetUi(robotList.get(position), position);
        
        return convertView;
    }

    /**
     * The type used comes from the scan task, not from robotBean, and only robotBean.ip is read
     * from the bean. fun stays 6 when no class matches; for an M-class scan type it is 17, for S
     * 33 and for the COMM class 81. eye is always 0, the payload is empty, and 7777 and 9999 are
     * passed to sendMore as they are.
     */
    private void sendFlashLightCommd(RobotBean robotBean){
       int fun=6;
        int eye=0;
        if (RobotClass.isCBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
            fun=6;
        }else if (RobotClass.isMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
            fun=17;
        }else if (RobotClass.isSBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
            fun=33;
        }else if (RobotClass.isCOMMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
            fun=81;
        }
        RobotEnum robotEnum=RobotClass.getSendRobotType(ScanQRAsyncTask.getAsyncTask().getType());
        UDPAsyncTask.getAsyncTask().sendMore(robotBean.ip, 7777, 9999, new byte[0], robotEnum.getValue(), eye, fun);
    }

}
