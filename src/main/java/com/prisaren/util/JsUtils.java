package com.prisaren.util;

/**
 * Actions callable from page JavaScript. Callback parameters carry JavaScript function names that
 * run after the action.
 */
public interface JsUtils {

    /**
     * 弹出对话框
     *
     * @param title
     * @param message
     * @param confirmFun 确定按钮事件函数
     * @param cancelFun  取消按钮事件函数
     */
    void alertDialog(String title, String message, String confirmFun, String cancelFun);

    /**
     * 微信支付
     *
     * @param appId
     * @param partnerId
     * @param prepayId
     * @param nonceStr
     * @param timeStamp
     * @param packageValue
     * @param sign
     */
    void weChatPay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign);

    /**
     * 支付宝支付
     *
     * @param response 加签后的支付请求参数字符串
     */
    void aliPay(String response);

    /**
     * Toast提示文字
     *
     * @param message
     */
    void toast(String message);

    /**
     * 退出软键盘
     */
    void hideSoftInput();

    /**
     * 系统返回事件
     *
     * @param callback 系统返回后执行的js函数名
     */
    void goBack(String callback);

    /**
     * 获取当前登录用户相关信息
     */
    void getLoginInfo();

    /**
     * 获取应用版本
     */
    void getAppVersion();

    /**
     * 截屏调用
     */
    void screenShot();

    /**
     * 退出登录
     */
    void logout();

    /**
     * 跳转到设置页面
     */
    void goSetting();

    /**
     * 分享到第三方
     *
     * @param SharedTitle
     * @param SharedContent
     * @param SharedUrl
     * @param SharedImageUrl
     * @param SharedFlag
     * @param AppHandFunName
     */
    void shareToSocial(String SharedTitle, String SharedContent, String SharedUrl, String SharedImageUrl, String SharedFlag, String AppHandFunName);

    /**
     * 即时通讯
     *
     * @param menderno   接收者ID
     * @param mendername 接收者姓名
     * @param userpic    接收者ICON
     */
    void talkWithIMService(String menderno, String mendername, String userpic);

    /**
     * 即时通讯(新)
     *
     * @param Property
     * @param info
     * @param abtest
     * @param token
     */
    void talkWithIMServiceNew(String Property, String info, String abtest, String token);
}
