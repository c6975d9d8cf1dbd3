// Stand-in for the AMap POI search service: searches the POI data file (sdkstub.PoiStore) by keyword,
// type and city, within the bound's radius (nearest first, with distances), pages the hits (pages from 0)
// and answers the listener with code 1000 (success) on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

import sdkstub.PoiStore;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String query, ctgr, city;
        int pageSize = 20, pageNum;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * Ignores the context.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the lookup at once on the calling thread and always reports code 1000, whereas the real
     * search runs in the background over the network and can report error codes.
     */
    public void searchPOIAsyn() {
        double[] center = bound == null ? null : new double[]{bound.center.getLatitude(), bound.center.getLongitude()};
        ArrayList<PoiItem> items = new ArrayList<>();
        for (PoiStore.Poi p : PoiStore.page(PoiStore.search(query.city, center, bound == null ? 0 : bound.radius,
                query.query, query.ctgr), query.pageNum, query.pageSize)) {
            PoiItem item = new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.address);
            if (center != null) item.setDistance(PoiStore.distance(p, center));
            items.add(item);
        }
        final PoiResult result = new PoiResult(query, items);
        final OnPoiSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onPoiSearched(result, 1000);
            }
        });
    }
}
