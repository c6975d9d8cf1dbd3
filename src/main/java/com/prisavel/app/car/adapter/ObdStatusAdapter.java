/*
 * Renders a fixed-length status list for a vehicle terminal in one of two modes, chosen by the
 * constructor. Location mode has ten rows built from a DtuUploadTerminalStatusInfo plus an
 * optional DtuInstallInfo. Lock mode has three rows built from a DtuUploadLockStatus. Row 0 always
 * shows the terminal name across the full width. The other rows show a label and a colored value:
 * blue for a normal, unlocked or switched-on state, red otherwise. updateInfo and setInstallInfo
 * only replace fields, so the caller must call notifyDataSetChanged to redraw. Numeric ECU ids are
 * turned into names through a static table.
 */
package com.prisavel.app.car.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.DtuInstallInfo;
import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.util.StringUtil;
import com.torvodor.dtu.message.DtuMessageRoot;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.message.DtuUploadLockStatus;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ObdStatusAdapter extends BaseAdapter
{
    /**
     * Only location mode sets info and only lock mode sets status; the other field stays null.
     */
    private DtuUploadTerminalStatusInfo info;
    private DtuInstallInfo installInfo;
    private String terminalName;
    private DtuUploadLockStatus status;
    /**
     * Both constructors set type, and it alone decides the row count and which binder runs.
     */
    private String type;
    private static SimpleDateFormat SDF_FROM = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
    /**
     * Formats the timestamps taken from installInfo for rows 5, 7 and 8.
     */
    private static SimpleDateFormat SDF_TO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private static final String TYPE_LOCATION = "location";
    private static final String TYPE_LOCK = "lock";

    /**
     * Fully opaque ARGB colors.
     */
    private static final int RED_COLOR = 0xffff0000;
    private static final int BLUE_COLOR = 0xff0000ff;


    public ObdStatusAdapter(String terminalName, DtuUploadTerminalStatusInfo info) {
        this.info = info;
        type = TYPE_LOCATION;
        this.terminalName = terminalName;
    }

    /**
     * Only swaps the reference; no redraw happens until notifyDataSetChanged is called.
     */
    public void updateInfo(DtuUploadTerminalStatusInfo info) {
        this.info = info;
    }

    public void setInstallInfo(DtuInstallInfo installInfo) {
        this.installInfo = installInfo;
    }

    /**
     * In lock mode installInfo is never read.
     */
    public ObdStatusAdapter(String terminalName, DtuUploadLockStatus status) {
        this.status = status;
        type = TYPE_LOCK;
        this.terminalName = terminalName;
    }

    @Override
    public int getCount() {
        // A type matching neither case would give 0 rows; the constructors only ever set the two
        // constants.
        int count = 0;
        switch (type)
        {
            case TYPE_LOCATION:
                count = 10;
                break;
            case TYPE_LOCK:
                count = 3;
                break;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Every position returns the same backing object, since rows are fields of one message
        // rather than separate items.
        DtuMessageRoot obj = null;
        switch (type)
        {
            case TYPE_LOCATION:
                obj = info;
                break;
            case TYPE_LOCK:
                obj = status;
                break;
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        Holder holder;
        if (view == null)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_obd_status, parent, false);
            holder = new Holder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (Holder) view.getTag();
        }

        // Rows are recycled between the header and other positions, so each branch resets layout
        // params and visibility itself. The header hides the value, icon and time, and stretches
        // the label across the row. Any double quotes are stripped from the name, so "T1" wrapped
        // in quotes shows as T1.
        if (position == 0)
        {
            holder.tvRight.setVisibility(View.GONE);
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.tvLeft.setLayoutParams(lp);
            holder.tvLeft.setText(StringUtil.getShowStringNotNull(terminalName).replaceAll("\"", ""));
        }
        else
        {
            // New params put the label to the right of the icon; they are rebuilt on every bind
            // because the view may last have been a header.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.iv_icon);
            holder.tvLeft.setLayoutParams(lp);
            switch (type)
            {
                case TYPE_LOCATION:
                    setDataInLocation(holder, position);
                    break;
                case TYPE_LOCK:
                    setDataInLock(holder, position);
                    break;
            }
        }

        return view;
    }

    /**
     * tvTime is not set here, so it keeps whatever visibility the inflated or recycled view had.
     */
    private void setDataInLock(Holder holder, int position)
    {
        holder.tvRight.setVisibility(View.VISIBLE);
        holder.ivIcon.setVisibility(View.VISIBLE);
        switch (position)
        {
            case 1:
                holder.tvLeft.setText("锁车状态");
                holder.ivIcon.setImageResource(R.drawable.icon_pen);
                setLockStatus(holder.tvRight, status.getLockStatus());
                break;
            case 2:
                holder.tvLeft.setText("使用超级密码解锁");
                holder.ivIcon.setImageResource(R.drawable.icon_lock);
                // Row 2 only shows a grey ">" marker; no click handling is attached here.
                holder.tvRight.setText(">");
                holder.tvRight.setTextColor(Color.GRAY);
                break;
        }
    }

    /**
     * Only 1 means unlocked and is shown in blue. The values 2, 4, 8, 16 and 32 each get their own
     * red label. Any other value, including a combination such as 6, matches no case and shows red
     * empty text.
     */
    private void setLockStatus(TextView tv, int status)
    {
        if (status == 1)
        {
            tv.setText("解锁");
            tv.setTextColor(BLUE_COLOR);
        }
        else
        {
            tv.setTextColor(RED_COLOR);
            String text = "";
            switch (status)
            {
                case 2:
                    text = "一级锁车";
                    break;
                case 4:
                    text = "二级锁车";
                    break;
                case 8:
                    text = "三级锁车";
                    break;
                case 16:
                    text = "主动锁车";
                    break;
                case 32:
                    text = "被动锁车";
                    break;
            }
            tv.setText(text);
        }

    }

    /**
     * Handles rows 1 to 9. Each case sets tvTime visibility itself because the view may be reused
     * from a row that showed a time.
     */
    private void setDataInLocation(Holder holder, int position)
    {
        holder.tvRight.setVisibility(View.VISIBLE);
        switch (position)
        {
            case 1:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("软件版本");
                holder.tvRight.setText(info.getVersionString());
                setTextColor(holder.tvRight, BLUE_COLOR);
                break;
            case 2:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("ECU版本");
                DtuReportDeviceInfo dtuReportDeviceInfo = ObdServiceDataRemind.getInstance().getDeviceInfo();
                // Prefers a non-empty version name from the device info held by the
                // ObdServiceDataRemind singleton. Otherwise it looks up info's numeric ECU id in
                // the table.
                holder.tvRight.setText(dtuReportDeviceInfo != null && !TextUtils.isEmpty(dtuReportDeviceInfo.getVersionName()) ?  dtuReportDeviceInfo.getVersionName(): getEcuVersion(info.getEcuVersion()));
                setTextColor(holder.tvRight, BLUE_COLOR);
                break;
            case 3:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("CAN状态");
                setStatus(holder.tvRight, info.getCanStatus());
                break;
            case 4:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("K线状态");
                setStatus(holder.tvRight, info.getkStatus());
                break;
            case 5:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvLeft.setText("GPS信号");
                setStatus(holder.tvRight, info.getGpsStatus());
                // The prefix is always shown. The time is appended only when installInfo and its
                // GPS time are present, and a formatting failure leaves just the prefix.
                String lastLocateTime = "最近定位时间：";
                if (installInfo != null && installInfo.getGpsTime() != null) {
                    try {
                        lastLocateTime += SDF_TO.format(installInfo.getGpsTime());
                    } catch (Exception e) {
                     e.printStackTrace();
                    }
                }
                holder.tvTime.setText(lastLocateTime);
                break;
            case 6:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("GSM信号");
                setStatus(holder.tvRight, info.getGsmStatus());
                break;
            case 7:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvLeft.setText("平台连接");
                setStatus(holder.tvRight, info.getPlatformLinkStatus());
                String lastOnlineTime = "最近上线时间：";
                if (installInfo != null && installInfo.getOnlineTime() != null)
                {
                    try {
                        lastOnlineTime += SDF_TO.format(installInfo.getOnlineTime());
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    holder.tvTime.setVisibility(View.VISIBLE);
                }
                    holder.tvTime.setText(lastOnlineTime);
                break;
            case 8:
                holder.tvTime.setVisibility(View.VISIBLE);
                holder.tvLeft.setText("工况上报");
                // Only the text is cleared; the text color stays as the recycled view last had it.
                holder.tvRight.setText("");
                String lastUploadTime = "最近工况时间：";
                if (installInfo != null && installInfo.getGatherTime() != null)
                {
                    try {
                        lastUploadTime += SDF_TO.format(installInfo.getGatherTime());
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                    holder.tvTime.setVisibility(View.VISIBLE);
                }
                holder.tvTime.setText(lastUploadTime);
                break;
            case 9:
                holder.tvTime.setVisibility(View.GONE);
                holder.tvLeft.setText("采集功能");
                // With no installInfo the switch text is empty and shown in red.
                setOpening(holder.tvRight, installInfo == null ? "" : installInfo.getGatherSwitch());
                break;
        }
    }

    /**
     * SparseArray.get returns null for a missing key, so unknown ids fall back to their decimal
     * text. For example, 13 gives its table name, while 3 has no entry and gives "3".
     */
    private String getEcuVersion(int id)
    {
        String version = ECU_VERSION_NAME.get(id);
        if (version == null)
        {
            version = String.valueOf(id);
        }
        return version;
    }

    private static class Holder
    {
        ImageView ivIcon;

        TextView tvLeft;

        TextView tvRight;

        TextView tvTime;

        Holder(View itemView)
        {
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvLeft = (TextView) itemView.findViewById(R.id.tv_left);
            tvRight = (TextView) itemView.findViewById(R.id.tv_right);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Only 1 counts as normal; 0 and every other value are shown as abnormal in red.
     */
    private void setStatus(TextView tv, int status)
    {
        if (status == 1)
        {
            tv.setText("正常");
            tv.setTextColor(BLUE_COLOR);
        }
        else
        {
            tv.setText("异常");
            tv.setTextColor(RED_COLOR);
        }
    }

    /**
     * Calling equals on the literal means a null status simply fails the match and is shown in
     * red.
     */
    private void setOpening(TextView tv, String status)
    {
        tv.setText(status);
        if ("开".equals(status))
        {
            tv.setTextColor(BLUE_COLOR);
        }
        else
        {
            tv.setTextColor(RED_COLOR);
        }

    }

    private void setTextColor(TextView tv, int color)
    {
        tv.setTextColor(color);
    }

    /**
     * Filled by the static block when the class loads, so getEcuVersion always sees the full
     * table. The keys are not contiguous, and lookups by any other id fall back to the id itself.
     */
    public static final SparseArray<String> ECU_VERSION_NAME = new SparseArray<>();
    static
    {
        ECU_VERSION_NAME.put(0, "EDC7_V47");
        ECU_VERSION_NAME.put(2, "EDC7_V72");
        ECU_VERSION_NAME.put(4, "EDC17_BASIC_P1072_V742");
        ECU_VERSION_NAME.put(6, "EDC17_SCR_P1073_V742");
        ECU_VERSION_NAME.put(8, "EDC17_BASIC_P1072_V741");
        ECU_VERSION_NAME.put(10, "EDC17_EGR_P1175_V741");
        ECU_VERSION_NAME.put(12, "EDC17_SCR_P1073_V741");
        ECU_VERSION_NAME.put(13, "EDC17_SCR_P1073_V760");
        ECU_VERSION_NAME.put(14, "EDC17_EGR_P1175_V740");
        ECU_VERSION_NAME.put(16, "EDC17_FULL_SCR_P1073_V720");
        ECU_VERSION_NAME.put(17, "EDC17_OR_P1730_V110");
        ECU_VERSION_NAME.put(32, "EDC17_ENHANCED_P1382_V741");
        ECU_VERSION_NAME.put(64, "EDC17_BASIC_P1072_V761");
        ECU_VERSION_NAME.put(128, "EDC17_ENHANCED_P1382_V750");
        ECU_VERSION_NAME.put(160, "EDC17_ENHANCED_P1382_V760");
        ECU_VERSION_NAME.put(192, "EDC17_ENHANCED_P1382_V761");
        ECU_VERSION_NAME.put(224, "EDC17_OR_P1730_V111");
        ECU_VERSION_NAME.put(225, "EDC17_OR_P1730_V120");
        ECU_VERSION_NAME.put(256, "EDC17_ENHANCED_P1382_V771");
        ECU_VERSION_NAME.put(1024, "EDC17_ENHANCED_P1175_V750");
        ECU_VERSION_NAME.put(2048, "EDC17_ENHANCED_P1175_V751");
        ECU_VERSION_NAME.put(2049, "EDC17_SCR_P1073_V761");
        ECU_VERSION_NAME.put(50001, "QITIJIECI");
        ECU_VERSION_NAME.put(50002, "QITIJIESI");
        ECU_VERSION_NAME.put(50003, "ESI-R50");
        ECU_VERSION_NAME.put(50004, "ESI-R40");
        ECU_VERSION_NAME.put(50005, "ESI-R30");
        ECU_VERSION_NAME.put(50006, "ECIGENERAL");
        ECU_VERSION_NAME.put(60000, "潍柴通用");
        ECU_VERSION_NAME.put(60001, "YCECU_R821");
        ECU_VERSION_NAME.put(60002, "YCECU_R822");
        ECU_VERSION_NAME.put(60003, "YCECU_R920");
        ECU_VERSION_NAME.put(60004, "YCECU_R331");
        ECU_VERSION_NAME.put(60005, "YCECU_20170701");

        ECU_VERSION_NAME.put(65535, "EDC_UNKNOWN");
    }
}
