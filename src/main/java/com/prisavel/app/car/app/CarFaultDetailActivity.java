/*
 * Shows the fault details for one message channel id passed in the launching intent. onCreate
 * reads the id, device code and plate number, builds the list with a header and footer, then calls
 * queryFaultDetail. That query fills the adapter and the header. While loading, it also records
 * each fault's recommended-goods keyword in goodsKeyword. onActivityResult later walks those
 * keywords to merge goods selections returned by another screen into the adapter's per-keyword ids
 * and per-row counts. joinShopCar takes a keyword-to-ids map and adds each id to the cart with its
 * own call.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.CarFaultDetailsApi;
import com.prisavel.app.car.entity.CatFaultData;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.GetMsgDetailsService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 故障详情
 */
public class CarFaultDetailActivity extends HeaderActivity {

    /**
     * These keys must match what the launcher puts into the intent; only BUSINESS_ID decides
     * whether any of the three extras is read at all.
     */
    public static final String BUSINESS_ID="business_Id";//信息通道id，请求服务端获取故障信息
    public static final String DEV_CODE="dec_code";//设备编号
    public static final String CAR_CODE="car_code";//车牌号
    private CarFaultDetailAdapter adapter;
    /**
     * btn1 is switched between grey and blue by selection state, with the drawable id also stored
     * as its tag; btn2 is the footer button wired in initListHeadAndFoot.
     */
    private Button btn1, btn2;
    private ProductService productService;
    private AccountService accountService;
    private ListView listView;
    private TextView tvHeadCarCode;//头部 车牌号码
    private TextView tvHeadSpm;//头部 SPN码
    private TextView tvHeadPos;//头部 设备编号
    private TextView tvHeadFmi;//头部 FMI码
    private TextView tvHeadFaultType;//头部 故障类型
    private TextView tvTime;//头部 故障时间
    private String businessId;//信息通道id，请求服务端获取故障信息
    private String devCode;//设备编号
    private String carCode;//车牌号
    /**
     * Keywords are appended in server row order as returned, null and duplicate values included,
     * so the same key can be handled more than once in onActivityResult; the list is never cleared
     * here.
     */
    private List<String> goodsKeyword=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_fault_detail);
        productService = AndroidApplication.getApplication().getService(ProductService.class);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        Intent intent = getIntent();
        // The device code and plate are read only when the channel id is non-empty; otherwise all
        // three stay null and queryFaultDetail is still called with a null id.
        if (!TextUtils.isEmpty(intent.getStringExtra(BUSINESS_ID))) {
            businessId = intent.getStringExtra(BUSINESS_ID);
            devCode=intent.getStringExtra(DEV_CODE);
            carCode=intent.getStringExtra(CAR_CODE);
        }
        initView();
        // initView must run first, because the query's result callback writes into the header
        // views and the adapter that initView creates.
        queryFaultDetail(businessId);
    }

    private void initView() {
        setTitle("故障详情");
        // Tapping this right header button calls gotoWeixinSercice through onRightClicked.
        setRightButton(R.drawable.service_list);
        listView = (ListView) findViewById(R.id.list);
        adapter = new CarFaultDetailAdapter(this);
        // Header and footer are attached before setAdapter, which older ListView versions require.
        initListHeadAndFoot(listView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    /**
     * 初始化listview的头和尾
     */
    private void initListHeadAndFoot(ListView listView) {
        // 添加head
        View v_head = LayoutInflater.from(this).inflate(R.layout.item_carfaultdetail_head, null);
        tvHeadCarCode =(TextView) v_head.findViewById(R.id.tv_code_car);
        tvHeadSpm=(TextView)v_head.findViewById(R.id.tv_code_spm);
        tvHeadPos=(TextView)v_head.findViewById(R.id.tv_code_pos);
        tvHeadFmi=(TextView)v_head.findViewById(R.id.tv_code_fmi);
        tvTime=(TextView)v_head.findViewById(R.id.tv_time);
        tvHeadFaultType =(TextView)v_head.findViewById(R.id.tv_code_fault_type);
        // Passing false for selectable keeps the header row from acting as a clickable list item.
        listView.addHeaderView(v_head, null, false);
        // 添加foot
        View v_foot = LayoutInflater.from(this).inflate(R.layout.item_carfaultdetail_foot, null);
        btn2 = (Button) v_foot.findViewById(R.id.dr_btn2);
        listView.addFooterView(v_foot, null, false);

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The maintenance-booking web intent, built with a null service id, is handed to
                // LoginActivity.openLoginAfter instead of being started directly.
                LoginActivity.openLoginAfter(CarFaultDetailActivity.this, CordovaWebActivity.getStartIntent(CarFaultDetailActivity.this, Const.getBookMaintenanceWithServiceId(null)));
            }
        });
    }

    /**
     * 给头部布局填充数据
     */
    private void setListHeadForData(String carNo,String spn,String pos,String fmi,String faultType,String faultTime){
        tvHeadCarCode.setText(dataIsEmpty(carNo));
        tvHeadSpm.setText(dataIsEmpty(spn));
        tvHeadPos.setText(dataIsEmpty(pos));
        tvHeadFmi.setText(dataIsEmpty(fmi));
        tvHeadFaultType.setText(dataIsEmpty(faultType));
        tvTime.setText(dataIsEmpty(faultTime));
    }

    private String dataIsEmpty(String data){
        // Null and empty input both become an empty string, so setText never receives null.
        return TextUtils.isEmpty(data)?"":data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result code pair is handled. Each keyword reads an extra from
        // data, so a matching result must carry an intent.
        if (requestCode == 100 && resultCode == 20) {
            // Stays true only if no keyword ends the loop with a selection, whether new or kept
            // from before.
            boolean noSelect=true;
            for(String key:goodsKeyword) {//goodsKeyword是所有的关键字集合
                ItemID itemID = (ItemID) data.getSerializableExtra(key);
                List<String> list = adapter.getSelectGoodsId(key);
                int  selectNum = 0;
                // Example: if the returned ItemID for key k holds 2 ids, they replace the
                // adapter's ids and k's rows show 2. If it holds none but the adapter already had
                // 3 ids for k, those stay and the rows show 3. If both are empty, k is dropped and
                // its rows show 0.
                if (itemID != null && itemID.getItemId() != null && itemID.getItemId().size() > 0) {
                    adapter.putSelectGoodsId(key, itemID.getItemId());//itemSelectGoodsId赋值时，要区分当前选中的对象
                    selectNum = itemID.getItemId().size();
                    noSelect=false;
                } else if (list != null && list.size() > 0) {
                    selectNum = list.size();
                    noSelect=false;
                } else {
                    adapter.removeGoodsId(key);
                }
                adapter.changeDataHadSelectGoods(key,selectNum);
            }
            // A single notify after the loop redraws all rows once, instead of once per keyword.
            adapter.notifyDataSetChanged();

            // The tag mirrors the background drawable, so the selection state can be read back
            // from the button itself.
            if(btn1!=null){
                if(noSelect){
                    btn1.setBackgroundResource(R.drawable.s_codegrey);
                    btn1.setTag(R.drawable.s_codegrey);
                }else{
                    btn1.setBackgroundResource(R.drawable.s_blue);
                    btn1.setTag(R.drawable.s_blue);
                }
            }
        }
    }

    /**
     * 加入购物车
     */
    private void joinShopCar(final Map<String, List<String>> ids) {
        new ApiInvocationTask<Void, Integer>(this) {
            @Override
            protected Integer doInBackgroundInternal(Void... params) {
                Iterator<Map.Entry<String, List<String>>> iter = ids.entrySet().iterator();
                // Marks whether at least one goods id was sent with a 200 result.
                Boolean frag=false;
                while (iter.hasNext()) {
                    Map.Entry<String, List<String>> entry = iter.next();
                    List<String> val = entry.getValue();
                    if (val != null && val.size() > 0) {
                        for(String goodsId:val) {
                            // Each goods id is its own joinCar call with the current session id.
                            // The first non-200 code ends the loop and is returned at once, and
                            // ids already sent are not undone here.
                            int errCode = productService.joinCar(goodsId, accountService.getSessionIdOfCurrentUser(), "1", "0");
                            if(errCode!=200){
                                return errCode;
                            }
                            frag = true;
                        }
                    }
                }
                // An empty map, or one whose lists are all null or empty, yields 0, which falls to
                // the generic failure toast.
                return frag?200:0;
            }
            @Override
            protected void onPostExecuteInternal(Integer data) {
                if (data == 200) {
                    Toast.makeText(CarFaultDetailActivity.this, R.string.join_car_ok, Toast.LENGTH_SHORT).show();
                    // This empties the caller's map object itself, then resets every row count to
                    // 0 before redrawing.
                    ids.clear();
                    adapter.cleanAllSelectGoods();
                    adapter.notifyDataSetChanged();
                    // After a successful add, a logged-out user is sent to LoginActivity;
                    // otherwise the button goes grey and the cart page opens.
                    if (accountService.currentUser() == null) {
                        startActivity(new Intent(CarFaultDetailActivity.this, LoginActivity.class));
                    } else {
                        btn1.setBackgroundResource(R.drawable.s_codegrey);
                        btn1.setTag(R.drawable.s_codegrey);
                        CordovaWebActivity.openWeb(CarFaultDetailActivity.this, Const.getCartUrl());
                    }
                } else if(data==2618){
                    Toast.makeText(CarFaultDetailActivity.this, "库存不足，加入购物车失败", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(CarFaultDetailActivity.this, R.string.join_car_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.disableLoadingView(false).execute();

    }

    /**
     * 请求服务端获取故障详细数据
     */
    private void queryFaultDetail(final String key){
        new ApiInvocationTask<Void, CarFaultDetailsApi>(this){

            @Override
            protected CarFaultDetailsApi doInBackgroundInternal(Void... voids) {
                GetMsgDetailsService service = AndroidApplication.getApplication().getService(GetMsgDetailsService.class);
                CarFaultDetailsApi c= service.queryCarFaultMsgDetailById(key);
                // A null response or a null fault list adds no keywords, and the null response is
                // still passed on to onPostExecuteInternal.
                if(c!=null && c.getFaultInfo()!=null){
                    for (CatFaultData info : c.getFaultInfo()) {
                        goodsKeyword.add(info.getRecomGood());
                    }
                }
                return c;
            }

            @Override
            protected void onPostExecuteInternal(CarFaultDetailsApi catFaultDatas) {
                super.onPostExecuteInternal(catFaultDatas);
                // On a null result, the list and header are left as they were.
                if(catFaultDatas!=null){
                    adapter.setCatFaultDataList(catFaultDatas.getFaultInfo());
                    String carNo="";
                    if(catFaultDatas.getLicenseNo()!=null && catFaultDatas.getLicenseNo().size()>0) {
                        carNo=catFaultDatas.getLicenseNo().get(0);
                    }
                    // The plate comes from the first license number in the response, falling back
                    // to the intent's CAR_CODE when the list is missing or empty or its first
                    // entry is empty. Example: ["", "B"] falls back to carCode, and "B" is never
                    // tried.
                    carNo=TextUtils.isEmpty(carNo)?carCode:carNo;
                    // The position field shows devCode from the intent, not data from the
                    // response.
                    setListHeadForData(carNo,catFaultDatas.getSpnCoode(),devCode,catFaultDatas.getFmiCode(), catFaultDatas.getFaultType(),catFaultDatas.getFaultTime());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // Failures get only the base class's handling; the list and header are not
                // touched.
                super.onInvocationFailed(status, message);
            }
        }.disableLoadingView(true).execute();
    }


}
