// Stand-in for the Baidu search SDK's ReverseGeoCodeResult.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    private final LatLng mLocation;
    private final List<PoiInfo> mPoiList;

    ReverseGeoCodeResult(LatLng location, List<PoiInfo> poiList) {
        mLocation = location;
        mPoiList = poiList;
    }

    public List<PoiInfo> getPoiList() {
        return mPoiList;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
