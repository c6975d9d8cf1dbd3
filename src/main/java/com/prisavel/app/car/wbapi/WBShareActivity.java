/*
 * An empty subclass of Umeng's Weibo share callback activity; all of its behavior is inherited.
 */
package com.prisavel.app.car.wbapi;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
