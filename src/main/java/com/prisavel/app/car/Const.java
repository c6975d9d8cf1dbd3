/*
 * Holds the app's shared constants and the changeable server addresses from which its web-page
 * links are built. Preference keys, database settings, intent keys, request codes and event names
 * are plain constants, while the host fields start empty and are filled by refreshIpConfig. Each
 * page link sits in a private static field with a default computed at class load. refreshIpConfig
 * overwrites those fields, and the public getters read them, some passing the link through
 * addUrlParam or addIdAndType to attach query parameters. Links read before refreshIpConfig runs
 * are the load-time defaults.
 */
package com.prisavel.app.car;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;
import com.prisaren.util.MySharedPreferences;

import java.net.URLEncoder;

public class Const {

    /*
     配置项
     */

    public static boolean SHOW_OBD = true;

    public static final String PRED_LAST_LOGIN_TYPE = "pref_lase_login_type";

    /**
     * These strings serve as preference keys, so changing the text of one makes values already
     * saved under the old text unreachable.
     */
    public static final String PREF_LAST_BIND = "pref_last_bind";
    public static final String PREF_LAST_DRIVING_REPORT = "pref_last_driving_report";
    public static final String PREF_LAST_NOTIFICATION = "pref_last_notification";
    public static final String PREF_LAST_MY_BOOK = "pref_last_mybook_";
    public static final String PREF_LAST_APPLY = "pref_last_apply";
    public static final String PREF_LAST_QUESTIONS = "pref_last_questions";
    public static final String PREF_LAST_FUEL = "pref_last_fuel";
    public static final String PREF_LAST_DIAGNOSE = "pref_last_diagnose";
    public static final String PREF_LAST_CAR_STATE = "pref_last_car_state";
    public static final String PREF_LAST_CAR_MAINTENANCE = "pref_last_car_maintenance";
    public static final String PREF_LAST_UPDATE_VERSION = "pref_last_update_version";
    public static final String PREF_LAST_SERVICE_CENTER = "pref_last_service_center";
    public static final String PREF_LAST_CAR_DETAIL = "pref_last_car_detail";
    public static final String PREF_LAST_VEHICLE_MONITOR = "pref_last_vehicle_monitor";

    public static final String CHAT_LOGGING = "chat_logging";

    public static final int DATABASE_VERSION = 17;
    public static final String DATABASE_NAME = "link_db";
    public static final String APP_FILE_FOLDER_NAME = "ynwl";
    public static final String PREF_NAME = "link_pref";
    public static final String PREF_GUIDE_VERSION = "pref_guide_version";
    public static final String PREF_GUIDE_VERSION_NAME = "pref_guide_version_name";
    public static final String PREF_SPLASH_ICON_ID = "pref_splash_icon_id";

    public static final String SESSION_KEY = "sessionId";
    public static final String RESER_ITEM = "ret_item";
    public static final String TYPE = "type";
    public static final String USERNAME = "userName";
    public static final String KEYWORD = "keyword";
    public static final String PIC = "pic";
    public static final String ISSERVICE = "isService";
    public static final String RECEIVER = "receiver";

    public static final String ENTERPRISE_CODE = "201709270000001";

    public static final String ACTION_REFRESH_CONTACT = "refresh_contact";

    public static final int PAGE_SIZE = 20;

    public static final int ITEM_REQIEST = 100;
    public static final int ITEM_RESULT = 20;
    public static final int PIC_REQIEST = 101;
    public static final int PIC_RESULT = 21;

    /**
     * final fixes only the array reference; any caller can still reassign the elements of these
     * arrays.
     */
    public final static Integer[] AUTO_DIAGNUM = {1000, 1000};
    public final static Integer[] AUTO_SAMPNUM = {1000, 3000, 5000};
    public final static Integer[] AUTO_SAMPTTIMES = {5, 15, 30};

    public static final String DOWNLOAD_DIR_NAME = "Download";
    public static final String CITY_CODE = "weather_city_code.txt";

    // 售后体系
    public static final String SEAT_NAME = "售后";

    public static boolean hideCarReportItem = true;

    // IP
    public static String XMPP_HOST = "";
    /**
     * Stays 0 until refreshIpConfig parses the port string.
     */
    public static int XMPP_PORT = 0;

    /**
     * Both start empty and are set by refreshIpConfig; most links below are prefixed with one of
     * them, so a link built while they are empty is a bare path with no host.
     */
    public static String HTML_URL_IP = "";
    public static String HTML_POINT_URL = "";
    // xmpp服务
    public static String XMPP_HOST_IM = "";
    // 微助手服务
    public static String MESSAGE_HELPER_CLQ_URL = "";
    public static String YNCRM_URL = "";
    // 用户协议、隐私条款、违章页面的服务
    public static String ABOUT_URL_HOST = "https://iov.carportal.example";

