package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prisavel.app.car.adapter.ServicePeopleListAdapter;
import com.prisavel.app.car.xmpp.XmppService;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMUserInfo;

import java.util.List;

public class ServiceCenterImActivity extends HeaderActivity implements AdapterView.OnItemClickListener {

    private ServicePeopleListAdapter spListAdapter;
    private List<SEIMUserInfo> contactList;
    private XmppService xmppService;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center_im);
        setTitle(R.string.service_center);
        xmppService =  ((AndroidApplication) getApplication()).getService(XmppService.class);

        listView = (ListView) findViewById(R.id.service_people_list);
        listView.setOnItemClickListener(this);
        spListAdapter = new ServicePeopleListAdapter(this);
        listView.setAdapter(spListAdapter);

        loadServicePeopleData();
    }

    private void loadServicePeopleData() {
        xmppService.queryAllContactList(new SEIMSdk.SEIMOperationCallback() {
            @Override
            public void response(int parent, Object data) {
                // 2: 联系人列表查询完成
                if (parent == 2 && data != null) {
                    final List<SEIMUserInfo> list = (List<SEIMUserInfo>) data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactList = list;
                            spListAdapter.setData(contactList);
                            spListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SEIMUserInfo userInfo = contactList.get(position);
        Intent intent = new Intent(ServiceCenterImActivity.this, ServiceChatActivity.class);
        intent.putExtra("user_name", userInfo.userName);
        intent.putExtra("userJid", userInfo.userJid);
        startActivity(intent);
    }

}
