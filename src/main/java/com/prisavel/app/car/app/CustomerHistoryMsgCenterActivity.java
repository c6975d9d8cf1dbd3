/*
 * Shows the signed-in account's chat threads as a paged list and opens a thread's chat history
 * when a row is tapped. onCreate looks up the services first, then builds a paged adapter whose
 * scroll helper reports missing pages through onPageMiss. Each miss starts getData, which fetches
 * that page in the background and either feeds it to the adapter or marks paging as finished when
 * the page is empty or the call fails. After each non-empty page, getName passes the page's
 * entries to getServiceName in a second task. Both the row binding and the click handler use
 * isSendByCustomer to pick the thread's other party.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.adapter.PagedAdapter;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.QueryLatestThreadsEntity;
import com.prisavel.app.car.entity.ServiceName;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.List;

public class CustomerHistoryMsgCenterActivity extends HeaderActivity implements PagedAdapter.OnPageMissListener, AdapterView.OnItemClickListener {


    private HistoryMessageService historyMessageService;
    private AccountService accountService;
    private AndroidApplication app;
    private ListView listView;
    private CustomerHistoryMsgAdapter adapter;
    /**
     * Page size given to the adapter; getData uses the size that the adapter passes back through
     * onPageMiss, not this field.
     */
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_msg_center);
        setTitle("聊天记录列表");
        getService();
        initWidget();
    }

    /**
     * app is looked up once and cached. Both services must be set before the adapter requests a
     * page, because getData and the click handler use them.
     */
    private void getService() {
        if (app == null) {
            app = AndroidApplication.getApplication();
        }
        historyMessageService = app.getService(HistoryMessageService.class);
        accountService = app.getService(AccountService.class);
    }

    private void initWidget() {

        listView = (ListView) findViewById(R.id.history_chat_list_view);
        adapter = new CustomerHistoryMsgAdapter(this, pageSize);
        // Page requests from the adapter arrive at this activity's onPageMiss; without this
        // listener no thread data is ever loaded.
        adapter.setOnPageMissListener(this);
        //adapter和诸如ListView这类AbsListView之间的分页工具类
        listView.setOnScrollListener(new PagedAdapter.ListViewOnScrollListenerHelper(adapter));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    private void getData(final int pageNo, final int pageSize) {

        new ApiInvocationTask<Object, PagedResults<QueryLatestThreadsEntity>>(this) {
            @Override
            protected PagedResults<QueryLatestThreadsEntity> doInBackgroundInternal(Object... params) {

                // Runs off the main thread; the current account name limits the threads to the
                // signed-in user.
                return historyMessageService.getAllHistoryMsg(pageNo, pageSize, accountService.getUserName(), true);


            }

            @Override
            protected void onPostExecuteInternal(PagedResults<QueryLatestThreadsEntity> queryLatestThreadsEntityPagedResults) {
                super.onPostExecuteInternal(queryLatestThreadsEntityPagedResults);
                List<QueryLatestThreadsEntity> latestThreadsEntities = queryLatestThreadsEntityPagedResults.results;
                // Only a null or empty list ends paging here; a short but non-empty page is still
                // fed and followed by a getName call.
                if (latestThreadsEntities != null && latestThreadsEntities.size() != 0) {
                    adapter.feedPage(latestThreadsEntities);
                    getName(latestThreadsEntities);
                } else {
                    adapter.notifyNoMorePages();
                }

            }

            @Override
            protected void onInvocationFailed(String reason, String errorMessage) {
                super.onInvocationFailed(reason, errorMessage);
                // A failed call is handled like an empty page and also ends paging.
                adapter.notifyNoMorePages();
            }
        }.execute();
    }

    /**
     * Sends one page's threads to getServiceName in a separate task; on success it only logs and
     * does not change the adapter or the rows.
     */
    private void getName(final List<QueryLatestThreadsEntity> list) {
        new ApiInvocationTask<Void, List<com.prisavel.app.car.entity.ServiceName>>(this) {

            @Override
            protected List<com.prisavel.app.car.entity.ServiceName> doInBackgroundInternal(Void... params) {
                return historyMessageService.getServiceName(list);
            }

            @Override
            protected void onPostExecuteInternal(List<com.prisavel.app.car.entity.ServiceName> serviceNameList) {
                super.onPostExecuteInternal(serviceNameList);
                Log.d("getName", "success");
            }
        }.disableLoadingView(true).execute();
    }

    @Override
    public void onPageMiss(int pageNo, int pageSize) {
        getData(pageNo, pageSize);
    }

    /**
     * createView builds each row and its holder once, and bindView fills that row again for every
     * item shown in it.
     */
    public class CustomerHistoryMsgAdapter extends PagedAdapter<QueryLatestThreadsEntity> {

        public CustomerHistoryMsgAdapter(Context context, int pageSize) {
            super(context, pageSize);
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            CustomerHolder holder = new CustomerHolder();
            View convertView;
            convertView = inflater.inflate(R.layout.item_customer_service, viewGroup, false);
            holder.customerName = (TextView) convertView.findViewById(R.id.userName);
            holder.customerData = (TextView) convertView.findViewById(R.id.data);
            holder.lastTime = (TextView) convertView.findViewById(R.id.time);
            holder.msgNum = (TextView) convertView.findViewById(R.id.msg_number);
            // Keeping the holder as the tag lets bindView reach the child views without calling
            // findViewById again.
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public void bindView(View view, final QueryLatestThreadsEntity queryLatestThreadsEntity, int i) {
            CustomerHolder holder = (CustomerHolder) view.getTag();

            //todo   判断sender 与 receiver 的用户类型

            if (queryLatestThreadsEntity.isSendByCustomer()) {
                holder.customerName.setText(queryLatestThreadsEntity.getReceiver());
            } else {
                holder.customerName.setText(queryLatestThreadsEntity.getSender());
            }

            // Preview by type: TEXT shows the content, and FILE with an empty mime type also shows
            // the content. Otherwise a mime type containing "image" gives [图片], "audio" gives
            // [语音], and any other gives [文件]; for example, "audio/amr" shows [语音].
            if ("TEXT".equals(queryLatestThreadsEntity.getType())) {
                holder.customerData.setText(queryLatestThreadsEntity.getContent());
            } else if ("FILE".equals(queryLatestThreadsEntity.getType())) {
                if (TextUtils.isEmpty(queryLatestThreadsEntity.getMimeType())) {
                    holder.customerData.setText(queryLatestThreadsEntity.getContent());
                } else {
                    if (queryLatestThreadsEntity.getMimeType().contains("image")) {
                        holder.customerData.setText("[图片]");
                    } else if (queryLatestThreadsEntity.getMimeType().contains("audio")) {
                        holder.customerData.setText("[语音]");
                    } else {
                        holder.customerData.setText("[文件]");
                    }
                }
            }

            holder.lastTime.setText(queryLatestThreadsEntity.getServerReceivedTime());
            // The message-count view is hidden in every row.
            holder.msgNum.setVisibility(View.GONE);

        }

        /**
         * Holds the child views that createView looks up, so rows can be rebound cheaply.
         */
        public class CustomerHolder {
            private ImageView icon;
            private TextView customerName;
            private TextView customerData;
            private TextView lastTime;
            private TextView msgNum;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(this, ServiceChatHistoryActivity.class);
        // The tapped thread is read back from the list's adapter at the clicked position.
        QueryLatestThreadsEntity queryLatestThreadsEntity = (QueryLatestThreadsEntity) parent.getAdapter().getItem(position);

        // Uses the same counterpart rule as bindView, so the opened history belongs to the name
        // shown in the row. The account name and isService set to false are passed along with it.
        if (queryLatestThreadsEntity.isSendByCustomer()) {
            intent.putExtra("receiver", queryLatestThreadsEntity.getReceiver());
        } else {
            intent.putExtra("receiver", queryLatestThreadsEntity.getSender());
        }
        intent.putExtra("userName", accountService.getUserName());
        intent.putExtra("isService", false);
        startActivity(intent);
    }
}