    // 刷新URL
    public static void refreshIpConfig(String ipInfo, String port, String ip, String url2, String ipIm,
                                       String ipYncrm) {
        // Rebuilds the page links from the new hosts. The rebuilt paths come straight from
        // HTML_URL_IP without the "/MobileApp" segment the defaults carry, and several fragments
        // gain a "/tag" suffix, e.g. the cart link ends "#/cart/tag" instead of "#/cart".
        XMPP_HOST = ipInfo;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric port; XMPP_HOST
        // has already been replaced by then and every later field keeps its old value.
        XMPP_PORT = Integer.valueOf(port);
        HTML_URL_IP = ip;
        HTML_POINT_URL = url2;
        XMPP_HOST_IM = ipIm;
        MESSAGE_HELPER_CLQ_URL = ipYncrm;
        // SUICHEGOU must be set before QIANGZIYUAN copies it; reversing the two lines would leave
        // QIANGZIYUAN holding the previous link.
        SUICHEGOU = HTML_URL_IP + "/static/YN/H5/index.html#/main/home";
        QIANGZIYUAN = SUICHEGOU;
        // 我的购物车
        WO_GOUWUCHE = HTML_URL_IP + "/static/YN/H5/index.html#/cart/tag";
        // 我的地址
        WO_DIZHI = HTML_URL_IP + "/static/YN/H5/index.html#/address";
        // 我的订单
        WO_ORDER = HTML_URL_IP + "/static/YN/H5/index.html#/main/order";
        // 会员中心
        MEMBER_CENTER = HTML_URL_IP + "/static/YN/H5/index.html#/main/profile";
        // 账户详情
        ACCOUNT_HOME = HTML_URL_IP + "/static/YN/H5/index.html#/persion";
        // 搜索
        SEARCH = HTML_URL_IP + "/static/YN/H5/index.html#/searchbar/tag";
        // 搜索结果 search result
        KEY_SEARCH = HTML_URL_IP + "/static/YN/H5/index.html#/searchresult/tag";
        SIGN_IN = HTML_URL_IP + "/static/YN/H5/index.html#/signIn";
        // 服务点
        FACILITATOR = HTML_POINT_URL + "/sale/H5/mobile/yineng_mobile/fws/index.html?is_new=true";
        // 我的『美容养车』
        MAINTENANCE_PIONEER = HTML_URL_IP + "/static/YN/H5/index.html?act=0#/wbxf/tag";
        // 预约
        BOOK_MAINTENANCE = HTML_URL_IP + "/static/YN/H5/index.html#/wbxfWorkOrder/tag";
        // 『美容养车』主页
        MAINTENANCE_PIONEER_HOME = HTML_URL_IP + "/static/YN/H5/index.html#/main/wbxfHome";
        // 问题反馈
        FEEDBACK = HTML_URL_IP + "/static/YN/H5/index.html#/feedback/tag";
        // 关于我们
        ABOUT = HTML_URL_IP + "/static/YN/H5/index.html#/main/about/tag";
        // 用户协议
        USER_SCHEMA = ABOUT_URL_HOST + "/views/about/UserStatement.htm";
        // 隐私条款
        SECRET_POLICY = ABOUT_URL_HOST + "/views/about/PrivacyStatement.htm";
        // 违章查询
        VIOLATION_QUERY = ABOUT_URL_HOST + "/views/about/weizhang.htm";
        // 违章代缴
        VIOLATION_PAY = ABOUT_URL_HOST + "/views/about/weizhang_daijiao.htm";
        // 商品分类
        GOODS_CATEGORY = HTML_URL_IP + "/static/YN/H5/index.html#/main/classify/tag";
        // 扫描结果
        SCAN_RESULT = HTML_URL_IP + "/static/YN/H5/index.html#/scan";
    }

    /**
     * Evaluated once at class load, while HTML_URL_IP is still empty, so it holds "/MobileApp".
     * Static fields initialise in textual order, so the defaults below all see this value.
     * refreshIpConfig does not recompute it.
     */
    private static String HTML_URL_BASE = HTML_URL_IP + "/MobileApp";

