// Stand-in for the Baidu map SDK's MapStatus: centre, its screen point (middle of the MapView) and zoom.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

    public LatLng target = new LatLng(39.915, 116.404);
    public final Point targetScreen = new Point();
    public float zoom = 12;
}
