/*
 * Shows a chat's members in a grid and lets the group owner add service staff through
 * ChangeServiceActivity or remove checked staff through a server call. onCreate builds members
 * from the intent extras. Index 0 holds the group master when the master is in the staff list, and
 * otherwise the first staff entry; index 1 holds the customer; indices 2 and up hold the other
 * staff, and every later method relies on that layout. Adding and deleting both set change and
 * update groupChatInfo through memberHadChange, and when the screen closes, onBack returns the
 * altered list and group info as RESULT_OK. The adapter shares members and isKing with the
 * activity and, outside delete mode, appends one extra add cell for the owner.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.GroupChat;
import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceChatCustomer;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CheckableFrameLayout;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM = "param";
    /**
     * Intent extra keys read in onCreate: PARAM_SERVICE_MEMBERS carries an ArrayList of
     * ServiceCrm, PARAM_CUSTOMER a ServiceChatCustomer, PARAM_SERVICE_SELF the current staff
     * member's ServiceCrm, and PARAM_GROUP_INFO a GroupChat that may be absent.
     */
    public static final String PARAM_SERVICE_MEMBERS = "service_member";
    public static final String PARAM_CUSTOMER = "customer";
    public static final String PARAM_SERVICE_SELF = "service_self";
    public static final String PARAM_GROUP_INFO = "group_info";

    // !<当前的所有成员
    private List<Parcelable> members;

    // !<客服信息
    private ServiceCrm serviceSelf;

    // !<群聊信息
    private GroupChat groupChatInfo;

    // !<显示布局
    private GridView gridView;

    // !<删除按钮
    private View btnDelete;

    // !<右上角
    private TextView tvRight;

    // !<是否是群主
    private boolean isKing = false;

    // !<成员变了
    private boolean change = false;

    // !<添加成员的标志符
    public static final int OPEN_ADD = 8;

    /**
     * Extra key under which onActivityResult reads the list of members added in
     * ChangeServiceActivity.
     */
    public static final String OPEN_ADD_SERVICE = "OPEN_ADD_SERVICE";
    /**
     * These two labels are also the mode state: onChangeRightClick compares tvRight's current text
     * with S_DELETE to decide whether to enter or leave delete mode.
     */
    private static final String S_CANCEL = "取消";
    private static final String S_DELETE = "删除";
    private MemberAdapter adapter;

    // !<群id
    public int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat_member);

        List<ServiceCrm> serviceMember = getIntent().getParcelableArrayListExtra(PARAM_SERVICE_MEMBERS);
        ServiceChatCustomer customer = getIntent().getParcelableExtra(PARAM_CUSTOMER);
        serviceSelf = getIntent().getParcelableExtra(PARAM_SERVICE_SELF);
        groupChatInfo = getIntent().getParcelableExtra(PARAM_GROUP_INFO);
        members = new ArrayList<>();
        // Ownership is granted whenever there is no group info or the chat is not a group yet, so
        // in a one-to-one chat the current staff member can always add members; in a group it is
        // granted only when serviceSelf's admin id equals the group master id.
        if (null == groupChatInfo || !groupChatInfo.isGroup()) {
            isKing = true;
        } else {
            groupId = groupChatInfo.getIdtIMSession();
            if (null != serviceSelf) {
                if (serviceSelf.getAdminid() == groupChatInfo.getGroupMasterId()) {
                    isKing = true;
                }
            }
        }
        if (serviceMember != null && serviceMember.size() > 0) {
            for (ServiceCrm s : serviceMember) {
                // The incoming copy of the current staff member is replaced by serviceSelf, so the
                // list holds the instance passed under PARAM_SERVICE_SELF.
                if (null != serviceSelf && s.getAdminid() == serviceSelf.getAdminid()) {
                    s = serviceSelf;
                }
                // The master is inserted at the front as soon as it is met, and everyone else
                // keeps the incoming order; e.g. staff [A, M, B] with M as master yield [M, A, B].
                if (null != groupChatInfo && s.getAdminid() == groupChatInfo.getGroupMasterId()) {
                    members.add(0, s);
                } else {
                    members.add(s);
                }

            }
        } else {
            // With no staff list, serviceSelf alone becomes index 0, and it is null if that extra
            // was not supplied.
            members.add(0,serviceSelf);
        }
        // The customer is always inserted at index 1, shifting the staff down: [M, A, B] becomes
        // [M, customer, A, B]. Delete, add and the adapter all treat only indices 2 and up as
        // removable staff.
        members.add(1, customer);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("聊天成员");
        gridView = (GridView) findViewById(R.id.grid_view);
        adapter = new MemberAdapter();
        gridView.setAdapter(adapter);
        tvRight = (TextView) findViewById(R.id.btnRight0);
        tvRight.setText(S_DELETE);
        btnDelete = findViewById(R.id.bt_change);
        ViewUtil.setClickListener(this, findViewById(R.id.btnBack), tvRight, btnDelete);
        // The toggle is shown only to the owner, and only when there is at least one staff member
        // beyond the two fixed entries.
        onShowDeleteButton(tvRight, isKing, members);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRight0:
                onChangeRightClick((TextView) v, btnDelete);
                break;
            case R.id.btnBack:
                // onBack runs before finish so that any change result is already set when the
                // activity closes.
                onBack();
                finish();
                break;
            case R.id.bt_change://保存修改
                // The grid's checked positions are passed straight through, because adapter
                // positions map one-to-one onto members indices.
                deleteService(groupId, gridView.getCheckedItemPositions());
                break;
        }
    }

    /**
     * A result is produced only when members changed and the user is the owner; otherwise the
     * activity closes without setting one.
     */
    private void onBack() {
        if (change) {//成员变了
            if (isKing) {//更改广播并提交
                Intent intent = new Intent();
                // The customer at index 1 is dropped so the caller receives only staff entries.
                // This alters members itself, so index 1 afterwards holds the next entry.
                members.remove(1);
                // The cast holds because members is created as an ArrayList in onCreate.
                intent.putParcelableArrayListExtra("params2", (ArrayList<? extends Parcelable>) members);
                intent.putExtra("params3", (Parcelable) groupChatInfo);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * Mirrors members into groupChatInfo after an add (changeStatus 1) or a delete (2). Missing
     * group info is created with an empty id list, so a one-to-one chat can become a group.
     */
    private void memberHadChange(List<Parcelable> otherService, int changeStatus) {
        if (groupChatInfo == null) {
            groupChatInfo = new GroupChat();
            groupChatInfo.setAdminIds(new ArrayList<Integer>());
        }
        if (change) {
            if (isKing) {
                // Once anything has changed, the owner becomes group master, and a nonzero groupId
                // marks the chat as a group with that session id.
                groupChatInfo.setGroupMasterId((int) serviceSelf.getAdminid());
            }
            if (0 != groupId) {//普通单聊转群聊
                groupChatInfo.setGroup(true);
                groupChatInfo.setIdtIMSession(groupId);
            }
        }
        switch (changeStatus) {
            case 1://新增数据的时候存在
                // Add merges: admin ids of staff from index 2 onward are appended unless already
                // present, so earlier ids are kept and duplicates are skipped.
                for (int i = 2; null != otherService && i < otherService.size(); i++) {
                    Parcelable p = otherService.get(i);
                    if (p instanceof ServiceCrm) {
                        ServiceCrm s = (ServiceCrm) p;
                        int id = (int) s.getAdminid();
                        if (!groupChatInfo.getAdminIds().contains(id)) {
                            groupChatInfo.getAdminIds().add(id);
                        }
                    }
                }
                break;
            case 2://删除数据的时候存在
                List<Integer> ids = new ArrayList<>();
                // Delete replaces the list: ids are rebuilt from the remaining staff at index 2
                // and up. For example, [M, customer, A] gives [A's id], while [M, customer] gives
                // an empty list and turns the group back into a one-to-one chat.
                for (int i = 2; null != otherService && i < otherService.size(); i++) {
                    Parcelable p = otherService.get(i);
                    if (p instanceof ServiceCrm) {
                        ServiceCrm s = (ServiceCrm) p;
                        ids.add((int) s.getAdminid());
                    }
                }
                groupChatInfo.setAdminIds(ids);
                if (ids.size() == 0) {
                    groupChatInfo.setGroup(false);//群聊->单聊
                }
                break;
        }
    }

    /**
     * Toggles delete mode by reading the label. Entering shows the confirm button, drops the
     * adapter's add cell and clears old grid selections; leaving hides the button and restores the
     * add cell. Only changeView[0] is used.
     */
    private void onChangeRightClick(TextView v, View... changeView) {
        String s = v.getText().toString();
        if (S_DELETE.equals(s)) {
            changeView[0].setVisibility(View.VISIBLE);
            v.setText(S_CANCEL);
            adapter.changeStatus(true);
            gridView.clearChoices();
        } else {
            changeView[0].setVisibility(View.GONE);
            v.setText(S_DELETE);
            adapter.changeStatus(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also goes through onBack, so the result is set before the default
        // handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The button is visible only for the owner when the list has more than the two fixed entries;
     * e.g. size 3 shows it and size 2 hides it.
     */
    private void onShowDeleteButton(View btn, boolean mIsKing, List<Parcelable> ms) {
        if (mIsKing && null != ms && ms.size() > 2) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPEN_ADD:
                    if (null != data) {
                        List<Parcelable> list = data.getParcelableArrayListExtra(OPEN_ADD_SERVICE);
                        if (null != list && list.size() > 0) {
                            // Added members are appended after the existing ones, then the adapter
                            // leaves delete mode so the add cell returns.
                            members.addAll(list);
                            adapter.changeStatus(false);
                            // When no group exists yet, the new session id is taken from the first
                            // returned item's IMSessuinGroup; the cast requires that item to be a
                            // ServiceCrm.
                            if (groupId == 0) {//群id为0，从新建群人员中返回
                                IMSessuinGroup group = ((ServiceCrm) list.get(0)).getImSessuinGroup();
                                if (null != group) {
                                    groupId = group.getIdtIMSession();
                                }
                            }
                            onShowDeleteButton(tvRight, isKing, members);
                            change = true;
                        }
                        // This runs even when the returned list was empty; change then keeps its
                        // old value and the merge loop re-reads the current members.
                        memberHadChange(members, 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteService(int groupId, final SparseBooleanArray selected) {
        // Nothing happens while groupId is 0, that is, before a group session exists.
        if (0 != groupId) {
            StringBuilder builder = new StringBuilder();
            final List<Parcelable> positions = new ArrayList<>();
            // Only checked positions from 2 upward count, so the index-0 entry and the customer
            // can never be deleted, and ids of 0 are skipped. Chosen ids are joined with commas;
            // e.g. checked A(5) and B(7) at indices 2 and 3 of a four-item list give "5,7".
            for (int i = 2; i < members.size(); i++) {
                if (selected.get(i)) {
                    Parcelable m = members.get(i);
                    long id = ((ServiceCrm) m).getAdminid();
                    if (0 != id) {
                        builder.append(id);
                        positions.add(m);
                        if (i != members.size() - 1) {
                            builder.append(",");
                        }
                    }
                }
            }
            final String adminIds = builder.toString();
            // An empty id string means no valid staff member was checked, so the user is prompted
            // and no request is sent.
            if (TextUtils.isEmpty(adminIds)) {
                Toast.makeText(this, "请选择需要删除的客服", Toast.LENGTH_SHORT).show();
                return;
            }
            // The ids and groupId are sent as text. Local removal happens only after the call
            // succeeds, in onPostExecuteInternal.
            new ApiInvocationTask<Void, List<IMSessuinGroup>>(this) {
                @Override
                protected List<IMSessuinGroup> doInBackgroundInternal(Void... params) {
                    ChangeService service = (ChangeService) AndroidApplication.getApplication().getService(ChangeService.class);
                    return service.deleteChatGroupService(adminIds, String.valueOf(groupId));
                }

                @Override
                protected void onPostExecuteInternal(List<IMSessuinGroup> imSessuinGroups) {
                    super.onPostExecuteInternal(imSessuinGroups);
                    // Entries are removed by reference using the objects gathered above, so
                    // shifting indices do not matter. The toggle then flips back out of delete
                    // mode, because its label reads S_CANCEL here, and groupChatInfo is rebuilt.
                    for (Parcelable p : positions) {
                        members.remove(p);
                    }
                    Toast.makeText(ChatMemberActivity.this, "移除客服成功", Toast.LENGTH_SHORT).show();
                    onShowDeleteButton(tvRight, isKing, members);
                    change = true;
                    onChangeRightClick(tvRight, btnDelete);
                    memberHadChange(members, 2);
                }

                @Override
                protected void onInvocationFailed(String status, String message) {
                    super.onInvocationFailed(status, message);
                    // On failure the server message is shown and members stays unchanged.
                    Toast.makeText(ChatMemberActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }.disableLoadingView(false).execute();

        }
    }

    /**
     * Grid adapter over the activity's members; isDelete is its own mode flag, set by
     * changeStatus, which also redraws the grid.
     */
    private class MemberAdapter extends BaseAdapter {

        private boolean isDelete = false;

        void changeStatus(boolean isDelete) {
            this.isDelete = isDelete;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Outside delete mode the owner gets one extra trailing cell for the add button, so 4
            // members give 5 cells. In delete mode, or for non-owners, the count equals the list
            // size.
            return null == members ? 0 : (isDelete || !isKing ? members.size() : members.size() + 1);
        }

        @Override
        public ServiceCrm getItem(int position) {
            return (ServiceCrm) members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A cell shows a member when in delete mode, when it is not the last cell, or when no
            // extra cell exists; only the owner's trailing cell shows the add icon. Position 1 is
            // the customer and gets its own avatar.
            if (isDelete || position != getCount() - 1 || (members.size() >= getCount())) {
                if (position == 1) {//给用户专属头像
                    holder.ivAvatar.setImageResource(R.drawable.icon_customer);
                } else {
                    holder.ivAvatar.setImageResource(R.drawable.icon_service_default);
                }
            } else {//添加群才有添加按钮
                holder.ivAvatar.setImageResource(R.drawable.icon_add_member);
            }
            if (isDelete || position != getCount() - 1 || (members.size() >= getCount())) {
                holder.tvName.setVisibility(View.VISIBLE);
                // The name comes from the type's findShowName; anything else, including a null
                // entry, gets a blank label.
                Parcelable p = members.get(position);
                if (p instanceof ServiceCrm) {
                    holder.tvName.setText(ServiceCrm.findShowName((ServiceCrm) members.get(position)));
                } else if (p instanceof ServiceChatCustomer) {
                    holder.tvName.setText(ServiceChatCustomer.findShowName((ServiceChatCustomer) members.get(position)));
                } else {
                    holder.tvName.setText(" ");
                }
            } else {
                holder.tvName.setVisibility(View.GONE);
            }
            // The right-hand marker appears only at position 0, the master slot.
            holder.ivRight.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Selection circles appear only in delete mode and from position 2, matching the
            // positions deleteService accepts.
            if (isDelete && position > 1) {
                holder.ivLeft.setVisibility(View.VISIBLE);
            } else {
                holder.ivLeft.setVisibility(View.GONE);
            }
            final Holder itemHolder = holder;
            // The listener is set again on every bind, so a reused view updates its own circle:
            // checked shows a hook on red, unchecked clears the image on white.
            holder.flContainer.setOnCheckedListener(new CheckableFrameLayout.onCheckedListener() {
                @Override
                public void onChecked(boolean isChecked) {
                    if (isChecked) {
                        itemHolder.ivLeft.setImageResource(R.drawable.icon_hook);
                        itemHolder.ivLeft.setBackgroundResource(R.drawable.shape_red_circle);
                    } else {
                        itemHolder.ivLeft.setImageResource(0);
                        itemHolder.ivLeft.setBackgroundResource(R.drawable.shape_circle_white);
                    }
                }
            });
            // Only the trailing add cell opens ChangeServiceActivity. It passes the customer's
            // user id, the index-0 staff member's id and enterprise code, and the whole list, and
            // expects the result under OPEN_ADD.
            if (!isDelete && position == getCount() - 1 && (members.size() < getCount())) {
                holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (members == null && members.size() < 2) {
                            return;
                        }
                        Intent params = new Intent(ChatMemberActivity.this, ChangeServiceActivity.class);
                        params.putExtra("add_service", true);
                        params.putExtra("JID", ((ServiceChatCustomer) members.get(1)).getUserId());
                        params.putExtra("id", String.valueOf(((ServiceCrm) members.get(0)).getAdminid()));
                        params.putExtra("code", ((ServiceCrm) members.get(0)).getEnterpriseCode());
                        params.putParcelableArrayListExtra(" all_service", (ArrayList<? extends Parcelable>) members);
                        startActivityForResult(params, OPEN_ADD);
                    }
                });
            } else {
                // Every other avatar is made non-clickable.
                holder.ivAvatar.setClickable(false);
            }
            return convertView;
        }
    }

    /**
     * Caches the item views of item_member in the view's tag, so getView looks them up once per
     * inflated view.
     */
    private static class Holder {

        public CheckableFrameLayout flContainer;
        public ImageView ivLeft;
        public ImageView ivRight;
        public ImageView ivAvatar;
        public TextView tvName;

        Holder(View v) {
            flContainer = (CheckableFrameLayout) v.findViewById(R.id.container);
            ivLeft = (ImageView) v.findViewById(R.id.holder);
            ivRight = (ImageView) v.findViewById(R.id.king);
            ivAvatar = (ImageView) v.findViewById(R.id.avatar);
            tvName = (TextView) v.findViewById(R.id.name);
        }
    }
}
