/*
 * Handles JPush broadcast intents and sorts each push by the leading characters of its extra JSON.
 * When a notification arrives, a car-info push starts a background notification query for the
 * current account. A news push is parsed into News items, stored under one new time-stamped index,
 * and reopens OfficialAccountsActivity when its FRONT_STATUS is 1. When a notification is opened,
 * a news push opens that screen, and a car-info push is parsed into a MessageInfo and routed to a
 * screen by its message type. Routing first needs an access token, and without one it returns to
 * the main activity.
 */
package com.prisavel.app.car.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.NotificationListActivity;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NewsService;
import com.prisavel.app.car.service.NotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "pushtest";
    private static final String NEWS_MESSAGE = "news_message";
    private static final String CAR_INFO_MESSAGE = "car_info_message";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // May be null when the push carries no extras; getPushMessageType maps null or empty to no
        // type, so neither branch acts.
        String jpushExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);

        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            if (!TextUtils.isEmpty(jpushExtra)) {
                // The type comes from a plain prefix match on the raw string, so the JSON must
                // start exactly with the expected key order and no whitespace.
                if (CAR_INFO_MESSAGE.equals(getPushMessageType(jpushExtra))) {
                    // The query runs on a new thread so onReceive, which runs on the app's main
                    // thread, is not blocked; any exception is printed and dropped.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
                            NotificationService noticeService = AndroidApplication.getApplication().getService(NotificationService.class);
                            try {
                                noticeService.queryNotification(accountService.getAccountNumSmartly());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    new Thread(runnable).start();
                } else if (NEWS_MESSAGE.equals(getPushMessageType(jpushExtra))) {
                    String newsStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
                    // Null when parsing fails; saveNews treats null like an empty list and stores
                    // nothing.
                    List<News> newsList = getNews(newsStr);
                    saveNews(newsList);

                    // NEW_TASK is needed because a receiver context is not an Activity; CLEAR_TOP
                    // brings an existing instance to the top with the whole push bundle as extras.
                    if(OfficialAccountsActivity.FRONT_STATUS ==1) {
                        Intent resultIntent = new Intent(context, OfficialAccountsActivity.class);
                        resultIntent.putExtras(bundle);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(resultIntent);
                    }
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 打开通知: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            if (NEWS_MESSAGE.equals(getPushMessageType(jpushExtra))) {
                Intent officialIntent = new Intent(context, OfficialAccountsActivity.class);
                officialIntent.putExtras(bundle);
                officialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(officialIntent);
            } else if (CAR_INFO_MESSAGE.equals(getPushMessageType(jpushExtra))) {
                // May be null if parsing fails; openActivityByMsgType then starts nothing for a
                // logged-in user.
                MessageInfo messageInfo = getMessageInfo(jpushExtra);
                openActivityByMsgType(context, messageInfo);
            }
        }
    }

    /**
     * Inserts the index before the items, then stamps every item with the index's pushId so all
     * items of one push share it; null or empty input writes nothing.
     */
    public void saveNews(List<News> newsList) {
        if (newsList == null || newsList.size() == 0) {
            return;
        } else {
            NewsService newsService = AndroidApplication.getApplication().getService(NewsService.class);
            NewsIndex newsIndex = createNewsIndex();
            newsService.insertNewsIndex(newsIndex);
            for (News news : newsList) {
                news.setPushId(newsIndex.getPushId());
                newsService.insertNews(news);
            }
        }
    }

    /**
     * Both fields come from one clock reading: pushId is the epoch milliseconds as a decimal
     * string, and pushTime is the same instant in the Chinese date pattern.
     */
    private NewsIndex createNewsIndex() {
        NewsIndex newsIndex = new NewsIndex();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
        long currentTime = System.currentTimeMillis();
        String nowTimeStr = dateFormat.format(new Date(currentTime));
        newsIndex.setPushId(String.valueOf(currentTime));
        newsIndex.setPushTime(nowTimeStr);
        return newsIndex;
    }

    /**
     * Expects an object root holding jsonNews.news as an array; a non-object root, a missing key
     * or bad JSON throws inside the try and yields null.
     */
    public static List<News> getNews(String jsonStr) {
        List<News> newsList = null;
        try {
            JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(jsonStr);
            JsonNode news = ((ObjectNode) jsonNode).get("jsonNews").get("news");
            newsList = ObjectMapperHelper.getObjectMapper().readValue(news.toString(), new TypeReference<List<News>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newsList;
    }

    //{"jsonNews":{"message":{"CMessageId":...,"CType":...,"CDevCde":...,"CLcnNo":...,"CTitle":...,"CCnt":...,"TCrtTm":"yyyy-MM-dd HH:mm"}}}
    private static MessageInfo getMessageInfo(String jsonStr) {
        MessageInfo info = null;
        try {
            JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(jsonStr);
            // A missing jsonNews makes the chained get throw, which the outer catch turns into a
            // null result.
            JsonNode dataNode = ((ObjectNode) jsonNode).get("jsonNews").get("message");
            if (dataNode != null) {
                info = new MessageInfo();
                // Optional fields fall back to null, except CDevCde and CBusinessId, which fall
                // back to an empty string.
                info.setCMessageId(dataNode.has("CMessageId") ? dataNode.get("CMessageId").asText() : null);
                info.setCTitle(dataNode.has("CTitle") ? dataNode.get("CTitle").asText() : null);
                info.setCCnt(dataNode.has("CCnt") ? dataNode.get("CCnt").asText() : null);
                // CType is read without a has check, so a message lacking it throws and the whole
                // result becomes null.
                info.setMessageType(MessageInfoType.parse(dataNode.get("CType").asText()));
                info.setCDevCde(dataNode.has("CDevCde") ? dataNode.get("CDevCde").asText() : "");
                info.setCLcnNo(dataNode.has("CLcnNo") ? dataNode.get("CLcnNo").asText() : null);
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    // Minute precision only; a value that does not parse falls back to the current
                    // time, but a missing TCrtTm throws and nulls the result.
                    Date TCrtd = format.parse(dataNode.get("TCrtTm").asText());
                    info.setTCrtTm(TCrtd);
                } catch (ParseException e) {
                    e.printStackTrace();
                    info.setTCrtTm(new Date());
                }
                info.setCBusinessId(dataNode.has("CBusinessId") ? dataNode.get("CBusinessId").asText() : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }


    /**
     * A string starting with {"jsonNews":{"message" gives CAR_INFO_MESSAGE, and one starting with
     * {"jsonNews":{"news" gives NEWS_MESSAGE; anything else, including null or empty, gives null.
     */
    private static String getPushMessageType(String jsonString) {
        String pushMessageType = null;
        if (TextUtils.isEmpty(jsonString)) {
            pushMessageType = null;
        } else if (jsonString.startsWith("{\"jsonNews\":{\"message\"")) {
            pushMessageType = CAR_INFO_MESSAGE;
        } else if (jsonString.startsWith("{\"jsonNews\":{\"news\"")) {
            pushMessageType = NEWS_MESSAGE;
        }
        return pushMessageType;
    }

    private static void openActivityByMsgType(Context context, MessageInfo messageInfo) {
        final String accessToken = AndroidApplication.getApplication().getService(AccountService.class).getAccessTokenOfCurrentUser();
        // The token is checked before the message, so a user with no token goes to the main
        // activity even when the message is valid.
        if (TextUtils.isEmpty(accessToken)) {
            AndroidApplication.backToMainActivity(context, false, false);
        } else {
            if (null != messageInfo) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MessageInfoType messageInfoType = messageInfo.getMessageType();
                // FailureAlert passes plate and device code, MaintenanceAlert passes the plate
                // only, and every other type opens the list with a type code: OrderNotice gives 4,
                // TerminalException 1, SafetyAlert 2, anything else 3.
                if (MessageInfoType.FailureAlert == messageInfoType) {
                    intent.setClass(context, FailureAlertActivity.class);
                    intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                    intent.putExtra("CDevCde", messageInfo.getCDevCde());
                } else if (MessageInfoType.MaintenanceAlert == messageInfoType) {
                    intent.setClass(context, CarMaintenanceActivity.class);
                    intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                } else {
                    intent.setClass(context, NotificationListActivity.class);
                    intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                    if (MessageInfoType.OrderNotice == messageInfoType) {
                        intent.putExtra("type", 4);
                    } else if (MessageInfoType.TerminalException == messageInfoType) {
                        intent.putExtra("type", 1);
                    } else if (MessageInfoType.SafetyAlert == messageInfoType) {
                        intent.putExtra("type", 2);
                    } else {
                        intent.putExtra("type", 3);
                    }
                }
                context.startActivity(intent);
            }
        }
    }
}
