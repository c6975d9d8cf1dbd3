// Stand-in for the Baidu search SDK's POI detail (filled when a search asks for scope 2).
package com.baidu.mapapi.search.core;

public class PoiDetailInfo {
    public int distance;
    public String shopHours, telephone;

    public int getDistance() {
        return distance;
    }

    public String getShopHours() {
        return shopHours;
    }

    public String getTelephone() {
        return telephone;
    }
}
