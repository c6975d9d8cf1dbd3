// Stand-in for the AMap 2D support map fragment: a support Fragment with an empty view and an AMap.
package com.amap.api.maps2d;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final AMap map = new AMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty layout here, while the real fragment returns its map view.
        return new FrameLayout(getContext());
    }

    public AMap getMap() {
        return map;
    }
}
