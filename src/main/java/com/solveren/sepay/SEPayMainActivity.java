/*
 * Runs the cashier screen for one order. pay() stores the caller's callback and starts this
 * activity. onCreate shows the amount and asks SEPayApi for the order's pay types. A tap on a
 * listed type asks SEPayApi for that type's pay info and passes it to the Alipay SDK or to WeChat.
 * Every exit goes through finishWith, which hands the outcome to the stored callback at most once
 * and closes the screen. A failed or empty type list keeps the screen open with a message and a
 * retry, while any failure after a type is tapped ends the cashier.
 */
package com.solveren.sepay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.prisavel.app.car.service.PayService;
import com.solveren.sepay.core.exception.PayTypeException;
import com.solveren.sepay.core.http.ApiCallback;
import com.solveren.sepay.core.http.ApiResultBean;
import com.solveren.sepay.core.http.SEPayApi;
import com.solveren.sepay.core.sepay.bean.PayType;
import com.solveren.sepay.core.sepay.bean.PayTypeItem;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sepay cashier: shows the order amount and the pay types the pay server offers for the
 * order; a tapped type fetches its pay info and hands it to the Alipay SDK or to WeChat. The
 * outcome goes to the PayResultCallback given to pay(); leaving without paying reports
 * PayResultCallback.ERROR_RETURN. The WeChat result arrives as the PayService.ACTION_WECHAT_PAY_RESULT
 * broadcast (EXTRA_WECHAT_PAY_RESULT: 0 success, -1 error, -2 cancelled).
 */
public class SEPayMainActivity extends Activity implements View.OnClickListener {

    /**
     * Extra keys that pay() fills and onCreate reads; the money is shown as given, after a ¥ sign.
     */
    public static final String EXTRA_ORDER_NO = "sepay.orderNo";
    public static final String EXTRA_ORDER_MONEY = "sepay.orderMoney";

    /**
     * Static because a callback cannot travel in an Intent; pay() sets it before starting the
     * activity and finishWith clears it, so one pay() call yields at most one result.
     */
    private static PayResultCallback payResultCallback;

    private String orderNo;
    private View typeList;
    private View empty;
    private TextView message;
    /**
     * Backs the adapter; only a successful loadPayTypes fills it, and it replaces the whole
     * content each time.
     */
    private final List<PayTypeItem> payTypes = new ArrayList<PayTypeItem>();
    /**
     * Created and registered on the first WeChat attempt and kept for later taps, so at most one
     * receiver is registered per activity; onDestroy unregisters it.
     */
    private BroadcastReceiver wxPayReceiver;

