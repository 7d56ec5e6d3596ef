/*
 * Shows a map where the user picks a place and returns its name to the calling screen as the
 * "placeName" extra. The location client takes one device fix, which centers the map and starts a
 * reverse geocode. The reverse geocode's result refills mInfoList, and the list adapter shows that
 * same list. Lifting a finger after moving the map geocodes the screen center again, so the list
 * follows the map. Tapping a row sends back that row's name and closes the screen; cancel sends
 * back an empty name.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.elneto.sunny.R;
import com.elneto.sunny.adapter.LocationListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoosePlaceActivity extends BaseActivity {

	MapView mMapView;
	BaiduMap mBaiduMap;
	LocationClient mLocationClient=null;
	MyBDLocationListner mListner =null;
	BitmapDescriptor mCurrentMarker=null;
	boolean isFirstLoc = true;
	ImageView button;
	/**
	 * Screen point of the map center, read from the map status; the touch handler turns it back
	 * into a LatLng and skips the lookup while it is null.
	 */
	Point mCenterPoint=null;
	GeoCoder mGeoCoder=null;
	ProgressBar mLoadBar;
	ListView mListView;
	LocationListAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; it is cleared and refilled in place so the adapter sees
	 * each new result after notifyDataSetChanged.
	 */
	List<PoiInfo> mInfoList;
	double mLongtitude,mLantitude;
	/**
	 * Point that turnBack returns to: the initial map target at first, then each device fix.
	 */
	LatLng mLoactionLatLng;
	ImageView mSelectImg;
	PoiInfo mCurentInfo;
	
	/**
	 * Forward geocode results are ignored; only reverse results change the list.
	 */
	OnGetGeoCoderResultListener GeoListener = new OnGetGeoCoderResultListener() {
        
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

            try {
                // On a failed lookup the list keeps its previous entries. Any exception
                // while building the list is only printed.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                	Toast.makeText(ChoosePlaceActivity.this, "没有找到检索结果", Toast.LENGTH_SHORT).show();
                }
                else{
                    // Row 0 is always a made-up "current position" entry. Its name is the fixed
                    // label, so its address field holds the first nearby POI's name instead, when
                    // there is one; the item click handler depends on this.
                    mCurentInfo =new PoiInfo();
                    if(result.getPoiList()!=null&&!result.getPoiList().isEmpty())
                        mCurentInfo.address=result.getPoiList().get(0).name;
                    mCurentInfo.location=result.getLocation();
                    mCurentInfo.name="[当前位置]";
                    mInfoList.clear();
                    mInfoList.add(mCurentInfo);
                    if(result.getPoiList()!=null)
                	    mInfoList.addAll(result.getPoiList());
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
	/**
	 * On ACTION_UP only, so one drag gives one lookup rather than one per move event.
	 */
	BaiduMap.OnMapTouchListener touchListener = new BaiduMap.OnMapTouchListener(){

		@Override
		public void onTouch(MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_UP &&mCenterPoint!=null){
				try{
					LatLng currentLatLng = mBaiduMap.getProjection().fromScreenLocation(mCenterPoint);
					mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLatLng));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_activity);
		initView();
	}
	
	private void initView() {
		mMapView =(MapView)findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		
		// Zoom 17 is set before any fix arrives; later fixes only pan the map.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);		
		mBaiduMap.setMapStatus(msu);		
		mBaiduMap.setOnMapTouchListener(touchListener);
		mInfoList=new ArrayList<PoiInfo>();
		// Read right after the zoom update; the re-location button reads both values again.
		mCenterPoint = mBaiduMap.getMapStatus().targetScreen;
		mLoactionLatLng = mBaiduMap.getMapStatus().target;
		
        mBaiduMap.setMyLocationEnabled(true); 	
		
		mLocationClient = new LocationClient(this);
		mListner = new MyBDLocationListner();
		mLocationClient.registerLocationListener(mListner);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll coordinates match the map's LatLng, so a fix can be passed to the map and
		// geocoder unchanged.
		option.setCoorType("bd09ll");
		// A 100 ms scan span asks for repeated fixes, but the listener stops the client after the
		// first usable one.
		option.setScanSpan(100);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

		button = (ImageView)findViewById(R.id.re_location);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarting the client gives one more fix, which recenters the map and refreshes
				// the list through the listener.
				mLocationClient.start();				
				mCenterPoint = mBaiduMap.getMapStatus().targetScreen;
				mLoactionLatLng=mBaiduMap.getMapStatus().target;
			}
		});
				
		//定位工具
		mGeoCoder = GeoCoder.newInstance();
        // The listener is set before the client can deliver a fix, because each fix starts a
        // reverse geocode.
        mGeoCoder.setOnGetGeoCodeResultListener(GeoListener);
		//获取列表
		mListView=(ListView)findViewById(R.id.location_list);
		mListView.setOnItemClickListener(itemClickListener);
		mAdapter = new LocationListAdapter(this, mInfoList);
		mListView.setAdapter(mAdapter);	
		
		mSelectImg=new ImageView(this);
		
	}
	
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Marks the tapped row in the adapter before the screen closes.
			mAdapter.setNotifyTip(position);
			BitmapDescriptor bmp=BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
			
			// Clears the overlays before the map pans to the picked point.
			mBaiduMap.clear();
			PoiInfo info=(PoiInfo)mAdapter.getItem(position);
			LatLng la =info.location;
			MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(la);        
			mBaiduMap.animateMapStatus(u);
			
            Intent placeIntent = new Intent();
            // Row 0's name is the fixed label, so its address field, which holds the first nearby
            // POI's name, is sent instead.
            if(position==0){
                placeIntent.putExtra("placeName", info.address );
            }else{
                placeIntent.putExtra("placeName", info.name );
            }
            // The result goes back with RESULT_OK, and the activity that started this screen reads
            // "placeName".
            setResult(RESULT_OK, placeIntent);
            finish();
		}};
		
    /**
     * A map pan made in code does not pass through the touch listener, so the stored point is
     * geocoded directly.
     */
    public void turnBack(View view) {
        MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(mLoactionLatLng);        
        mBaiduMap.animateMapStatus(u);
        mBaiduMap.clear();
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(mLoactionLatLng));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop location updates, drop the listener and free the geocoder and the map when the
		// screen closes.
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(mListner);
		mGeoCoder.destroy();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
	}
	
	/**
	 * Handles each fix. It shows the point on the my-location layer, stores it in mLoactionLatLng,
	 * pans the map there, starts a reverse geocode and stops the client.
	 */
	private class MyBDLocationListner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Returns early on a null fix or before the map view exists.
			if (location == null || mMapView==null)
				return;
			else{
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true,null);
				mBaiduMap.setMyLocationConfigeration(config);
				mLantitude=location.getLatitude();
				mLongtitude=location.getLongitude();
				
				LatLng currentLatLng = new LatLng(mLantitude, mLongtitude);
				mLoactionLatLng = new LatLng(mLantitude, mLongtitude);

				MapStatusUpdate u=MapStatusUpdateFactory.newLatLng(currentLatLng);        
				mBaiduMap.animateMapStatus(u);
				
				mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLatLng));
				// Stops after one fix, so the map isn't pulled back while the user drags it; the
				// re-location button starts the client again.
				mLocationClient.stop();
			}
		}
	}

	// 返回
	public void back(View v) {
		finish();
	}
	
	/**
	 * Unlike back, which sets no result, this returns RESULT_OK with an empty name so the caller
	 * can clear its place.
	 */
	public void cancel(View v) {
        Intent placeIntent = new Intent();
        placeIntent.putExtra("placeName", "");
        setResult(RESULT_OK, placeIntent);
		finish();
	}

}
