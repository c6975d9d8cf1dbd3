/*
 * Lets the user pick a service agent through four cascading list popups (seat type, province,
 * city, then agent) and then either transfers the user identified by the JID extra to that agent
 * or adds the agent to the chat, depending on the add flag in the Intent. The four rows share two
 * SparseArrays keyed 0 to 3: itemList holds the row labels and selectList holds the chosen text,
 * where an empty string means nothing is chosen yet. Choosing a value at one level clears every
 * level below it, and a row can only be opened once all rows above it are filled. The lookups and
 * the final action each run in an ApiInvocationTask; on success the activity sets RESULT_OK and
 * finishes, and on failure it shows the server message in a toast.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.BaseListPopupWindow;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class ChangeServiceActivity extends HeaderActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    private ListView listView;
    private ItemAdapter adapter;
    private BaseListPopupWindow<String> seatTypePopup;
    private BaseListPopupWindow<String> provincePopup;
    private BaseListPopupWindow<String> cityPopup;
    private BaseListPopupWindow<ServiceCrm> servicePopup;
    /**
     * Row labels keyed 0 to 3 in display order; filled by the ItemAdapter constructor, so they
     * exist only after initView has run.
     */
    private SparseArray<String> itemList;
    /**
     * Chosen text per row, with "" meaning unchosen; index 3 holds the agent's name while
     * selectService holds the agent object itself.
     */
    private SparseArray<String> selectList;
    private ChangeService changeService;
    /**
     * Set only by the agent popup; every upper-level change clears selectList index 3, so
     * onClick's empty check stops a stale agent from being used.
     */
    private ServiceCrm selectService;

    private boolean isAddService;
    private String mAdminId;
    private String mUserJid;
    private String mEnterpriseCode;
    private List<Parcelable> chatMemberList;

    public static final String PARAM_ADMIN_ID = "id";
    public static final String PARAM_USER_JID = "JID";
    public static final String PARAM_ENTERPRISE_CODE = "code";
    public static final String PARAM__MEMBER_ALL = " all_service";
    public static final String PARAM_ADD = "add_service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_service);

        // Without the extra this defaults to false, which puts the screen in transfer mode; the
        // title and button text follow this flag.
        isAddService = getIntent().getBooleanExtra(PARAM_ADD, false);
        setTitle(isAddService?"添加客服":"客服转移");

        changeService = AndroidApplication.getApplication().getService(ChangeService.class);
        mAdminId = getIntent().getStringExtra(PARAM_ADMIN_ID);
        mEnterpriseCode = getIntent().getStringExtra(PARAM_ENTERPRISE_CODE);
        mUserJid = getIntent().getStringExtra(PARAM_USER_JID);
        // May be null when the caller sends no member list; addService checks for that before
        // scanning it.
        chatMemberList = getIntent().getParcelableArrayListExtra(PARAM__MEMBER_ALL);
        // initView must run first because constructing ItemAdapter creates itemList and
        // selectList, which the popup callbacks read.
        initView();
        initPopup();
    }

    private void initView(){
        Button btn = (Button)findViewById(R.id.bt_change);
        btn.setText(isAddService?"添加":"转移");
        btn.setOnClickListener(this);
        listView = (ListView)findViewById(R.id.list);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initPopup(){
        seatTypePopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String info) {
                tvContent.setText(TextUtils.isEmpty(info)?"":info);
            }

            @Override
            protected void queryData() {
                // Fetches seat types (type 0) in the background and fills this popup through
                // setDataList when the task returns.
                queryList(0 ,this);
            }
        };
        seatTypePopup.setTitle("客服类型");
        seatTypePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                // Null or unchanged picks return early, so reselecting the same type keeps the
                // chosen agent; otherwise only the agent (index 3) is cleared, and province and
                // city are kept.
                if(info == null || info.equals(selectList.get(0))) return;
                selectList.put(0, info);
                selectList.put(3, "");
                adapter.notifyDataSetChanged();
            }
        });

        provincePopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String info) {
                tvContent.setText(TextUtils.isEmpty(info)?"":info);
            }

            @Override
            protected void queryData() {
                queryList(1 ,this);
            }
        };
        provincePopup.setTitle("省份");
        provincePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                // An unchanged province is ignored; a new one invalidates both the city (index 2)
                // and the agent (index 3), since both depend on it.
                if(info == null || info.equals(selectList.get(1))) return;
                selectList.put(1, info);
                selectList.put(2, "");
                selectList.put(3, "");
                adapter.notifyDataSetChanged();
            }
        });

        cityPopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String info) {
                tvContent.setText(TextUtils.isEmpty(info)?"":info);
            }

            @Override
            protected void queryData() {
                // The city list is filtered by the province currently stored in selectList index
                // 1.
                queryList(2 ,this ,selectList.get(1));
            }
        };
        cityPopup.setTitle("城市");
        cityPopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                // A new city clears only the agent, because the agent list is filtered by seat
                // type, province and city.
                if(info == null || info.equals(selectList.get(2))) return;
                selectList.put(2, info);
                selectList.put(3, "");
                adapter.notifyDataSetChanged();
            }
        });


        servicePopup = new BaseListPopupWindow<ServiceCrm>(this) {
            @Override
            protected void formTextShow(TextView tvContent, ServiceCrm info) {
                tvContent.setText(info.getName());
            }

            @Override
            protected void queryData() {
                // Passes seat type, province, city and the current admin id as s[0] to s[3] of
                // queryService, in that order.
                queryService(this
                        ,selectList.get(0),selectList.get(1),selectList.get(2) ,mAdminId );
            }
        };
        servicePopup.setTitle("客服名称");
        servicePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<ServiceCrm>() {
            @Override
            public void onSelected(ServiceCrm info) {
                // Keeps the full ServiceCrm for the final call; only its name goes into selectList
                // for display.
                selectService = info;
                selectList.put(3, info.getName());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Enforces the cascade by checking each earlier row in turn: tapping row 2 (city) with an
        // empty province checks i=0, then i=1, finds index 1 empty, and shows a toast naming that
        // row's label without opening anything.
        if(position > 0){
            for(int i = 0 ;i < position;i++){
                if(TextUtils.isEmpty(selectList.get(i))){
                    Toast.makeText(this, String.format("请选择 %s" ,itemList.get(i)), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        switch (position){
            case 0:
                showPopup(position ,seatTypePopup);
                break;
            case 1:
                showPopup(position ,provincePopup);
                break;
            case 2:
                showPopup(position ,cityPopup);
                break;
            case 3:
                showPopup(position ,servicePopup);
                break;
        }
    }

    /**
     * Rows 2 and 3 always reload because their results depend on earlier choices; rows 0 and 1
     * load only while their popup is empty, so after the first load their lists are reused.
     */
    private void showPopup(int type ,BaseListPopupWindow popup){
        switch (type){
            case 2:
            case 3:popup.refreshLoad();break;
            default:
                if(popup.isEmpty())
                    popup.startLoad();
        }
        // Every popup is shown anchored to the bottom centre of the R.id.main view.
        popup.showAtLocation((View) findViewById(R.id.main) ,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ,0 ,0);
    }

    /**
     * Shows one row per itemList entry, with the label on the left and the current selection or a
     * prompt on the right.
     */
    private class ItemAdapter extends BaseAdapter{

        /**
         * Sets up the activity's shared arrays, filling all four selections with "" so every
         * emptiness check starts out failing.
         */
        ItemAdapter(){
            itemList = new SparseArray<String>();
            itemList.put(0 ,"客服类型");
            itemList.put(1 ,"省份");
            itemList.put(2 ,"城市");
            itemList.put(3 ,"客服名称");

            selectList = new SparseArray<String>();
            for(int i = 0 ;i < 4;i++)
                selectList.put(i , "");
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public String getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_change_service ,parent ,false);
                holder = new Holder();
                holder.line = convertView.findViewById(R.id.line);
                holder.tvItem = (TextView)convertView.findViewById(R.id.tv_item);
                holder.tvSelectItem = (TextView)convertView.findViewById(R.id.tv_select_item);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }

            // Hides the separator line under the last row only; the other rows set it visible
            // again because convertView can be recycled.
            if(position == itemList.size()-1){
                holder.line.setVisibility(View.GONE);
            }else{
                holder.line.setVisibility(View.VISIBLE);
            }

            holder.tvItem.setText(itemList.get(position));
            String select = selectList.get(position);
            // An empty selection shows the placeholder prompt instead of a blank.
            holder.tvSelectItem.setText(TextUtils.isEmpty(select)?"请选择":select);
            return convertView;
        }
    }

    private static class Holder{
        View line;
        TextView tvItem;
        TextView tvSelectItem;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_change:
                // Checks all four rows in order and names the first empty one, so the action never
                // runs with a partial selection.
                for(int i = 0 ;i < selectList.size();i++){
                    if(TextUtils.isEmpty(selectList.get(i))){
                        Toast.makeText(this, String.format("请选择 %s" ,itemList.get(i)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // With all four rows filled this is normally set; if it is null, the click does
                // nothing.
                if(selectService != null){
                    if(isAddService){
                        // Add mode needs only the chosen agent's admin id and the user JID.
                        addService(selectService.getAdminid() ,mUserJid);
                    }else{
                       // Arguments go in this order: current admin id, target admin id as a
                       // string, current enterprise code, target enterprise code, user JID; they
                       // reach ChangeService.changeService as s[0] to s[4].
                       changeService(
                            mAdminId
                            ,String.valueOf(selectService.getAdminid())
                            ,mEnterpriseCode
                            ,selectService.getEnterpriseCode()
                            ,mUserJid);
                    }
                }

                break;
        }
    }

    /**
     * The varargs are read only for type 2, where s[0] is the province; a type outside 0 to 2
     * yields a null list.
     */
    private void queryList(final int type, final BaseListPopupWindow<String> popupWindow ,String... s){
        new ApiInvocationTask<Void ,List<String>>(this){
            @Override
            protected List<String> doInBackgroundInternal(Void... params) {
                List<String> list = null;
                switch (type){
                    case 0:list = changeService.querySeatType();break;
                    case 1:list = changeService.queryProvinceList();break;
                    case 2:list = changeService.queryCityList(s[0]);break;
                }
                return list;
            }

            @Override
            protected void onPostExecuteInternal(List<String> strings) {
                super.onPostExecuteInternal(strings);
                // Runs after the background call finishes and hands the fetched strings to the
                // popup that asked for them.
                popupWindow.setDataList(strings);
            }

            @Override
            protected void onInvocationFailed(String code, String message) {
                super.onInvocationFailed(code, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void queryService(final BaseListPopupWindow<ServiceCrm> popupWindow ,final String... s){
        new ApiInvocationTask<Void ,List<ServiceCrm>>(this){
            @Override
            protected List<ServiceCrm> doInBackgroundInternal(Void... params) {
                // s[0] to s[3] are seat type, province, city and admin id, as passed by the agent
                // popup's queryData.
                return changeService.queryChangeService(s[0] ,s[1] ,s[2] ,s[3]);
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceCrm> serviceCrms) {
                super.onPostExecuteInternal(serviceCrms);
                popupWindow.setDataList(serviceCrms);
            }

            @Override
            protected void onInvocationFailed(String code, String message) {
                super.onInvocationFailed(code, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void changeService(final String... s){
        new ApiInvocationTask<Void ,Void>(this){
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                changeService.changeService(s[0] ,s[1] ,s[2] ,s[3] ,s[4]);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                // On success the activity returns RESULT_OK with no data Intent and closes.
                Toast.makeText(ChangeServiceActivity.this, "已经成功转移客服。" ,Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onInvocationFailed(String code, String message) {
                super.onInvocationFailed(code, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * Returns silently for admin id 0, and refuses an agent whose admin id matches any ServiceCrm
     * in chatMemberList; both checks happen before any network call.
     */
    private void addService(final long adminId ,final String customerId){
        if(adminId == 0){
            return;
        }
        if(chatMemberList != null && chatMemberList.size() > 0){
            for(Parcelable parcelable:chatMemberList){
                // Entries that are not ServiceCrm are skipped, so only agent entries count as
                // duplicates.
                if(parcelable instanceof  ServiceCrm){
                    if(((ServiceCrm)parcelable).getAdminid() == adminId){
                        Toast.makeText(this ,"该客服已在该群组内" ,Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        new ApiInvocationTask<Void ,List<IMSessuinGroup>>(this){
            @Override
            protected List<IMSessuinGroup> doInBackgroundInternal(Void... params) {
                return changeService.addChatService(String.valueOf(adminId) ,customerId);
            }

            @Override
            protected void onPostExecuteInternal(  List<IMSessuinGroup> list) {
                super.onPostExecuteInternal(list);
                Toast.makeText(ChangeServiceActivity.this, "添加客服成功" ,Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                ArrayList<Parcelable> serviceList = new ArrayList<Parcelable>();
                // Only the first returned group is attached to the chosen agent; a null or empty
                // response leaves its group unset, but the agent is still returned.
                if(list != null && list.size() > 0){
                    selectService.setImSessuinGroup(list.get(0));
                }
                serviceList.add(selectService);
                // The caller receives a one-element list holding the added agent under the
                // "OPEN_ADD_SERVICE" key.
                data.putExtra("OPEN_ADD_SERVICE" ,serviceList);
                setResult(RESULT_OK ,data);
                finish();
            }

            @Override
            protected void onInvocationFailed(String code, String message) {
                super.onInvocationFailed(code, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }
}
