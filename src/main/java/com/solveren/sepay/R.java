package com.solveren.sepay;

public final class R {

    public static final class drawable {
        public static final int alipay = 2130837575;
        public static final int base_back_bg = 2130837592;
        public static final int ic_launcher = 2130837934;
        public static final int shape_reget = 2130838374;
        public static final int wechat = 2130838584;
    }

    public static final class color {
        public static final int bg = 2131623953;
        public static final int black = 2131623955;
        public static final int bluebg = 2131623958;
        public static final int colorAccent = 2131624001;
        public static final int colorPrimary = 2131624002;
        public static final int colorPrimaryDark = 2131624003;
        public static final int fontgrey = 2131624023;
        public static final int greybg = 2131624030;
        public static final int line = 2131624060;
        public static final int line1 = 2131624061;
        public static final int main_orange = 2131624068;
        public static final int white = 2131624190;
    }

    public static final class id {
        public static final int bt_ali = 2131690188;
        public static final int bt_wx = 2131690189;
        public static final int clearPayInfo = 2131690193;
        public static final int iv_back = 2131690119;
        public static final int iv_typelogo = 2131690265;
        public static final int ll_typelist = 2131690121;
        public static final int localSign = 2131690191;
        public static final int payDesc = 2131690761;
        public static final int payIcon = 2131690759;
        public static final int payInfo = 2131690192;
        public static final int payName = 2131690760;
        public static final int rl_empty = 2131690123;
        public static final int rv_payType = 2131690122;
        public static final int serviceSign = 2131690190;
        public static final int tv_message = 2131690124;
        public static final int tv_orderMoney = 2131690120;
        public static final int tv_reget = 2131690125;
        public static final int tv_typename = 2131690266;
    }

    public static final class layout {
        public static final int activity_sepay_main = 2130968681;
        public static final int activity_tools = 2130968702;
        public static final int adapter_paytype = 2130968713;
        public static final int pay_list_item = 2130968860;
    }

    public static final class string {
        public static final int app_name = 2131230793;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427332;
    }
}
