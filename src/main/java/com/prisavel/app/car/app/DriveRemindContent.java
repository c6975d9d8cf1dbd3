package com.prisavel.app.car.app;

/***
 * 行程提醒的提示内容
 */
public class DriveRemindContent {

    /**
     * 急加速提示
      */
    public static final String URGENT_ACCELERATE = "请对我温柔一点";

    /**
     * 急减速提示
     */
    public static final String URGENT_SLOWDOWN = "您的刹车片损耗严重";

    /**
     * 疲劳驾驶
     */
    public static final String FATIGUE_DRIVING = "长时间驾驶易疲劳，停下歇会儿吧";

    /**
     * 超速行驶
     */
    public static final String OVER_SPEDDING = "您已超速，请减速慢行";

    /***
     * 超转速
     */
    public static final String OVER_ENGINE_SPEED = "发动机超转速，请减油门";

    /***
     * 超速提醒
     */
    public static final String OVER_SPEED_TIME = "";

    /***
     * 怠速状态下熄火
     */
    public static final String CAR_STOPED_AND_ENGINE_UNSTOPPED = "燃油正在浪费";

}
