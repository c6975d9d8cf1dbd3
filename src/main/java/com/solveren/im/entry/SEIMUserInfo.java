/*
 * Holds one user's roster entry as public serializable fields: identity, display names, presence,
 * group and user ids, and an optional vCard.
 */
package com.solveren.im.entry;

import java.io.Serializable;

/**
 * 描述：用户信息对象UserInfo
 */
public class SEIMUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户id
     * 用于标示每一个用户
     */
    public String userJid;

    /**
     * 用户名称
     */
    public String userName;
    
    /**
     * 备注名称
     */
    public String remarkName;

    /**
     * 角色信息名称
     */
    public String identityName;

    /**
     * 隶属的企业信息名称
     */
    public String entryTypeName;

    /**
     * 用户在线状态
     */
    public String presence;

    /**
     * 用户状态模式
     */
    public String mode;

    /**
     * 分组id
     */
    public int gid;

    /**
     * 用户id
     */
    public int uid;

    /**
     * VCard属性，用户名片信息，V_CARD节点内容
     */
    public SEIMVCard imVCard;

    @Override
    public String toString() {
        // Used for logging. It leaves out gid, uid and imVCard, so those have to be inspected
        // separately.
        return "jid=" + userJid +
                ", userName=" + userName + " remarkName=" + remarkName + " , identityName=" + identityName + ", entryTypeName=" + entryTypeName +
                ", presence=" + presence + ", mode=" + mode;
    }
}
