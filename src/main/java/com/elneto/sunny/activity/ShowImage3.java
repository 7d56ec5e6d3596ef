package com.elneto.sunny.activity;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看成长记录的网络图片: 左右滑动, 从点击的那张开始, 点击图片返回
 */
public class ShowImage3 extends BaseActivity {

	private ArrayList<ImageInfo> mImages;
	private ViewPager mPager;
	private TextView mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image3);
		mImages = getIntent().getParcelableArrayListExtra("com.elneto.sunny.IMAGES");
		if (mImages == null) {
			mImages = new ArrayList<ImageInfo>();
		}
		int position = getIntent().getIntExtra("com.elneto.sunny.IMAGE_POSITION", 0);
		mIndex = (TextView) findViewById(R.id.show_image_index);
		mPager = (ViewPager) findViewById(R.id.show_image_pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mImages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = new ImageView(ShowImage3.this);
				ImageLoader.getInstance().displayImage(mImages.get(position).getUrl(), img, SunnyApplication.defaultOptions);
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(img);
				return img;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		mPager.setCurrentItem(position);
		showIndex(position);
	}

	private void showIndex(int position) {
		mIndex.setText((position + 1) + "/" + mImages.size());
	}
}
