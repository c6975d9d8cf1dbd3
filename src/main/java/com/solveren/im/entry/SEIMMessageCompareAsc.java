/*
 * Orders messages by plain string comparison of sendtime, which matches time order only for the
 * fixed-width format; a null time sorts first.
 */
package com.solveren.im.entry;

import java.util.Comparator;

/**
 * 描述：按发送时间（yyyy-MM-dd HH:mm:ss）升序排列消息
 */
public class SEIMMessageCompareAsc implements Comparator<SEIMMessage> {

    @Override
    public int compare(SEIMMessage lhs, SEIMMessage rhs) {
        String l = lhs.sendtime == null ? "" : lhs.sendtime;
        String r = rhs.sendtime == null ? "" : rhs.sendtime;
        return l.compareTo(r);
    }
}
