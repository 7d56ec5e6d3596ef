/*
 * Builds one page per title from three parallel arrays and places them in a ViewPager; only the
 * last page shows the start button, which opens LoginActivity.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.adapter.ExpressionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次启动的引导页：滑到最后一页，点击按钮进入登录页面
 */
public class GuideViewPage extends BaseActivity {
	/**
	 * IMAGES, TITLES and TEXTS are read by the same index and the loop runs over TITLES.length, so
	 * the other two arrays must be at least as long.
	 */
	private static final int[] IMAGES = {R.drawable.icon_logo, R.drawable.chengzhang, R.drawable.ic_launcher};
	private static final String[] TITLES = {"记录成长", "家人共享", "开始吧"};
	private static final String[] TEXTS = {"用文字、照片、语音和视频\n记下宝贝成长的每一天",
			"邀请家人一起参与\n随时随地看宝贝的成长", "登录后创建宝贝的资料"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_view_page);

		List<View> pages = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < TITLES.length; i++) {
			View page = inflater.inflate(R.layout.guide_page, null);
			((ImageView) page.findViewById(R.id.guide_image)).setImageResource(IMAGES[i]);
			((TextView) page.findViewById(R.id.guide_title)).setText(TITLES[i]);
			((TextView) page.findViewById(R.id.guide_text)).setText(TEXTS[i]);
			pages.add(page);
		}
		// The start view is made visible on the last page only.
		View start = pages.get(pages.size() - 1).findViewById(R.id.guide_start);
		start.setVisibility(View.VISIBLE);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideViewPage.this, LoginActivity.class));
				// finish removes the guide from the back stack, so Back from the login screen does
				// not return here.
				finish();
			}
		});
		((ViewPager) findViewById(R.id.guide_pager)).setAdapter(new ExpressionPagerAdapter(pages));
	}
}
