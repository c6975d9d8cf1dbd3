// Stand-in for the Baidu texture map view: an empty FrameLayout (inflatable from a layout) owning a BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final BaiduMap map;

    public TextureMapView(Context context) {
        this(context, (BaiduMapOptions) null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this, BaiduMap.MAP_TYPE_NORMAL);
    }

    TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        map = new BaiduMap(this, options == null ? BaiduMap.MAP_TYPE_NORMAL : options.mapType);
    }

    public BaiduMap getMap() {
        return map;
    }
}
