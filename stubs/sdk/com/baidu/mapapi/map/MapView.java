// Stand-in for the Baidu map SDK's MapView: a plain view, no tiles. A drag pans the centre; touches reach BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

    private final BaiduMap mMap = new BaiduMap();
    private float mLastX, mLastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There are no zoom controls. */
    public void showZoomControls(boolean show) {
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /** Nothing is drawn, so there is nothing to resume, pause or free. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mMap.getMapStatus().targetScreen.set(w / 2, h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a drag pans the map here; Baidu's MapView also zooms on a pinch.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            MapStatus status = mMap.getMapStatus();
            status.target = mMap.getProjection().fromScreenLocation(new Point(
                    status.targetScreen.x - Math.round(event.getX() - mLastX),
                    status.targetScreen.y - Math.round(event.getY() - mLastY)));
        }
        mLastX = event.getX();
        mLastY = event.getY();
        mMap.dispatchTouch(event);
        return true;
    }
}
