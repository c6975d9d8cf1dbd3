/*
 * Tests the staff-side CRM screens against the backend. Most tests sign an agent in directly
 * through ServiceLoginCRMService, make a customer with customerOf (the agent's greeting opens the
 * conversation, then the backend injects the customer's texts), and open the contact list and chat
 * through helpers that wait for their adapters to fill. Activities are built one at a time and
 * linked by replaying the intents they start and the results they set through Robolectric shadows.
 * The order of clicks and receiveResult calls therefore stands in for real navigation. Only the
 * long-connection test starts LongConnectionService, and tearDown undoes what that test changed.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.adapter.OrderAdapter;
import com.prisavel.app.car.adapter.ServiceChatCRMAdapter;
import com.prisavel.app.car.adapter.ServiceHistoryMsgCRMAdapter;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.solveren.enen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static com.prisavel.app.car.app.AccountScreensTest.awaitStarted;
import static com.prisavel.app.car.app.AccountScreensTest.awaitToast;
import static com.prisavel.app.car.app.AccountScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The staff (CRM agent) screens: sign-in from the settings, the contact list, the chat with a customer or
 * group, its members, transfer, the customer's orders, a picture full screen and the long connection's notification;
 * against the backend's CRM, with customers writing through {@code Backend.customerMessage}.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmScreensTest {

    private Application app;
    private ServiceLoginCRMService login;
    private ServiceChatAboutService chat;
    /**
     * This is set only by longConnectionNotifiesAndFeedsTheScreens. tearDown treats non-null as
     * the sign that the service and the backend.hold property need cleanup.
     */
    private ServiceController<LongConnectionService> longConnection;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        login = AndroidApplication.getApplication().getService(ServiceLoginCRMService.class);
        chat = AndroidApplication.getApplication().getService(ServiceChatAboutService.class);
    }

    @After
    public void tearDown() {
        if (longConnection != null) {
            longConnection.destroy();
            // The property is cleared so that later tests in the same JVM do not inherit it.
            System.clearProperty("backend.hold");
        }
    }

    /** A new customer of the agent: the agent greets them (which opens the conversation), then they write these texts. */
    private String customerOf(ServiceCrm agent, String... texts) throws Exception {
        // System.nanoTime gives each call a fresh customer id, so conversations from earlier tests
        // never match.
        return greet(agent, "u" + System.nanoTime(), texts);
    }

    private String greet(ServiceCrm agent, String uc, String... texts) throws Exception {
        // The agent's greeting is sent first, carrying the admin id, enterprise code and seq. Only
        // then do the backend-injected customer texts follow, in the given order.
        chat.sendTextMessage(uc, String.valueOf(agent.getAdminid()), agent.getEnterpriseCode(), "您好", agent.getSeq(), "0");
        for (String text : texts) {
            TestSupport.backend().customerMessage(uc, agent.getEnterpriseCode(), text);
        }
        return uc;
    }

    /** The row of the customer's conversation in the contact list, or -1. */
    private static int row(ServiceHistoryMsgCRMAdapter contacts, String uc) {
        for (int i = 0; i < contacts.getCount(); i++) {
            if (uc.equals(((HistoryMessage) contacts.getItem(i)).getCustomer().getUserId())) {
                return i;
            }
        }
        return -1;
    }

    /** The text of a view in the customer's row of the contact list. */
    private static String rowText(CustomerContactActivity c, String uc, int view) {
        ServiceHistoryMsgCRMAdapter contacts = (ServiceHistoryMsgCRMAdapter) TestSupport.adapter(c, R.id.contactlist);
        // A fresh row view is built through getView instead of reading a laid-out child, so the
        // check does not depend on which rows are on screen.
        View row = contacts.getView(row(contacts, uc), null, (ListView) c.findViewById(R.id.contactlist));
        TextView text = (TextView) row.findViewById(view);
        // A hidden view reads as "", so an unread badge that is not shown compares equal to the
        // empty string.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The contact list, once it shows the customer. */
    private static CustomerContactActivity contacts(String uc) {
        CustomerContactActivity c = Robolectric.buildActivity(CustomerContactActivity.class).setup().get();
        ServiceHistoryMsgCRMAdapter contacts = (ServiceHistoryMsgCRMAdapter) TestSupport.adapter(c, R.id.contactlist);
        // The list loads asynchronously, so the helper waits until the customer's row appears.
        TestSupport.await(() -> row(contacts, uc) > -1);
        return c;
    }

    /** Taps the customer's row and opens the chat it starts, once its history is shown. */
    private static ServiceChatCRMActivity openChat(CustomerContactActivity c, String uc) {
        ServiceHistoryMsgCRMAdapter contacts = (ServiceHistoryMsgCRMAdapter) TestSupport.adapter(c, R.id.contactlist);
        shadowOf((ListView) c.findViewById(R.id.contactlist)).performItemClick(row(contacts, uc));
        // Tapping a row starts the chat for a result. The recorded intent is replayed into a newly
        // built ServiceChatCRMActivity.
        Intent open = shadowOf(c).getNextStartedActivityForResult().intent;
        ServiceChatCRMActivity chat = Robolectric.buildActivity(ServiceChatCRMActivity.class, open).setup().get();
        ServiceChatCRMAdapter list = (ServiceChatCRMAdapter) TestSupport.adapter(chat, R.id.chat_list);
        // The chat is returned only once its history has loaded at least one message.
        TestSupport.await(() -> list.getCount() > 0);
        return chat;
    }

    private static ServiceChatMessage last(ServiceChatCRMActivity chat) {
        return ((ServiceChatCRMAdapter) TestSupport.adapter(chat, R.id.chat_list)).getLastMessage();
    }

    @Test
    public void agentSignsInFromSettingsCustomerService() throws Exception {
        // FRAGMENT_PARAM 1 opens the account center on the fragment that holds the
        // customer_service item.
        Intent settings = new Intent(app, AccountCenterActivity2.class).putExtra(AccountCenterActivity2.FRAGMENT_PARAM, 1);
        AccountCenterActivity2 center = Robolectric.buildActivity(AccountCenterActivity2.class, settings).setup().get();
        center.findViewById(R.id.customer_service).performClick();
        Intent open = shadowOf(center).getNextStartedActivity();
        assertEquals(ServerLoginActivity.class.getName(), open.getComponent().getClassName());

        ServerLoginActivity a = Robolectric.buildActivity(ServerLoginActivity.class, open).setup().get();
        a.findViewById(R.id.btn_login_server).performClick();
        // Tapping with an empty user name gives a toast and no request.
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000); // the button ignores a second tap within a second
        type(a, R.id.editText_login_user_server, "agent1");
        type(a, R.id.editText_login_password_server, "654321");
        a.findViewById(R.id.btn_login_server).performClick();
        // A wrong password gives an error toast. The password is then retyped after another
        // one-second pause.
        awaitToast("账号或密码错误");
        Thread.sleep(1000);
        type(a, R.id.editText_login_password_server, "123456");
        a.findViewById(R.id.btn_login_server).performClick();
        awaitToast("登录成功");
        assertEquals(CustomerContactActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
        // After a successful sign-in, the screen starts the contact list and finishes itself.
        assertTrue(a.isFinishing());

        // signed in, the same item opens the contact list, and the sign-in screen offers the saved name
        center.findViewById(R.id.customer_service).performClick();
        assertEquals(CustomerContactActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        // Built without an intent, the screen still prefills the last signed-in user name.
        ServerLoginActivity again = Robolectric.buildActivity(ServerLoginActivity.class).setup().get();
        assertEquals("agent1", ((TextView) again.findViewById(R.id.editText_login_user_server)).getText().toString());
    }

    @Test
    public void contactListShowsUnreadCountsAndAgentSignsOut() throws Exception {
        ServiceCrm agent = login.login("agent1", "123456");
        String first = customerOf(agent, "在吗", "我的车报故障了");
        String second = customerOf(agent, "谢谢");
        // Waiting for the later customer's row. The first customer's row is read from the same
        // list.
        CustomerContactActivity c = contacts(second);
        assertEquals("欢迎您，小张", ((TextView) c.findViewById(R.id.title)).getText().toString());
        assertEquals(first, rowText(c, first, R.id.userName));
        assertEquals("我的车报故障了", rowText(c, first, R.id.data));
        // The badge counts only the customer's own messages. The first customer wrote two texts,
        // so the badge shows "2" (the agent's greeting is not counted), and the second customer
        // shows "1".
        assertEquals("2", rowText(c, first, R.id.msg_number));
        assertEquals("1", rowText(c, second, R.id.msg_number));

        // Signing out finishes the list and stops LongConnectionService. The service account is
        // cleared asynchronously, hence the wait.
        c.findViewById(R.id.right_button_item).performClick();
        assertTrue(c.isFinishing());
        assertEquals(LongConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        TestSupport.await(() -> login.getServiceAccount() == null);
    }

    @Test
    public void chatWithCustomerByTextPhraseVoiceAndFile() throws Exception {
        ServiceCrm agent = login.login("agent1", "123456");
        String uc = customerOf(agent, "请问滤清器多少钱");
        CustomerContactActivity c = contacts(uc);
        ServiceChatCRMActivity s = openChat(c, uc);
        assertEquals(uc, ((TextView) s.findViewById(R.id.title)).getText().toString());
        assertEquals("请问滤清器多少钱", last(s).getContent());

        s.findViewById(R.id.tv_common_words).performClick();
        ListView words = (ListView) s.findViewById(R.id.list_common);
        // The common-phrases list holds four entries. Tapping entry 2 only fills the input, and
        // the send button sends it.
        TestSupport.await(() -> words.getAdapter().getCount() == 4);
        shadowOf(words).performItemClick(2);
        assertEquals("稍等，正在为您查询。", ((TextView) s.findViewById(R.id.msg_input)).getText().toString());
        s.findViewById(R.id.send).performClick();
        TestSupport.await(() -> "稍等，正在为您查询。".equals(last(s).getContent()));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // a microphone gives 16-bit mono 44.1 kHz in real time
                try {
                    // At 16 bits mono and 44.1 kHz, the rate is 88200 bytes per second, so a
                    // 4410-byte read sleeps 50 ms.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // When interrupted, the source reports 0 bytes read.
                    return 0;
                }
                return size;
            }
        });
        s.findViewById(R.id.video_icon).performClick();
        View hold = s.findViewById(R.id.video_btn);
        long down = SystemClock.uptimeMillis();
        // The button is held for 1.2 seconds of real time so the recording has length. Both events
        // share the same downTime, as one gesture.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(1200);
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.await(() -> "audio".equals(last(s).getType()));

        // pic_upload opens the attachment panel, and file_send asks for any content through
        // ACTION_GET_CONTENT.
        s.findViewById(R.id.pic_upload).performClick();
        s.findViewById(R.id.file_send).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File quote = new File(app.getFilesDir(), "报价单.txt");
        try (FileOutputStream out = new FileOutputStream(quote)) {
            out.write("滤清器 58元".getBytes("UTF-8"));
        }
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(quote)));
        TestSupport.await(() -> "file".equals(last(s).getType()));
        assertEquals("报价单.txt", last(s).getFilename());

        // the customer's history holds all of it, the file as a download from the CRM upload
        List<ServiceChatMessage> history = chat.queryHistoryMessageListByUserId(uc, String.valueOf(agent.getAdminid()),
                agent.getEnterpriseCode(), "0", 0);
        assertEquals("file", history.get(0).getType());
        assertEquals("滤清器 58元", get(history.get(0).getContent()));
        assertEquals("audio", history.get(1).getType());
        assertEquals("稍等，正在为您查询。", history.get(2).getContent());

        // back in the contact list, the customer's row shows the chat's last message
        s.findViewById(R.id.btnBack).performClick();
        // The back button's result is replayed into the contact list so that its row shows the
        // chat's last message, labelled "[文件]" for a file.
        shadowOf(c).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("[文件]", rowText(c, uc, R.id.data));
    }

    /** Chooses seat type, province, city and agent in the transfer screen's four popup lists. */
    private void choose(ChangeServiceActivity a, String... choices) {
        ListView rows = (ListView) a.findViewById(R.id.list);
        for (int i = 0; i < choices.length; i++) {
            shadowOf(rows).performItemClick(i);
            // The latest popup window is taken to be the one that row i just opened.
            ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list_card_list_popup);
            String choice = choices[i];
            int[] at = {-1};
            TestSupport.await(() -> {
                for (int j = 0; j < items.getAdapter().getCount(); j++) {
                    View item = items.getAdapter().getView(j, null, items);
                    if (choice.equals(((TextView) item.findViewById(R.id.tv_item_content)).getText().toString())) {
                        at[0] = j;
                    }
                }
                return at[0] > -1;
            });
            shadowOf(items).performItemClick(at[0]);
        }
    }

    private static String name(GridView grid, int position) {
        // The cell view is built through getView, so the name can be read without a layout pass.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void groupMembersAddAndRemoveAnAgent() throws Exception {
        ServiceCrm agent = login.login("agent1", "123456");
        String uc = customerOf(agent, "发动机需要技术支持");
        ServiceChatCRMActivity s = openChat(contacts(uc), uc);

        // a one-to-one chat: the agent, the customer and the add button; add agent2 through the agent picker
        s.findViewById(R.id.btnRight0).performClick();
        Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
        ChatMemberActivity m = Robolectric.buildActivity(ChatMemberActivity.class, open).setup().get();
        GridView grid = (GridView) m.findViewById(R.id.grid_view);
        // A one-to-one chat shows three cells: the agent, the customer at position 1 and the add
        // button at position 2.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(uc, name(grid, 1));
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.avatar).performClick();
        Intent add = shadowOf(m).getNextStartedActivityForResult().intent;
        ChangeServiceActivity picker = Robolectric.buildActivity(ChangeServiceActivity.class, add).setup().get();
        // Opened from the member screen, the picker is in add mode.
        assertEquals("添加", ((TextView) picker.findViewById(R.id.bt_change)).getText().toString());
        picker.findViewById(R.id.bt_change).performClick();
        // Confirming before choosing anything only gives a toast asking for the seat type.
        assertEquals("请选择 客服类型", ShadowToast.getTextOfLatestToast());
        choose(picker, "技术", "广东省", "广州市", "李强");
        picker.findViewById(R.id.bt_change).performClick();
        awaitToast("添加客服成功");
        // The picker's result is replayed into the member screen. The new agent then takes
        // position 2, ahead of the add button.
        shadowOf(m).receiveResult(add, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("老李", name(grid, 2));
        m.findViewById(R.id.btnBack).performClick();
        shadowOf(s).receiveResult(open, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        // Once the chat is a group, the transfer option is hidden. It becomes visible again after
        // the group shrinks back to one-to-one.
        assertEquals(View.GONE, s.findViewById(R.id.tv_change_service).getVisibility());

        // the group chat's members: the owner removes agent2, which makes it a one-to-one chat again
        s.findViewById(R.id.btnRight0).performClick();
        open = shadowOf(s).getNextStartedActivityForResult().intent;
        m = Robolectric.buildActivity(ChatMemberActivity.class, open).setup().get();
        grid = (GridView) m.findViewById(R.id.grid_view);
        assertEquals("老李", name(grid, 2));
        // btnRight0 switches the member screen into remove mode. Confirming with nothing selected
        // gives a toast; then position 2 is selected and removed.
        m.findViewById(R.id.btnRight0).performClick();
        m.findViewById(R.id.bt_change).performClick();
        assertEquals("请选择需要删除的客服", ShadowToast.getTextOfLatestToast());
        shadowOf(grid).performItemClick(2);
        m.findViewById(R.id.bt_change).performClick();
        awaitToast("移除客服成功");
        // A count of 3 again means the removed agent's cell was replaced by the add button.
        assertEquals(3, grid.getAdapter().getCount());
        m.findViewById(R.id.btnBack).performClick();
        shadowOf(s).receiveResult(open, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_change_service).getVisibility());
    }

    @Test
    public void transferCustomerToAnotherAgent() throws Exception {
        ServiceCrm agent = login.login("agent1", "123456");
        String uc = customerOf(agent, "转技术人员");
        ServiceChatCRMActivity s = openChat(contacts(uc), uc);
        s.findViewById(R.id.tv_change_service).performClick();
        Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
        ChangeServiceActivity picker = Robolectric.buildActivity(ChangeServiceActivity.class, open).setup().get();
        // Tapping row 2 before row 0 is refused with the seat-type toast.
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(2);
        assertEquals("请选择 客服类型", ShadowToast.getTextOfLatestToast());
        choose(picker, "技术", "广东省", "广州市", "李强");
        picker.findViewById(R.id.bt_change).performClick();
        awaitToast("已经成功转移客服。");
        // The picker's result code and intent are forwarded to the chat, which finishes after a
        // transfer.
        shadowOf(s).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(s.isFinishing());

        // the conversation is agent2's now
        login.login("agent2", "123456");
        CustomerContactActivity theirs = contacts(uc);
        assertEquals("张敏将会话转接给李强", rowText(theirs, uc, R.id.data));
    }

    @Test
    public void customersOrdersAndTheirDetail() throws Exception {
        // The orders need a shop customer, so a user is registered and the shop API is called by
        // GET with their session id. The first order has two of item 101 and goes to nanning; the
        // second has items 104 and 103 and goes to liuzhou.
        TestSupport.chatService();
        TestSupport.register(true);
        AccountService accounts = AndroidApplication.getApplication().getService(AccountService.class);
        String shop = Const.HTML_URL_IP + "/shop/newapi/index.php?sessionID=" + accounts.getSessionIdOfCurrentUser() + "&method=";
        get(shop + "item.cart.add&quantity=2&bl_id=0&item_id=101");
        get(shop + "order.create&name=wang&phone=13800000000&address=nanning");
        get(shop + "item.cart.add&quantity=1&bl_id=0&item_id=104");
        get(shop + "item.cart.add&quantity=1&bl_id=0&item_id=103");
        get(shop + "order.create&name=wang&phone=13800000000&address=liuzhou");
        // The greeting targets the registered user's UC id, so the chat's customer is the one who
        // owns the orders.
        String uc = greet(login.login("agent1", "123456"), accounts.getUcUserIdOfCurrentUser(), "我的订单发货了吗");

        ServiceChatCRMActivity s = openChat(contacts(uc), uc);
        // btnRight1 opens the customer's orders as a plain start, not for a result.
        s.findViewById(R.id.btnRight1).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        CustomerOrderListActivity orders = Robolectric.buildActivity(CustomerOrderListActivity.class, open).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.mlist);
        // The test waits until the adapter reports every order shown. Position 0 is the later
        // order, with 2 lines, address liuzhou, total ¥686.00 and awaiting payment.
        TestSupport.await(() -> ((OrderAdapter) list.getAdapter()).areAllItemsShown());
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("¥686.00", ((TextView) newest.findViewById(R.id.all)).getText().toString());
        assertEquals("待付款", ((TextView) newest.findViewById(R.id.order_type)).getText().toString());

        newest.findViewById(R.id.order_detail_btn).performClick();
        Intent detail = shadowOf(orders).getNextStartedActivityForResult().intent;
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
        assertEquals(((TextView) newest.findViewById(R.id.order)).getText().toString(), ((TextView) d.findViewById(R.id.order)).getText().toString());
        assertEquals("liuzhou", ((TextView) d.findViewById(R.id.address)).getText().toString());
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.mlistview)).getChildCount());
        // The logistics company row is hidden for this order.
        assertEquals(View.GONE, d.findViewById(R.id.tr_logistics_company).getVisibility());
        // Closing the detail sets a result. Replaying that result into the order list makes the
        // list finish.
        d.findViewById(R.id.right_container).performClick();
        shadowOf(orders).receiveResult(detail, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(orders.isFinishing());
    }

    @Test
    public void chatPictureOpensFullScreenAndSaves() throws Exception {
        // External storage is reported as mounted so that saving the picture has somewhere to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceCrm agent = login.login("agent1", "123456");
        String uc = customerOf(agent, "发张照片看看");
        ServiceChatCRMActivity s = openChat(contacts(uc), uc);
        s.findViewById(R.id.pic_upload).performClick();
        s.findViewById(R.id.photo).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        File photo = new File(app.getFilesDir(), "engine.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64×48 PNG. Its width is checked again on the full-screen view to confirm that it
            // shows this picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestSupport.await(() -> "img".equals(last(s).getType()));
        // The sent picture's content is the URL of its upload on the local test server.
        assertTrue(last(s).getContent(), last(s).getContent().startsWith("http://127.0.0.1:18080/"));

        ListView list = (ListView) s.findViewById(R.id.chat_list);
        ServiceChatCRMAdapter chats = (ServiceChatCRMAdapter) TestSupport.adapter(s, R.id.chat_list);
        // The agent's own picture sits in the last row, under image_right.
        chats.getView(chats.getCount() - 1, null, list).findViewById(R.id.image_right).performClick();
        Intent full = shadowOf(s).getNextStartedActivity();
        DisplayImageActivity d = Robolectric.buildActivity(DisplayImageActivity.class, full).setup().get();
        assertEquals(64, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        d.findViewById(R.id.save_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
        d.findViewById(R.id.display_back).performClick();
        assertTrue(d.isFinishing());
    }

    /** The long connection's new messages as the screens use them: the open contact list counts the new message,
     * its notification opens that list, and an open chat takes its customer's messages without a notification. */
    @Test
    public void longConnectionNotifiesAndFeedsTheScreens() throws Exception {
        System.setProperty("backend.hold", "500");
        ServiceCrm agent = login.login("agent1", "123456");
        String uc = customerOf(agent, "你好");
        CustomerContactActivity c = contacts(uc);
        Intent started = null;
        // Robolectric only records started services, so the loop drains every recorded start,
        // keeps the last LongConnectionService intent and runs that service by hand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(LongConnectionService.class.getName())) {
                started = i;
            }
        }
        longConnection = Robolectric.buildService(LongConnectionService.class, started).create().startCommand(0, 1);
        TestSupport.backend().customerMessage(uc, agent.getEnterpriseCode(), "发动机故障灯亮了");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The row's text changing is the proof that the long connection delivered the message. The
        // badge then shows "2": "你好" plus this message.
        TestSupport.await(() -> "发动机故障灯亮了".equals(rowText(c, uc, R.id.data)));
        // Notifications are keyed by the customer's uc hash, and their content intent opens the
        // contact list.
        Notification n = shadowOf(nm).getNotification(uc.hashCode());
        assertEquals("发动机故障灯亮了", shadowOf(n).getContentText().toString());
        assertEquals(CustomerContactActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("2", rowText(c, uc, R.id.msg_number));

        ServiceChatCRMActivity s = openChat(c, uc);
        // Opening the chat cancels that customer's notification. While the chat stays open, new
        // messages appear in it and post no notification.
        assertNull(shadowOf(nm).getNotification(uc.hashCode()));
        TestSupport.backend().customerMessage(uc, agent.getEnterpriseCode(), "在线等");
        TestSupport.await(() -> "在线等".equals(last(s).getContent()));
        assertNull(shadowOf(nm).getNotification(uc.hashCode()));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