    // 1.随车购
    private static String SUICHEGOU = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/home";
    // 2.抢资源
    private static String QIANGZIYUAN = SUICHEGOU;
    // 3.我的购物车
    private static String WO_GOUWUCHE = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/cart";
    // 4.我的地址
    private static String WO_DIZHI = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/address";
    // 5.我的订单
    private static String WO_ORDER = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/order";
    // 6.会员中心
    private static String MEMBER_CENTER = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/profile";
    // 7.账户详情
    private static String ACCOUNT_HOME = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/persion";
    // 8.搜索
    private static String SEARCH = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/searchbar";
    // 9.搜索结果 search result
    private static String KEY_SEARCH = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/searchresult";
    // 10.签到
    private static String SIGN_IN = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/signIn";
    // 11.服务点
    private static String FACILITATOR = Const.HTML_POINT_URL
            + "/sale/H5/mobile/yineng_mobile/fws/index.html?is_new=true";
    // 12.我的『美容养车』
    private static String MAINTENANCE_PIONEER = Const.HTML_URL_BASE + "/static/YN/H5/index.html?act=0#/wbxf";
    // 13.预约
    private static String BOOK_MAINTENANCE = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/wbxfWorkOrder";
    //14.『美容养车』主页
    private static String MAINTENANCE_PIONEER_HOME = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/wbxfHome";
    //15.问题反馈
    private static String FEEDBACK = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/feedback";
    //16.关于我们
    private static String ABOUT = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/about";
    //17.用户协议
    private static String USER_SCHEMA = "https://iov.carportal.example/views/about/UserStatement.htm";
    //18.隐私条款
    private static String SECRET_POLICY = "https://iov.carportal.example/views/about/PrivacyStatement.htm";
    //19.违章查询
    private static String VIOLATION_QUERY = "https://iov.carportal.example/views/about/weizhang.htm";
    //20.违章代缴
    private static String VIOLATION_PAY = "https://iov.carportal.example/views/about/weizhang_daijiao.htm";
    //21.商品分类
    private static String GOODS_CATEGORY = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/main/classify";
    //22.扫描结果
    private static String SCAN_RESULT = Const.HTML_URL_BASE + "/static/YN/H5/index.html#/scan";

    /**
     * Returns the link from the last refreshIpConfig call, or the load-time default if it has not
     * run.
     */
    public static String getShopUrl() {
        return SUICHEGOU;
    }

    public static String getCartUrl() {
        return WO_GOUWUCHE;
    }

    /**
     * The only getter that goes through addIdAndType, so the order link carries sessionId or
     * actId, plus apptype=0.
     */
    public static String getMyOrderUrlWithSession() {
        return addIdAndType(WO_ORDER);
    }

    public static String getMemberCenterUrl() {
        return MEMBER_CENTER;
    }

    public static String getAccountHomeUrl() {
        return ACCOUNT_HOME;
    }

    /**
     * A null keyword gives the bare search page. Any other value, even an empty one, gives the
     * results page. For "a b" after a refresh, the result is
     * ".../index.html?from=phone&keyword=a+b#/searchresult/tag", because addUrlParam keeps the
     * parameters ahead of the fragment.
     */
    public static String getSearchUrl(String keyWord) {
        if (keyWord == null) {
            return SEARCH;
        } else {
            String url = addUrlParam(KEY_SEARCH, "from", "phone");
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into "+".
            return addUrlParam(url, KEYWORD, URLEncoder.encode(keyWord));
        }
    }

    public static String getSignInUrl() {
        return SIGN_IN;
    }

    public static String getFacilitatorUrl() {
        return FACILITATOR;
    }

    public static String getMaintenancePioneer() {
        return MAINTENANCE_PIONEER;
    }

    public static String getMaintenancePioneerHome() {
        return MAINTENANCE_PIONEER_HOME;
    }

    /**
     * serviceId is appended as given, with no encoding here.
     */
    public static String getBookMaintenanceWithServiceId(String serviceId) {
        return addUrlParam(BOOK_MAINTENANCE, "serviceId", serviceId);
    }

    public static String getFeedbackUrl() {
        return FEEDBACK;
    }

    public static String getAboutUrl() {
        return ABOUT;
    }

    /**
     * These four links use literal hosts until refreshIpConfig rebuilds them from ABOUT_URL_HOST.
     */
    public static String getUserSchemaUrl() {
        return USER_SCHEMA;
    }

    public static String getSecretPolicyUrl() {
        return SECRET_POLICY;
    }

    public static String getViolationQuery() {
        return VIOLATION_QUERY;
    }

    public static String getViolationPay() {
        return VIOLATION_PAY;
    }

    public static String getGoodsCategoryUrl() {
        return GOODS_CATEGORY;
    }

    /**
     * Unlike getSearchUrl there is no null check, so keyWord must be non-null before it reaches
     * URLEncoder.encode.
     */
    public static String getScanResultUrl(String keyWord) {
        return addUrlParam(SCAN_RESULT, "qrCode", URLEncoder.encode(keyWord));
    }

    public static final String XMPP_IDENTITY = "mobilephone";

    private static final String MALL = "file:///android_asset/html/index.html";

    public static final String APP_TYPE_KEY = "apptype";
    public static final String APP_TYPE_VALUE = "0";

    public static final String ACT_KEY = "actId";

