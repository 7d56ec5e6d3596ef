/*
 * Full-screen viewer for a list of ImageInfo passed in the launching intent. A ViewPager pages
 * through the images, starting at the given index, and a label shows the current page as
 * position/total. Each page is an ImageView that is built when the pager asks for it and filled by
 * ImageLoader from uriOf, which subclasses override to change the image source. Tapping any page
 * closes the activity.
 */
package com.elneto.sunny.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 预览已选的本地图片: 左右滑动, 从点击的那张开始, 点击图片返回
 */
public class ShowImage extends BaseActivity {
    private ArrayList<ImageInfo> mImages;
    private TextView tvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        // Required extra: getCount and showIndex both read the size of this list.
        mImages = getIntent().getParcelableArrayListExtra("com.elneto.sunny.IMAGES");
        // A missing index defaults to the first image.
        int position = getIntent().getIntExtra("com.elneto.sunny.IMAGE_POSITION", 0);
        tvIndex = (TextView) findViewById(R.id.show_image_index);
        ViewPager pager = (ViewPager) findViewById(R.id.show_image_pager);
        pager.setAdapter(new PagerAdapter() {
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
                // A fresh view is made for each page, and destroyItem removes it again, so the
                // pager holds only the pages near the current one.
                ImageView img = new ImageView(ShowImage.this);
                ImageLoader.getInstance().displayImage(uriOf(mImages.get(position)), img, SunnyApplication.defaultOptions);
                img.setOnClickListener(new View.OnClickListener() {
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
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // The label is set directly because setCurrentItem does not report the page the pager
        // already shows, such as position 0, to onPageSelected.
        pager.setCurrentItem(position);
        showIndex(position);
    }

    /** 本地图片的地址; ShowImage3 显示网络图片 */
    protected String uriOf(ImageInfo image) {
        return image.getPrefixLocalPath();
    }

    private void showIndex(int position) {
        // The index shown starts at 1: position 2 with 5 images gives 3/5.
        tvIndex.setText((position + 1) + "/" + mImages.size());
    }
}
