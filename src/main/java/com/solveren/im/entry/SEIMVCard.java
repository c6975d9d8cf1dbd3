/*
 * Mirrors a Smack VCard as a flat serializable object and converts in both directions. Names,
 * nickname and emails use VCard's own accessors. Title, birthday, homepage, sex, description,
 * mobile and avatar URL travel as named extra fields under the FIELD_ keys. Both converters copy
 * the same set of values, so a card converted out and back keeps them, with userJid carried on the
 * from address.
 */
package com.solveren.im.entry;

import com.solveren.im.Log4j;

import java.io.Serializable;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 描述：用户名片信息对象
 */
public class SEIMVCard implements Serializable {

    /**
     * These keys are the names stored inside the card. Renaming one stops both converters from
     * finding values saved under the old name.
     */
    public static final String FIELD_BDAY = "BDAY";//xs:string
    public static final String FIELD_URL = "URL";//xs:string
    public static final String FIELD_SEX = "SEX";// 性别
    public static final String FIELD_DESC = "DESC";//xs:string 描述
    public static final String FIELD_MOBILE = "MOBILE";//xs:string 手机号
    public static final String FIELD_AVATAR_URL = "AVATAR_URL";// 头像url地址

    public static final String FIELD_TITLE = "TITLE";//xs:string

    private static final long serialVersionUID = 1L;

    public String userJid;

    public String firstName;//first name
    public String middleName;
    public String lastName;//last name
    public String nickName;
    public String avatarUrl;// 用户自定义的头像地址url

    // 职位/头衔
    public String title;

    // 生日
    public String bday;

    // 个人主页地址
    public String url;

    // 性别
    public String sex;

    // 个人描述
    public String desc;

    // 手机号
    public String mobile;

    // 家庭邮箱
    public String emailHome;
    // 工作邮箱
    public String emailWork;


    /**
     * 由Smack库的VCard对象转成SE的SEIMVCard对象
     *
     * @param vCard
     * @return
     */
    public static SEIMVCard convertToSEIMVCard(VCard vCard) {
        // userJid is taken from the card's "from" attribute, matching convertToVCard, and falls
        // back to "to" when the card carries no "from" address.
        SEIMVCard imCard = new SEIMVCard();
        imCard.userJid = vCard.getFrom() != null ? vCard.getFrom() : vCard.getTo();

        imCard.nickName = vCard.getNickName();

        imCard.firstName = vCard.getFirstName();
        imCard.middleName = vCard.getMiddleName();
        imCard.lastName = vCard.getLastName();

        imCard.title = vCard.getField(FIELD_TITLE);
        imCard.bday = vCard.getField(FIELD_BDAY);
        imCard.url = vCard.getField(FIELD_URL);
        imCard.sex = vCard.getField(FIELD_SEX);
        imCard.desc = vCard.getField(FIELD_DESC);
        imCard.mobile = vCard.getField(FIELD_MOBILE);

        imCard.avatarUrl = vCard.getField(FIELD_AVATAR_URL);

        // Emails go through VCard's typed accessors rather than getField, so they do not depend on
        // the FIELD_ keys.
        imCard.emailHome = vCard.getEmailHome();
        imCard.emailWork = vCard.getEmailWork();

        return imCard;
    }

    /**
     * 由SEIMVCard对象转成Smack库的VCard对象
     *
     * @param imCard
     * @return
     */
    public static VCard convertToVCard(SEIMVCard imCard) {
        // A fresh VCard is built on each call, and any field that is null in imCard is passed to
        // its setter as null.
        VCard vcard = new VCard();
        // userJid is written only as the from address; to is not set here, and convertToSEIMVCard
        // reads from first.
        vcard.setFrom(imCard.userJid);

        vcard.setNickName(imCard.nickName);

        vcard.setFirstName(imCard.firstName);
        vcard.setMiddleName(imCard.middleName);
        vcard.setLastName(imCard.lastName);

        vcard.setField(FIELD_TITLE, imCard.title);
        vcard.setField(FIELD_BDAY, imCard.bday);
        vcard.setField(FIELD_URL, imCard.url);
        vcard.setField(FIELD_SEX, imCard.sex);
        vcard.setField(FIELD_DESC, imCard.desc);
        vcard.setField(FIELD_MOBILE, imCard.mobile);

        vcard.setField(FIELD_AVATAR_URL, imCard.avatarUrl);

        vcard.setEmailHome(imCard.emailHome);
        vcard.setEmailWork(imCard.emailWork);

        // Logs the source object through toString between blank debug lines; this has no effect on
        // the returned card.
        Log4j.debug(" ");
        Log4j.debug(" ");
        Log4j.debug(imCard.toString());
        Log4j.debug(" ");
        Log4j.debug(" ");
        return vcard;
    }

    @Override
    public String toString() {
        // Lists every field, unlike SEIMUserInfo.toString, which leaves some out.
        return "SEIMVCard [userJid=" + userJid + ", firstName=" + firstName + ", middleName=" + middleName + ", lastName=" + lastName
                + ", nickName=" + nickName + ", avatarUrl=" + avatarUrl + ", title=" + title + ", bday=" + bday + ", url=" + url
                + ", sex=" + sex + ", desc=" + desc + ", mobile=" + mobile + ", emailHome=" + emailHome + ", emailWork=" + emailWork + "]";
    }
}