    public static final String XMPP_HOST_NAME = "imdev.example";
    /**
     * Built at compile time by prefixing "mucMgr." to XMPP_HOST_NAME.
     */
    public static final String XMPP_HANDLE_ADDR = "mucMgr" + "." + XMPP_HOST_NAME;

    /**
     * These four have no initialiser, so they are null until something assigns them.
     */
    public static String API_MAIN;
    public static String API_PUBLISH;

    public static String UPLOAD_OBD_PATH;
    public static String UPLOAD_SHARE_PATH;
    //车辆服务端口
    public static final int OBD_SERVER_PORT = 8111;
    /**
     * Anchored match of 7 or 8 characters: one from the first set or A–Z, one A–Z, an optional one
     * from the second set, four from A–Z/0–9, then one from A–Z/0–9 or the trailing set. Lowercase
     * letters never match.
     */
    public static String PLATE_PATTERN = "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}[警京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼]{0,1}[A-Z0-9]{4}[A-Z0-9挂学警港澳]{1}$";

    /**
     * Tags a link with the caller's identity: the logged-in user's session id if there is one,
     * otherwise a persistent anonymous actId. apptype=0 is appended in both cases.
     */
    public static String addIdAndType(String url) {
        String id = AndroidApplication.getApplication().getService(AccountService.class).getSessionIdOfCurrentUser();
        // An empty or null session id counts as logged out.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "ACCOUNT_CACHE");
            String actId = sp.getString(ACT_KEY, null);
            if (actId == null) {
                // Math.random() is in [0,1), so (r*9+1)*10000 lies in [10000,100000) and the cast
                // gives a 5-digit id, e.g. r=0.5 gives 55000.
                actId = String.valueOf((int) ((Math.random() * 9 + 1) * 10000));
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(ACT_KEY, actId);
                // Storing the id means later anonymous calls reuse the same actId instead of
                // drawing a new one.
                MySharedPreferences.preferencesCommit(editor);
            }
            url = Const.addUrlParam(url, ACT_KEY, actId);
        } else {
            url = Const.addUrlParam(url, SESSION_KEY, id);
        }
        // Runs for both branches, so every result ends with two added parameters: one identity key
        // and apptype.
        return Const.addUrlParam(url, Const.APP_TYPE_KEY, Const.APP_TYPE_VALUE);
    }

    /**
     * Inserts key=value into the query part, ahead of any "#" fragment, keeping existing
     * parameters. The value is appended as given, so encoding is the caller's job. An empty url
     * yields "?key=value", and a null url throws from indexOf.
     */
    public static String addUrlParam(String url, String key, String value) {
        int hashIndex = url.indexOf("#");
        int questIndex = url.indexOf("?");
        String baseUrl = url;
        StringBuilder params = new StringBuilder();
        String hashVal = "";
        // The base is everything before the first "?" or "#", whichever comes first.
        if (questIndex >= 0 || hashIndex >= 0) {
            int rootEndIndex = url.length();
            if (questIndex >= 0) {
                rootEndIndex = questIndex;
            }
            if (hashIndex >= 0 && hashIndex < rootEndIndex) {
                rootEndIndex = hashIndex;
            }
            baseUrl = url.substring(0, rootEndIndex);
        }
        if (questIndex >= 0) {
            // An existing query runs from "?" up to a later "#" or to the end, e.g.
            // "p?act=0#/wbxf" plus serviceId=5 gives params "?act=0&serviceId=5".
            params.append(url.substring(questIndex, (hashIndex >= 0 && hashIndex > questIndex) ? hashIndex : url.length())).append("&");
        } else {
            params.append("?");
        }
        params.append(key).append("=").append(value);
        if (hashIndex >= 0) {
            // The fragment runs from "#" up to a later "?" or to the end. So "a#/x?y=1" plus k=v
            // becomes "a?y=1&k=v#/x", with the query moved ahead of the fragment.
            hashVal = url.substring(hashIndex,
                    (questIndex >= 0 && questIndex > hashIndex) ? questIndex : url.length());
        }
        // For "h/index.html#/main/order" with sessionId=S, the result is
        // "h/index.html?sessionId=S#/main/order".
        return baseUrl + params.toString() + hashVal;
    }

    /**
     * Plain event-name strings; nothing in this class reads them.
     */
    public static final String EVENT_MAIN_HOME = "main_home";
    public static final String EVENT_MAIN_WORRIES_FREE = "main_worries_free";
    public static final String EVENT_MAIN_SERVICE = "main_service";
    public static final String EVENT_MAIN_ME = "main_me";
    public static final String EVENT_MAIN_MALL = "main_mall";

    public static final String EVENT_HOME_ELITE_RECOMMEND = "home_elite_recommend";
    public static final String EVENT_HOME_WBXF = "home_wbxf";
    public static final String EVENT_HOME_HPGC = "home_hqgc";
    public static final String EVENT_HOME_CYSQ = "home_cysq";
}
