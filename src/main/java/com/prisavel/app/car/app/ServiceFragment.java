/*
 * Service tab that shows a four-column grid of nearby resources and a set of tiles, each starting
 * a different screen or external action. initView registers this fragment as the click listener
 * for all eight tile ids, and onClick dispatches on the id of the clicked view. Whenever the tab
 * becomes visible again, any pending toasts are cancelled. Account access is fetched once in
 * onCreate from the application's service registry.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.adapter.AroundResourceAdapter;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.prisavel.app.car.util.ToastUtils;
import com.prisavel.app.car.util.ViewUtil;
import com.solveren.enen.R;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ServiceFragment extends TabFragment implements View.OnClickListener {

    private static final String ARG_NEED_HEADER = "need_header";

    private static final String ARG_NEED_BTN = "need_btn";

    private AccountService accountService;

    /**
     * The arguments store need_header as true and need_btn as false under the keys declared above.
     */
    public static ServiceFragment newInstance() {
        ServiceFragment fragment = new ServiceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_HEADER, true);
        args.putBoolean(ARG_NEED_BTN, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = AndroidApplication.getApplication().getService(
                AccountService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return getAndInitView(inflater, container, R.layout.fragment_service);
    }

    @Override
    protected void initView() {
        RecyclerView rvAroundResource = (RecyclerView) mRootView.findViewById(R.id.rv_around_resource);
        // The grid lays the adapter's items out four per row.
        rvAroundResource.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rvAroundResource.setAdapter(new AroundResourceAdapter());

        // Every id listed here needs a case in onClick; an id without one falls to the empty
        // default and the tap does nothing.
        ViewUtil.setClickListenerById(mRootView, this, R.id.fl_service_net, R.id.fl_terminal_manage, R.id.fl_terminal_tool, R.id.fl_navigation, R.id.fl_violation_query, R.id.fl_violation_pay, R.id.fl_oil_price, R.id.fl_service_weixin);

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible clears toasts; hiding the tab leaves them alone.
        if (!hidden) {
            ToastUtils.cancelToasts(getContext());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_service_net:
                startActivity(new Intent(getContext(), ServiceSearchingBaiduActivity.class));
                break;
            case R.id.fl_terminal_manage:
                // The binding screen is not started directly; its intent is handed to
                // LoginActivity.openLoginAfter instead.
                LoginActivity.openLoginAfter(getContext(), new Intent(getContext(), BindManageActivity.class));
                break;
            case R.id.fl_terminal_tool:
                Intent intent = new Intent(getContext(), CarObdLinkActivity.class);
                // The OBD link screen receives the string extra "type" with the value "location".
                intent.putExtra("type", "location");
                startActivity(intent);
                break;
            case R.id.fl_service_weixin:
                String appId = "YOUR_WX_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
                // minimum WeChat version supporting customer service chat
                if (api.getWXAppSupportAPI() >= 671090490) {
                    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                    req.corpId = "YOUR_CORP_ID"; // 企业ID
                    req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; // 客服URL
                    api.sendReq(req);
                }
                break;
            case R.id.fl_navigation:
                // All six route arguments are passed as null.
                OpenLocalMapUtils.openLocalMapRoute(getContext(), null, null, null, null, null, null);
                break;
            case R.id.fl_violation_query:
                // Both violation tiles open an in-app web page at an address taken from Const.
                CordovaWebActivity.openWeb(getContext(), Const.getViolationQuery());
                break;
            case R.id.fl_violation_pay:
                CordovaWebActivity.openWeb(getContext(), Const.getViolationPay());
                break;
            case R.id.fl_oil_price:
                startActivity(new Intent(getContext(), TodayOilPriceActivity.class));
                break;
            default:

        }
    }
}
