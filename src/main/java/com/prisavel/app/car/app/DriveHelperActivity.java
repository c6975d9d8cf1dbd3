/*
 * Shows a grid of nine entries and routes each tap by grid position. Positions 0–5 and 8 open
 * AroundResourceActivity with that entry's name, keyword and category. Position 6 opens
 * CarObdLinkActivity after a login check, and position 7 opens WebActivity at a fixed page. The
 * title bar's right button hands off to gotoWeixinSercice.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.view.CheckLoginView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class DriveHelperActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_helper);
        initView();
    }

    private void initView() {
        setTitle(R.string.drive_helper);
        setRightButton(R.drawable.service_list);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        DriveHelperAdapter adapter = new DriveHelperAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onRightClicked(View v) {
        // 访问微信客服
        gotoWeixinSercice(this);
    }

    private class DriveHelperAdapter extends BaseAdapter {

        /**
         * Filled once in the constructor; list order fixes the positions that the click switch
         * depends on, so reordering the arrays also means updating that switch.
         */
        private List<DriveHelperBean> driveHelperBeanList = new ArrayList<>();
        private AccountService accountService;


        DriveHelperAdapter() {
            // The four arrays are parallel and each holds nine entries, so indexing all of them by
            // names.length stays in range.
            int[] icons = {R.drawable.ic_around_oil_station, R.drawable.ic_around_gas_station,
                    R.drawable.ic_around_logistics_park, R.drawable.ic_around_tyre_repair, R.drawable.ic_around_car_repair,
                    R.drawable.ic_around_traffic_police, R.drawable.ic_around_terminal_tool, R.drawable.ic_around_violation_query,
                    R.drawable.ic_around_more};
            String[] names = {"周边加油站", "周边加气站", "周边物流园", "轮胎修理", "车辆维修", "周边交警大队", "终端工具", "违章查询", "周边住宿"};
            // Positions 6 and 7 have an empty keyword and category because their clicks never
            // start a nearby search.
            String[] keywords = {"加油站", "加气站", "货运物流园", "轮胎修理", "汽车维修", "交警支队", "", "", "住宿"};
            String[] categories = {"010100", "010300","070500", "010000", "030000", "130601", "", "", "100000"};
            for (int i = 0; i < names.length; i++) {
                driveHelperBeanList.add(new DriveHelperBean(icons[i], names[i], keywords[i], categories[i]));
            }
            accountService = AndroidApplication.getApplication().getService(AccountService.class);
        }

        @Override
        public int getCount() {
            return driveHelperBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return driveHelperBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Row recycling: a row is inflated and tagged with a new Holder only when convertView
            // is null; a recycled row reuses its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drive_helper, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.icon.setImageResource(driveHelperBeanList.get(position).iconResource);
            holder.tvName.setText(driveHelperBeanList.get(position).name);

            // A new listener is set on every bind and captures the current position, so a recycled
            // row always acts for the entry it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 6 needs login, 0–5 and 8 search nearby resources, 7 opens a web
                    // page; default shows a toast for any position beyond these.
                    switch (position) {
                        case 6:
                            goObdByCheck();
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            DriveHelperBean driveHelperBean = driveHelperBeanList.get(position);
                            // 周边资源查询
                            startActivity(AroundResourceActivity.getStartIntent(v.getContext(),driveHelperBean.name,driveHelperBean.keyword,driveHelperBean.category));
                            break;
                        case 7:
                            // 违章查询
                            Intent peccancyIntent = new Intent(v.getContext(), WebActivity.class);
                            peccancyIntent.putExtra(WebActivity.TITLE_INTRESID, R.string.violation_query);
                            peccancyIntent.putExtra(WebActivity.WEB_URL, "http://m.weizhang8.cn");
                            startActivity(peccancyIntent);
                            break;
                        default:
                            Toast.makeText(DriveHelperActivity.this, "正在建设，敬请期待", Toast.LENGTH_SHORT).show();

                    }
                }
            });
            return convertView;
        }

        private void goObdByCheck() {
            // Only loginSuccess continues to goObd; the other callbacks are empty, so a failed or
            // abandoned login leaves the user on this grid.
            CheckLoginView.checkLogin(DriveHelperActivity.this, new CheckLoginView.OnLoginListener() {

                @Override
                public void ResetPwdCall() {

                }

                @Override
                public void onBack() {

                }

                @Override
                public void loginSuccess() {
                    goObd();
                }

                @Override
                public void loginFail(String err_msg) {

                }
            }, true);
        }

        private void goObd() {
            Intent intent = new Intent(DriveHelperActivity.this, CarObdLinkActivity.class);
            intent.putExtra("type", "location");
            startActivity(intent);
        }

        /**
         * Data for one grid cell: icon and name fill the row, while keyword and category are
         * passed to the nearby search.
         */
        private class DriveHelperBean {
            private int iconResource;
            private String name;
            private String keyword;
            //周边资源Category Code
            private String category;

            DriveHelperBean(@DrawableRes int iconResource, String name, String keyword, String category) {
                this.iconResource = iconResource;
                this.name = name;
                this.keyword = keyword;
                this.category = category;
            }
        }

        private class Holder {
            ImageView icon;
            TextView tvName;

            /**
             * Looks the row's views up once so that getView can rebind recycled rows without
             * searching them again.
             */
            Holder(View itemView) {
                icon = (ImageView) itemView.findViewById(R.id.icon);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }

}
