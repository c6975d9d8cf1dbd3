/*
 * Empty subclass of the JPush message receiver that inherits all of its behavior.
 */
package com.prisavel.app.car.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

public class MyMessageReceiver extends JPushMessageReceiver {
}
