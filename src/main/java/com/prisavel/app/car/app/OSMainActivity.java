/*
 * Home screen that builds a vertical list of five entry rows from OSEntryHolder records and starts
 * an automatic login in the background. onCreate first resolves the injected AccountService, then
 * inflates one row per record, filling icon, title image, description and background color. A back
 * press exits only if it follows another within two seconds.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class OSMainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Assigned only by ServiceUtil.resolve in onCreate; autoLogin dereferences it, so resolve must
     * run first.
     */
    @Resolve
    private AccountService accountService;

    private List<OSEntryHolder> data;

    /**
     * -1 makes the first back press always fall outside the two-second window.
     */
    private long backPress = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os_main);
        ServiceUtil.getInstance(this).resolve(this);

        data = new ArrayList<OSMainActivity.OSEntryHolder>();
        data.add(new OSEntryHolder(R.drawable.os_entry_icon0, R.drawable.os_text0, R.string.os_desc0,
                R.color.os_entry_bg0, WebActivity.class, R.string.shejiao));
        data.add(new OSEntryHolder(R.drawable.os_entry_icon1, R.drawable.os_text1,R.string.os_desc1,
                R.color.os_entry_bg1, WebActivity.class, R.string.shipin));
        data.add(new OSEntryHolder(R.drawable.os_entry_icon2, R.drawable.os_text2,R.string.os_desc2,
                R.color.os_entry_bg2, WebActivity.class, R.string.tongxun));
        data.add(new OSEntryHolder(R.drawable.os_entry_icon3, R.drawable.os_text3, R.string.os_desc3,
                R.color.os_entry_bg3, Main2Activity.class,-1));
        data.add(new OSEntryHolder(R.drawable.os_entry_icon4, R.drawable.os_text4, R.string.os_desc4,
                R.color.os_entry_bg4, WebActivity.class, R.string.jinrong));

        LinearLayout os = (LinearLayout) findViewById(R.id.os_list);
        for (int i = 0; i < data.size(); i++) {
            OSEntryHolder entry = data.get(i);
            // Inflated without a parent, so the row has no layout params until addView gives it a
            // set from the LinearLayout.
            View view = LayoutInflater.from(this).inflate(R.layout.item_os_entry, null, false);
            view.setBackgroundColor(getResources().getColor(entry.bgColor));
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(entry.iconID);
            ((ImageView) view.findViewById(R.id.tv_name)).setImageResource(entry.textID);
            ((TextView) view.findViewById(R.id.desc)).setText(entry.descID);

            // Each row's id is its index in data, so view.getId() maps a clicked row back to its
            // OSEntryHolder.
            view.setId(i);
            view.setOnClickListener(this);
            os.addView(view);

            // Read after addView because the params exist only then; weight 1 shares the list
            // height equally among rows, and the 12 is in pixels.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins(0, 12, 0, 0);
            lp.weight = 1;
            view.setLayoutParams(lp);
        }

        // Runs autoLogin on the shared executor so the network login does not block the main
        // thread.
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                accountService.autoLogin();
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - backPress < 2000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.finish_tips, Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that exits, so each toast restarts the
        // two-second window.
        backPress = System.currentTimeMillis();
    }

    /**
     * Holds resource ids for one row plus the activity it leads to; title is a string resource, or
     * -1 for the Main2Activity entry.
     */
    private class OSEntryHolder {
        public OSEntryHolder(int iconID, int textID, int desc,int bgColor, Class<?> targetActivity,int title) {
            this.iconID = iconID;
            this.textID = textID;
            descID = desc;
            this.bgColor = bgColor;
            this.targetActivity = targetActivity;
            this.title = title;
        }

        public int iconID;
        public int textID;
        public int descID;
        public int bgColor;
        public Class<?> targetActivity;
        public int title;
    }
}