    /**
     * Opens the cashier for an order; callback gets the result once.
     */
    public static void pay(Activity activity, String orderNo, String orderMoney, PayResultCallback callback) {
        payResultCallback = callback;
        Intent intent = new Intent(activity, SEPayMainActivity.class);
        intent.putExtra(EXTRA_ORDER_NO, orderNo);
        intent.putExtra(EXTRA_ORDER_MONEY, orderMoney);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sepay_main);
        orderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
        ((TextView) findViewById(R.id.tv_orderMoney)).setText("¥" + getIntent().getStringExtra(EXTRA_ORDER_MONEY));
        typeList = findViewById(R.id.ll_typelist);
        empty = findViewById(R.id.rl_empty);
        message = (TextView) findViewById(R.id.tv_message);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_payType);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PayTypeAdapter());
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_reget).setOnClickListener(this);
        // Loading starts at once; the list panel is shown only after a non-empty answer arrives.
        loadPayTypes();
    }

    /**
     * Swaps the type list for the message panel; used for load failures, where the screen stays
     * open.
     */
    private void showMessage(String text) {
        typeList.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        message.setText(text);
    }

    private void loadPayTypes() {
        SEPayApi.getPayTypes(orderNo, new ApiCallback<ApiResultBean<List<PayTypeItem>>>() {
            @Override
            public void onSuccess(ApiResultBean<List<PayTypeItem>> result) {
                // A non-zero code shows the server's message; code 0 with no list or an empty list
                // shows a fixed notice instead.
                if (result.code != 0 || result.data == null || result.data.isEmpty()) {
                    showMessage(result.code != 0 ? result.message : "暂无可用的支付方式");
                    return;
                }
                // Clear before adding so a retry through tv_reget replaces the list rather than
                // appending to it.
                payTypes.clear();
                payTypes.addAll(result.data);
                ((RecyclerView) findViewById(R.id.rv_payType)).getAdapter().notifyDataSetChanged();
                empty.setVisibility(View.GONE);
                typeList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFaile(Throwable ex) {
                showMessage("获取支付方式失败，请检查网络");
            }
        });
    }

    private void payWith(final PayTypeItem item) {
        SEPayApi.getPayInfo(orderNo, item.payment_type_id, new ApiCallback<ApiResultBean<String>>() {
            @Override
            public void onSuccess(ApiResultBean<String> result) {
                // Unlike a failed type load, a refused pay info ends the cashier with the server's
                // message.
                if (result.code != 0 || result.data == null) {
                    finishWith(false, result.message);
                    return;
                }
                try {
                    // The tapped item's payment_type_id picks the SDK; any other id raises
                    // PayTypeException, which, like a JSON error from payByWx, is caught below and
                    // ends the cashier with the exception's message.
                    if (PayType.ALI.equals(item.payment_type_id)) {
                        payByAli(result.data);
                    } else if (PayType.WX.equals(item.payment_type_id)) {
                        payByWx(result.data);
                    } else {
                        throw new PayTypeException("不支持的支付方式：" + item.name);
                    }
                } catch (Exception e) {
                    finishWith(false, e.getMessage());
                }
            }

            @Override
            public void onFaile(Throwable ex) {
                finishWith(false, "获取支付信息失败，请检查网络");
            }
        });
    }

    private void payByAli(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 is a blocking call that returns the result map, hence the worker thread;
                // the result is handed back to the main thread before finishWith touches the
                // activity.
                final Map<String, String> result = new PayTask(SEPayMainActivity.this).payV2(orderInfo, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Alipay's resultStatus 9000 is a completed payment.
                        finishWith("9000".equals(result.get("resultStatus")), result.get("memo"));
                    }
                });
            }
        }).start();
    }

    private void payByWx(String payInfo) throws Exception {
        // getString throws JSONException when a required field is missing, which payWith turns
        // into a failed result; only package has a default.
        JSONObject o = new JSONObject(payInfo);
        PayReq req = new PayReq();
        req.appId = o.getString("appid");
        req.partnerId = o.getString("partnerid");
        req.prepayId = o.getString("prepayid");
        req.packageValue = o.optString("package", "Sign=WXPay");
        req.nonceStr = o.getString("noncestr");
        req.timeStamp = o.getString("timestamp");
        req.sign = o.getString("sign");
        // The app is registered with the appid taken from the pay info itself, before the request
        // is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(this, req.appId);
        api.registerApp(req.appId);
        if (wxPayReceiver == null) {
            wxPayReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as RESULT_ERROR; only RESULT_SUCCESS is
                    // a success, and RESULT_CANCEL differs from other failures only in its
                    // message.
                    int code = intent.getIntExtra(PayService.EXTRA_WECHAT_PAY_RESULT, PayService.RESULT_ERROR);
                    finishWith(code == PayService.RESULT_SUCCESS,
                            code == PayService.RESULT_CANCEL ? "支付已取消" : "支付失败");
                }
            };
            registerReceiver(wxPayReceiver, new IntentFilter(PayService.ACTION_WECHAT_PAY_RESULT));
        }
        // sendReq returns false when WeChat cannot be opened; the cashier then ends right away,
        // without waiting for a broadcast.
        if (!api.sendReq(req)) {
            finishWith(false, "无法打开微信支付，请确认已安装微信");
        }
    }

    /**
     * Reports the outcome to the caller's callback (once) and closes the cashier.
     */
    private void finishWith(boolean success, String msg) {
        // Take and clear the callback before calling it, so a later call, such as a WeChat
        // broadcast arriving after the user left, still closes the screen but reports nothing a
        // second time.
        PayResultCallback callback = payResultCallback;
        payResultCallback = null;
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFaile(msg);
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // Leaving by the back icon reports ERROR_RETURN rather than closing silently.
            finishWith(false, PayResultCallback.ERROR_RETURN);
        } else if (v.getId() == R.id.tv_reget) {
            loadPayTypes();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the caller always learns the cashier was left.
        finishWith(false, PayResultCallback.ERROR_RETURN);
    }

    @Override
    protected void onDestroy() {
        // Only a registered receiver may be unregistered; unregisterReceiver throws
        // IllegalArgumentException otherwise.
        if (wxPayReceiver != null) {
            unregisterReceiver(wxPayReceiver);
        }
        super.onDestroy();
    }

    /**
     * Inner class so it reads the activity's payTypes directly; notifyDataSetChanged in
     * loadPayTypes refreshes it.
     */
    private class PayTypeAdapter extends RecyclerView.Adapter<PayTypeAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            ImageView logo;
            TextView name;

            Holder(View itemView) {
                super(itemView);
                logo = (ImageView) itemView.findViewById(R.id.iv_typelogo);
                name = (TextView) itemView.findViewById(R.id.tv_typename);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_paytype, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final PayTypeItem item = payTypes.get(position);
            holder.name.setText(item.name);
            if (PayType.ALI.equals(item.payment_type_id)) {
                holder.logo.setImageResource(R.drawable.alipay);
            } else if (PayType.WX.equals(item.payment_type_id)) {
                holder.logo.setImageResource(R.drawable.wechat);
            } else {
                // Holders are reused, so an unknown type must clear a logo left from an earlier
                // row.
                holder.logo.setImageDrawable(null);
            }
            // A new listener per bind captures the item bound at this position, so a reused row
            // pays with its current item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payWith(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return payTypes.size();
        }
    }
}
