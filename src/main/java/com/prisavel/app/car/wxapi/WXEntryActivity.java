/*
 * An empty subclass of Umeng's WeChat callback activity; all of its behavior is inherited.
 */
package com.prisavel.app.car.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
