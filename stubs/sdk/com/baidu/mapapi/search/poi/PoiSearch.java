// Stand-in for the Baidu POI search service: searches the POI data file (sdkstub.PoiStore) by keyword,
// city or distance from a BD-09 point (nearest first), pages the hits and answers the listener on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

import sdkstub.Geo;
import sdkstub.PoiStore;

public class PoiSearch {
    private static final int PAGE_CAPACITY = 10;
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption o) {
        // In-city searches always pass scope 1, so these results never carry PoiDetailInfo, and
        // the option has no way to ask for it; the Baidu SDK fills the detail when a request sets
        // scope 2.
        answer(PoiStore.search(o.city, null, 0, o.keyword), null, o.pageNum, 1);
        return true;
    }

    public boolean searchNearby(PoiNearbySearchOption o) {
        double[] center = Geo.bdToGcj(o.location.latitude, o.location.longitude);
        answer(PoiStore.search(null, center, o.radius, o.keyword), center, o.pageNum, o.scope);
        return true;
    }

    private void answer(List<PoiStore.Poi> hits, double[] center, int pageNum, int scope) {
        final PoiResult result = new PoiResult();
        List<PoiInfo> page = new ArrayList<>();
        for (PoiStore.Poi p : PoiStore.page(hits, pageNum, PAGE_CAPACITY)) {
            PoiInfo info = new PoiInfo();
            info.name = p.name;
            info.address = p.address;
            double[] bd = Geo.gcjToBd(p.lat, p.lng);
            info.location = new LatLng(bd[0], bd[1]);
            if (scope == 2) {
                info.poiDetailInfo = new PoiDetailInfo();
                info.poiDetailInfo.distance = center == null ? 0 : PoiStore.distance(p, center);
                info.poiDetailInfo.shopHours = p.hours;
                info.poiDetailInfo.telephone = p.phone;
            }
            page.add(info);
        }
        if (page.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.pois = page;
        }
        final OnGetPoiSearchResultListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onGetPoiResult(result);
                }
            });
        }
    }

    public void destroy() {
        listener = null;
    }
}
