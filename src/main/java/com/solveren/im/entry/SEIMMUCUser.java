/*
 * Groups the parts of a multi-user-chat user element (invite, decline, item, destroy) as optional
 * public fields, each null unless set. The nested SEIMStatus, SEIMJoin, SEIMLeave and SEIMRoomTips
 * classes are standalone holders that no field here refers to.
 */
package com.solveren.im.entry;

import java.util.Set;

/**
 * 描述：邀请消息提醒内容，xml标签内容的封装类
 */
public class SEIMMUCUser {
  /**
   * 被邀请者拒绝，回应的消息status内容
   */
  public static class SEIMStatus {
    /**
     * 房间号
     */
    public String roomId;
    /**
     * 回应的消息的from属性
     */
    public String from;
    /**
     * status的 code集合，
     */
    public Set<Integer> statusCode;

    /**
     * The set is kept by reference, so later changes the caller makes to it show through here;
     * null is accepted as well.
     */
    public SEIMStatus(String roomId, String from, Set<Integer> statusCode) {
      super();
      this.roomId = roomId;
      this.from = from;
      this.statusCode = statusCode;
    }
  }
  /**
   * invite消息
   */
  public SEIMInvite invite;
  /**
   * decline
   */
  public SEIMDecline decline;
  /**
   * item
   */
  public SEIMItem item;
  /**
   * destroy
   */
  public SEIMDestroy destroy;

  public static class SEIMInvite {
    /**
     * This two-argument form leaves to as null.
     */
    public SEIMInvite(String from, String reason) {
      super();
      this.from = from;
      this.reason = reason;
    }

    public SEIMInvite(String from, String to, String reason) {
      super();
      this.from = from;
      this.to = to;
      this.reason = reason;
    }

    public String from;
    public String to;
    public String reason;
  }

  public static class SEIMDecline {
    public SEIMDecline(String from, String to, String reason) {
      super();
      this.from = from;
      this.to = to;
      this.reason = reason;
    }

    public String from;
    public String to;
    public String reason;
  }

  /**
   * Unlike the other parts it has no constructor, so every field starts null and is assigned
   * directly.
   */
  public static class SEIMItem {
    public String actor;
    public String affiliation;
    public String jid;
    public String nickName;
    public String reason;
    public String role;
  }

  public static class SEIMDestroy {
    public SEIMDestroy(String from, String reason) {
      super();
      this.from = from;
      this.reason = reason;
    }

    public String from;
    public String reason;
  }

  // 群组成员加入
  public static class SEIMJoin {
    public String actor;
    public String affiliation;
    public String joinedUserJid;
    public String reason;
    public String roomId; // 房间号
  }

  // 群组成员离开
  public static class SEIMLeave {
    public String actor;
    public String affiliation;
    public String fromUserJid;
    public String leaveUserJid; // 离开的用户
    public String reason;
    public String roomId; // 房间号
  }

  // 群组系统提示消息
  public static class SEIMRoomTips {
    public String desc;
    public String fromUserJid;
    public String roomId; // 房间号
  }

}
