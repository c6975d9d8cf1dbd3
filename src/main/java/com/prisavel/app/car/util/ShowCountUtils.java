package com.prisavel.app.car.util;

import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;

public class ShowCountUtils {

    public static void updateMessageCount(TextView tvMessageCount, boolean ellipse, boolean changeVisibility, MessageInfoType... msgType) {
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        NotificationService notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        long msgCount = 0;

        if(accountService.currentUser() != null){
            msgCount = notificationService.getUnReadCount(accountService.getAccountNumSmartly(), msgType);
        }

        updateCount(tvMessageCount, ellipse, changeVisibility, msgCount);
    }

    public static void updateCount(TextView tvCount, boolean ellipse, boolean changeVisibility, long count) {

        //更新View
        tvCount.setText(ellipse && count > 99 ? "99+" : String.valueOf(count));
        if (changeVisibility) {
            if (count > 0) {
                tvCount.setVisibility(View.VISIBLE);
            } else {
                tvCount.setVisibility(View.GONE);
            }
        }
    }
}
