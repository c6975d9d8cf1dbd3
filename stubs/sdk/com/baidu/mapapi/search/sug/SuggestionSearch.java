// Stand-in for the Baidu place suggestion service: POIs of the data file (sdkstub.PoiStore) in the
// city whose name or tags hold the typed words, answered on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

import sdkstub.Geo;
import sdkstub.PoiStore;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption o) {
        final SuggestionResult result = new SuggestionResult();
        result.suggestions = new ArrayList<>();
        for (PoiStore.Poi p : PoiStore.page(PoiStore.search(o.city, null, 0, o.keyword), 0, 10)) {
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = p.name;
            info.address = p.address;
            double[] bd = Geo.gcjToBd(p.lat, p.lng);
            info.pt = new LatLng(bd[0], bd[1]);
            result.suggestions.add(info);
        }
        final OnGetSuggestionResultListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onGetSuggestionResult(result);
                }
            });
        }
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
