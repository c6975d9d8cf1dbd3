/*
 * Shows maintenance status for one vehicle the current account can access, and lets the user
 * switch vehicles or correct the maintenance baseline. onCreate reads the device id and plate from
 * the intent and calls init. init builds the vehicle selector once, starts the dial animation,
 * clears the screen and calls updateData. updateData first fetches the vehicle's maintenance
 * record; if it is incomplete it hands off to AdjustMaintenanceActivity and finishes, otherwise a
 * second task loads the detail and builds expandable item rows. deviceId, plateNumber and roleId
 * are shared by the selector callback, both tasks and the adjust button.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MaintainInfo;
import com.prisavel.app.car.entity.MaintainItem;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CircleProgressView;
import com.prisavel.app.car.view.SelectView;
import com.nineoldandroids.animation.ValueAnimator;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarMaintenanceExActivity extends HeaderActivity {
    /**
     * Intent extra keys read in onCreate; the device id and plate pick the initially selected
     * vehicle.
     */
    public final static String EXTRA_MSG_ID = "msg_id";
    public final static String EXTRA_LOCATING_DEV_ID = "vehicle.locating.dev.id";
    public final static String EXTRA_PLATE_NUM = "plate_num";
    public final static int INIT = 111;
    /**
     * Request code for the adjust screen; onActivityResult reloads only for this code.
     */
    public final static int ADJUST = 666;
    private Button drBuy;
    private CircleProgressView circleProgress;
    private TextView nextMaintenance;
    private TextView nextMaintenanceTime;
    private TextView adjust;
    private LinearLayout item;
    /**
     * Recommended-goods values collected while building item rows; keys holds them in row order,
     * and vhs maps each one to its row's ViewHolder.
     */
    private List<String> keys;
    /**
     * Passed to the add-to-cart task, which reads each value as a list of goods ids; it is emptied
     * after a successful add and by clearData.
     */
    private HashMap<String, Object> ids;
    private HashMap<String, Object> vhs;
    private LinearLayout llMaintainTypeAndNum;
    private TextView maintenanceType;
    private TextView maintenanceNum;
    private String msg;
    private Button buyGoods;
    private String curDate;
    /**
     * Latest vehicle maintenance record returned by the first query in updateData.
     */
    private Car maintain;
    private AccountService accountService;
    private ProductService productService;
    private SelectView plateNum;
    /**
     * Vehicles the account may see, built once in init; a position in this list equals the
     * selector's item index.
     */
    private List<RoleInfoEx> roles;
    private Account account;
    private AndroidApplication app;
    private String deviceId;
    /**
     * Index into roles of the vehicle shown; the selector callback compares against it to skip
     * reloading the same vehicle.
     */
    private int roleId;
    /**
     * Stays true until the selector is first filled, so that setup runs at most once.
     */
    private boolean flag = true;
    private String messageId;
    private String plateNumber;
    private SelectView.OnItemClickLister listen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_maintenance_ex);
        setTitle(R.string.maintenance);
        setRightButton(R.drawable.service_list);
        app = (AndroidApplication) getApplication();
        accountService = app.getService(AccountService.class);
        productService = app.getService(ProductService.class);

        plateNum = (SelectView) findViewById(R.id.plate_number);
        circleProgress = (CircleProgressView) findViewById(R.id.circle_progress);
        nextMaintenance = (TextView) findViewById(R.id.next_maintenance);
        nextMaintenanceTime = (TextView) findViewById(R.id.next_maintenance_time);
        adjust = (TextView) findViewById(R.id.adjust);
        llMaintainTypeAndNum = (LinearLayout) findViewById(R.id.ll_maintain_type_and_num);
        maintenanceType = (TextView) findViewById(R.id.maintenance_type);
        maintenanceNum = (TextView) findViewById(R.id.maintenance_num);
        item = (LinearLayout) findViewById(R.id.item);
        deviceId = getIntent().getStringExtra(EXTRA_LOCATING_DEV_ID);
        messageId = getIntent().getStringExtra(EXTRA_MSG_ID);
        plateNumber = getIntent().getStringExtra(EXTRA_PLATE_NUM);
        keys = new ArrayList<String>();
        ids = new HashMap<String, Object>();
        vhs = new HashMap<String, Object>();
        roleId = 0;
        // Picking a plate updates plate and device at once, but reloads only when the index
        // differs from roleId; init then skips rebuilding roles because the list already exists.
        listen = new SelectView.OnItemClickLister() {

            @Override
            public void onItemItemClick(int curIndex) {
                plateNum.setText(roles.get(curIndex).getCLcnNo());
                plateNumber = roles.get(curIndex).getCLcnNo();
                deviceId = roles.get(curIndex).getCDevCde();
                if (curIndex != roleId) {
                    roleId = curIndex;
                    init();
                }
            }
        };

        init();
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    public void init() {
        // The account is looked up only on the first init; later reloads reuse it.
        if (account == null) {
            account = app.getService(AccountService.class).currentUser();
        }
        // Roles are built only when the list is null, so vehicle switches and reloads never
        // re-read the account's roles.
        if (roles == null) {
            roles = new ArrayList<RoleInfoEx>();
            int index = 0;
            int count = 0;
            for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
                // Only Owner, Admin and Driver roles qualify; devices held under any other role
                // are left out of the selector.
                if (entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin
                        || entry.getValue() == Account.Role.Driver) {
                    Device d = entry.getKey();
                    RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
                    roles.add(ex);
                    // index records where the intent's device landed among qualifying devices;
                    // e.g. with three qualifying devices and a match on the second, index is 1.
                    // With no match it stays 0, selecting the first vehicle.
                    if (d.getDeviceId().equals(deviceId)) {
                        index = count;
                    }
                    count++;
                }
            }
            // Runs only when at least one vehicle qualifies; with none, deviceId and plateNumber
            // keep the intent's values and the selector is not filled.
            if (roles != null && roles.size() > 0 && flag) {
                List<String> plateNumList = new ArrayList<String>();
                for (int i = 0; i < roles.size(); i++) {
                    plateNumList.add(roles.get(i).getCLcnNo());
                }
                String[] arr = plateNumList.toArray(new String[plateNumList.size()]);
                plateNum.setSelectedIndex(index);
                plateNum.init(this, arr, listen);
                roleId = index;
                // deviceId and plateNumber are replaced by the selected role's values, so the
                // query uses a device from the account even when the intent gave no or an unknown
                // id.
                deviceId = roles.get(index).getCDevCde();
                plateNumber = roles.get(index).getCLcnNo();
                plateNum.setText(plateNumber);

                flag = false;
            }

        }

        // The animation waits for a layout pass so the dial has its size; the listener removes
        // itself so each registration animates once, and every init call registers a new one.
        circleProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                circleProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Sweeps the dial angle from 0 to 360 over 2000 ms; with the default
                // accelerate-decelerate timing the angle is 180 at 1000 ms.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 360);
                valueAnimator.setDuration(2000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        circleProgress.setAngle(value);
                        circleProgress.invalidate();
                    }
                });
                valueAnimator.start();

            }
        });
        // Clearing first removes old rows and the old adjust listener before the new vehicle's
        // data arrives.
        clearData();
        checkBuyBtn();
        updateData();

    }

    private void checkBuyBtn() {
        Resources r = getResources();
        Drawable drawableBuyBtn = r.getDrawable(R.drawable.s_codegrey);
    }

    /**
     * Two chained background calls: the vehicle record decides whether the screen can be shown at
     * all, and only then is the detail requested.
     */
    private void updateData() {
        @SuppressLint("NewApi")
        ApiInvocationTask<Void, Car> appTask = new ApiInvocationTask<Void, Car>(this) {
            @Override
            protected Car doInBackgroundInternal(Void... params) {
                Car maintain = AndroidApplication.getApplication().getService(MaintenanceService.class)
                        .queryMaintain(deviceId);
                return maintain;
            }

            @Override
            protected void onPostExecuteInternal(Car data) {
                maintain = data;
                // Any one of null data, total mileage of zero or less, or an empty purchase time
                // sends the user to the adjust screen; e.g. a record with mileage 0 redirects even
                // when the purchase time is set.
                if (data == null || data.getTotalMileage() <= 0 || TextUtils.isEmpty(data.getBuyTime())) {
                    Intent intent = new Intent(CarMaintenanceExActivity.this, AdjustMaintenanceActivity.class);
                    intent.putExtra("needStartEx", true);
                    intent.putExtra("plateNum", plateNumber);
                    intent.putExtra("deviceId", deviceId);
                    // Existing record values are passed along to prefill the adjust form; with
                    // null data only plate and device are sent.
                    if(data != null) {
                        intent.putExtra("totalMileage", data.getTotalMileage());
                        intent.putExtra("maintainedMileage", data.getLastbyMileage());
                        intent.putExtra("lastMaintenanceTime", data.getLastbyTime());
                        intent.putExtra("buyCarTime", data.getBuyTime());
                    }
                    startActivity(intent);
                    // The activity finishes so it does not remain beneath the adjust screen with
                    // an incomplete record.
                    CarMaintenanceExActivity.this.finish();
                } else {
                    @SuppressLint("NewApi")
                    ApiInvocationTask<String, MaintainInfo> appTask = new ApiInvocationTask<String, MaintainInfo>(
                            CarMaintenanceExActivity.this) {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        protected MaintainInfo doInBackgroundInternal(String... params) {
                            // params[0] is the deviceId passed to execute below; the detail is
                            // looked up with the account number and that device.
                            MaintainInfo maintain = app.getService(MaintenanceService.class)
                                    .getMaintainDetail(account.getAccountNum(), params[0]);
                            return maintain;
                        }

                        @Override
                        @SuppressLint("SimpleDateFormat")
                        protected void onPostExecuteInternal(MaintainInfo data) {

                            if (data != null) {
                                // Remaining distance and time share one label, e.g. 1200 and 30
                                // give "1200km/30h".
                                nextMaintenance.setText(String.valueOf(data.getRemainMileage()) + "km/"
                                        + String.valueOf(data.getRemainHour()) + "h");
                                nextMaintenanceTime.setText(data.getNextTime());
                                // The type and item count section is hidden when the detail
                                // carries no maintenance plan.
                                if (data.getMaintain() == null) {
                                    llMaintainTypeAndNum.setVisibility(View.GONE);
                                } else {
                                    llMaintainTypeAndNum.setVisibility(View.VISIBLE);
                                    maintenanceType.setText(data.getMaintain().getMaintainType());
                                    List<MaintainItem> mItemList = data.getMaintain().getItemList();
                                    // A null or empty item list shows a count of 0.
                                    int num = 0;
                                    if (mItemList == null || mItemList.size() == 0) {
                                        num = 0;
                                    } else {
                                        num = mItemList.size();
                                    }
                                    maintenanceNum.setText(String.valueOf(num));
                                    if (mItemList != null && mItemList.size() > 0) {
                                        // Only keys is reset here; vhs keeps earlier entries until
                                        // clearData runs.
                                        keys.clear();
                                        for (int i = 0; i < mItemList.size(); i++) {
                                            // Each row is inflated without a parent and then
                                            // appended to the item container, so rows accumulate
                                            // unless item.removeAllViews runs first.
                                            View convertView = LayoutInflater.from(CarMaintenanceExActivity.this)
                                                    .inflate(R.layout.item_mainten, null);
                                            final ViewHolder vh = new ViewHolder();
                                            vh.text = (TextView) convertView.findViewById(R.id.select_item);
                                            vh.text.setText(mItemList.get(i).getItemName());
                                            vh.goods = (LinearLayout) convertView.findViewById(R.id.goods);
                                            vh.num = (TextView) convertView.findViewById(R.id.num);

                                            vh.mainInfo = (RelativeLayout) convertView.findViewById(R.id.main_info);
                                            vh.detailInfo = (LinearLayout) convertView
                                                    .findViewById(R.id.detail_info);

                                            vh.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
                                            vh.tvDetail.setText(mItemList.get(i).getItemDesc());
                                            vh.arrows = (ImageView) convertView.findViewById(R.id.arrows);

                                            // toggles the item's detail section
                                            vh.mainInfo.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // The arrow follows the detail state: down when
                                                    // collapsed, up when expanded.
                                                    if (vh.detailInfo.getVisibility() == View.VISIBLE) {
                                                        vh.detailInfo.setVisibility(View.GONE);
                                                        vh.arrows.setImageResource(R.drawable.down_arrows);
                                                    } else {
                                                        vh.detailInfo.setVisibility(View.VISIBLE);
                                                        vh.arrows.setImageResource(R.drawable.up_arrows);
                                                    }

                                                }
                                            });
                                            String recomGood = mItemList.get(i).getRecomGood();
                                            // Rows whose recommended good is empty are not
                                            // registered; when two rows share a value, keys holds
                                            // it twice but vhs keeps only the later row's holder.
                                            if (!TextUtils.isEmpty(recomGood)) {
                                                keys.add(recomGood);
                                                vhs.put(recomGood, vh);
                                            }
                                            item.addView(convertView);

                                            ValueAnimator valueAnimator = ValueAnimator.ofInt(100);
                                        }

                                    }
                                }
                            }
                            super.onPostExecuteInternal(data);
                        }

                        @Override
                        protected void onInvocationFailed(String status, String message) {
                            // Server failure message is shown to the user before the base class
                            // handles the failure.
                            Toast.makeText(CarMaintenanceExActivity.this, message, Toast.LENGTH_SHORT).show();
                            super.onInvocationFailed(status, message);
                        }

                    };

                    appTask.execute(deviceId);
                }
                // Registered after either branch; the listener captures this result's Car so the
                // adjust form is prefilled, and its result returns through onActivityResult with
                // ADJUST.
                adjust.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CarMaintenanceExActivity.this, AdjustMaintenanceActivity.class);
                        intent.putExtra("plateNum", plateNumber);
                        intent.putExtra("deviceId", deviceId);
                        intent.putExtra("totalMileage", data.getTotalMileage());
                        intent.putExtra("maintainedMileage", data.getLastbyMileage());
                        intent.putExtra("lastMaintenanceTime", data.getLastbyTime());
                        intent.putExtra("buyCarTime", data.getBuyTime());
                        startActivityForResult(intent, ADJUST);
                    }
                });
                super.onPostExecuteInternal(data);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                Toast.makeText(CarMaintenanceExActivity.this, message, Toast.LENGTH_SHORT).show();
                super.onInvocationFailed(status, message);
            }
        };

        appTask.execute();
    }

    /**
     * Resets the screen for a reload; removing the adjust listener stops a click from sending the
     * previous vehicle's record.
     */
    private void clearData() {
        nextMaintenance.setText("");
        adjust.setOnClickListener(null);
        nextMaintenanceTime.setText("");
        keys.clear();
        vhs.clear();
        ids.clear();
        item.removeAllViews();
    }

    /**
     * Treats null, empty and the literal text "null" alike; e.g. "null" gives "" while "A1" is
     * returned unchanged.
     */
    public String showNotNull(String s) {
        if (TextUtils.isEmpty(s) || "null".equals(s)) {
            return "";
        } else {
            return s;
        }
    }

    /**
     * Registers the add-to-cart action; the task walks ids and adds each goods id to the cart with
     * the current session.
     */
    public void onBuyGoods() {
        buyGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                @SuppressLint("NewApi")
                ApiInvocationTask<Object, Integer> task = new ApiInvocationTask<Object, Integer>(
                        CarMaintenanceExActivity.this) {
                    @Override
                    protected Integer doInBackgroundInternal(Object... params) {
                        Integer result = 0;
                        // params[0] is ids from task.execute below; each value is cast to a list
                        // of goods ids.
                        HashMap<String, Object> items = (HashMap<String, Object>) params[0];
                        Iterator<Map.Entry<String, Object>> iter = items.entrySet().iterator();
                        Boolean frag = false;
                        while (iter.hasNext()) {
                            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                            List<String> val = (List<String>) entry.getValue();
                            if (val != null && val.size() > 0) {
                                for (String goodsId : val) {
                                    result = productService.joinCar(goodsId, accountService.getSessionIdOfCurrentUser(),
                                            "1", "0");
                                    // The first non-200 code stops the loop and is returned; e.g.
                                    // with goods g1 then g2, g1 returning 200 and g2 returning
                                    // 2618 gives 2618, and g1 remains added.
                                    if (result != 200) {
                                        return result;
                                    }
                                    frag = true;
                                }
                            }
                        }
                        // 200 only when at least one goods id was added; an empty ids map or only
                        // empty lists give 0, which shows the failure toast.
                        return frag ? 200 : 0;
                    }

                    @Override
                    protected void onPostExecuteInternal(Integer data) {
                        super.onPostExecuteInternal(data);
                        // On success the selection is cleared and each registered row's count and
                        // goods area reset before checking login.
                        if (data == 200) {
                            Toast.makeText(CarMaintenanceExActivity.this, R.string.join_car_ok, Toast.LENGTH_SHORT)
                                    .show();
                            ids.clear();
                            Iterator<Map.Entry<String, Object>> iter = vhs.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                                ViewHolder val = (ViewHolder) entry.getValue();
                                val.num.setText("");
                                val.goods.setVisibility(View.GONE);
                            }
                            // Without a logged-in user the login screen opens; otherwise the
                            // button is disabled and greyed and the cart page opens.
                            if (accountService.currentUser() == null) {
                                startActivity(new Intent(CarMaintenanceExActivity.this, LoginActivity.class));
                            } else {
                                buyGoods.setEnabled(false);
                                Resources r = getResources();
                                Drawable drawableBuyBtn = r.getDrawable(R.drawable.s_codegrey);
                                buyGoods.setBackgroundDrawable(drawableBuyBtn);
                                CordovaWebActivity.openWeb(CarMaintenanceExActivity.this, Const.getCartUrl());
                            }
                        } else if (data == 2618) {
                            Toast.makeText(CarMaintenanceExActivity.this, "库存不足，加入购物车失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CarMaintenanceExActivity.this, R.string.join_car_fail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
                task.execute(ids);
            }
        });
    }

    public void onDrBuy() {
        drBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intent opening CordovaWebActivity on the URL from
                // Const.getBookMaintenanceWithServiceId(null) is handed to
                // LoginActivity.openLoginAfter.
                LoginActivity.openLoginAfter(CarMaintenanceExActivity.this, CordovaWebActivity.getStartIntent(
                        CarMaintenanceExActivity.this, Const.getBookMaintenanceWithServiceId(null)));
            }
        });
    }

    @Override
    protected int getCoverView() {
        // Without a network connection the cover shows the layout_network_useless layout instead
        // of the base class's cover.
        return NetworkUtil.isConnectingInternet(this) ? super.getCoverView() : R.layout.layout_network_useless;
    }

    /**
     * Views of one inflated item row; holders stored in vhs let the add-to-cart result reset a
     * row's count and hide its goods area.
     */
    private static class ViewHolder {
        private TextView text;
        private LinearLayout goods;
        private TextView num;
        private RelativeLayout mainInfo;
        private LinearLayout detailInfo;
        private TextView tvDetail;
        private ImageView arrows;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the adjust screen reloads, via clearData then updateData;
        // init is not called, so the selector and dial animation stay as they are, and a cancelled
        // adjust leaves the screen unchanged.
        switch (requestCode) {
        case ADJUST:
            if (resultCode == RESULT_OK) {
                clearData();
                updateData();
            }
            break;
        default:
            break;
        }
    }
}
