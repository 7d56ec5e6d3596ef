/*
 * Shows a two-page transfer list, with uploads in progress on page 0 and finished uploads on page
 * 1, and runs a selection mode shared by both pages. onCreate binds the views and sizes the tab
 * indicators. It then builds or recovers the two fragments, registers them with SyncManager
 * through weak references and feeds them to a FragmentPagerAdapter backed by fragmentList. The
 * popup opened by publish puts the current page into selection mode, locks paging and records that
 * page's fragment as the DeleteInterface target; the cancel, delete and pause buttons leave the
 * mode through cancelOnClick. Button handlers pick their fragment by pager.getCurrentItem().
 */
package com.elneto.sunny.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.fragment.UpFinishFragment;
import com.elneto.sunny.fragment.UpLoadingFragment;
import com.elneto.sunny.interfacepackage.OnChooseCountListener;
import com.elneto.sunny.utils.DensityUtil;
import com.elneto.sunny.views.UploadViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输列表页面（上传中 / 已完成）
 */
public class TransmissionActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener,OnChooseCountListener {
	private TextView name;
	private TextView choose_count;
	private TextView tvLoading;
	private TextView tvFinish;
	private UploadViewPager pager;
	private Button btCancel;
	private Button btDelete;
	private Button btCheckAll;
	private Button btNoCheck;
	private Button btPause;
	private  View btline;
	private PopupWindow popupWindow, popupWindow2;
	private View tab1, tab2;
	private View container_publish;
	private View back;
	private View top_bar;
	private View flDelete;
	
	/**
	 * Set from the popup's select entry to the fragment of the page being edited. It stays null
	 * until selection mode is first entered, and then the delete button only leaves selection
	 * mode.
	 */
	private DeleteInterface  deleteInterface;
	
	/**
	 * SyncManager receives these weak references. The fragments stay reachable because
	 * fragmentList holds them strongly until onDestroy clears it.
	 */
	private  WeakReference<UpLoadingFragment>  upLoadingFragment;
	private  WeakReference<UpFinishFragment> upFinishFragment;

	/**
	 * Backs ViewPagerAdapter, with the uploading fragment at position 0 and the finished one at 1.
	 * If either fragment could not be obtained, the list is shorter and the pager shows fewer
	 * pages.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private ViewPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmission);
		findViews();
		initView();
	}

	private void findViews() {
		name = (TextView) this.findViewById(R.id.name);
		choose_count = (TextView) this.findViewById(R.id.choose_count);
		tvLoading = (TextView) this.findViewById(R.id.tvLoading);
		tvFinish = (TextView) this.findViewById(R.id.tvFinish);
		pager= (UploadViewPager) this.findViewById(R.id.viewPager);
		tvLoading = (TextView) this.findViewById(R.id.tvLoading);
		tvFinish = (TextView) this.findViewById(R.id.tvFinish);

		tab1 = this.findViewById(R.id.tab1);
		tab2 = this.findViewById(R.id.tab2);
		container_publish = this.findViewById(R.id.container_publish);
		btCancel = (Button) this.findViewById(R.id.btCancel);
		btCheckAll = (Button) this.findViewById(R.id.btCheckAll);
		back = this.findViewById(R.id.back);
		flDelete = this.findViewById(R.id.flDelete);
		btDelete = (Button) this.findViewById(R.id.btDelete);
		btNoCheck = (Button) this.findViewById(R.id.btNoCheck);
		btPause = (Button) this.findViewById(R.id.btPause);
		btline=this.findViewById(R.id.btline);
		top_bar = this.findViewById(R.id.top_bar);
		// Each tab indicator spans half the screen width, for example 540 px on a 1080 px wide
		// display, with a fixed height of 5 px.
		int width = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth() / 2;
		ViewGroup.LayoutParams lp = tab1.getLayoutParams();
		lp.width = width;
		lp.height = 5;
		tab1.setLayoutParams(lp);

		ViewGroup.LayoutParams lp2 = tab2.getLayoutParams();
		lp2.width = width;
		lp2.height = 5;
		tab2.setLayoutParams(lp2);
	}

	/**
	 * Fragments are created, or after a recreation taken back from the FragmentManager that
	 * restored them under the pager's tags, and handed to SyncManager before the adapter is built,
	 * so sync callbacks can reach the same instances the pager shows.
	 */
	private void initView() {
	    SyncManager sm = SyncManager.getInstance();
		try{
		    // FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
		    // id>:<position>", so these lookups find instances restored from saved state.
		    Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
		    upLoadingFragment = new WeakReference<UpLoadingFragment>(restored != null ? (UpLoadingFragment) restored : UpLoadingFragment.newInstance());
		    restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
		    upFinishFragment = new WeakReference<UpFinishFragment>(restored != null ? (UpFinishFragment) restored : UpFinishFragment.newInstance());
		    //sm的setListener方法,传入上面的两个fragment对象.
		}catch (Exception e){
			// If a lookup or cast fails, the references assigned before it are kept and the rest
			// stay null. SyncManager then receives null for those, and the checks below leave
			// those pages out of the list.
			Log.e("初始化fragment",e.toString());
		}
		sm.setListener(upLoadingFragment,upFinishFragment);
		if (upLoadingFragment != null && upLoadingFragment.get() != null){
			fragmentList.add(upLoadingFragment.get());
		}
		if (upFinishFragment != null && upFinishFragment.get() != null){
			fragmentList.add(upFinishFragment.get());
		}
		// setAdapter reads getCount, so fragmentList must be filled before the adapter is
		// attached.
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		tvLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pager.setCurrentItem(0);
			}
		});
		tvFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pager.setCurrentItem(1);
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves selection mode on the current page: the checkboxes are hidden first, then
				// cancelOnClick restores the normal bar and clears check-all.
				if(pager.getCurrentItem() == 0){
					if(upLoadingFragment != null && upLoadingFragment.get() != null)
					upLoadingFragment.get().setShowCheck(false);
					cancelOnClick(0);
				}else if(pager.getCurrentItem() == 1){
					if(upFinishFragment != null && upFinishFragment.get() != null)
					upFinishFragment.get().setShowCheck(false);
					cancelOnClick(1);
				}
			}
		});
		
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//在这里调用Fragment的删除方法.
				if (deleteInterface != null) {
					deleteInterface.setDeleteListener();
				}
				if(pager.getCurrentItem() == 0){
					if(upLoadingFragment != null && upLoadingFragment.get() != null)
					upLoadingFragment.get().setShowCheck(false);
					cancelOnClick(0);
				}else if(pager.getCurrentItem() == 1){
					if(upFinishFragment != null && upFinishFragment.get() != null)
					upFinishFragment.get().setShowCheck(false);
					cancelOnClick(1);
				}
			}
		});
		
		btCheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check-all and no-check swap places, so one of them is visible after either is
				// pressed. checkOnClick starts with check-all shown, and cancelOnClick hides both.
				btNoCheck.setVisibility(View.VISIBLE);
				btCheckAll.setVisibility(View.GONE);
				if(pager.getCurrentItem() == 0){
					if(upLoadingFragment != null && upLoadingFragment.get() != null)
					upLoadingFragment.get().setCheckAll(true);;
				}else if(pager.getCurrentItem() == 1){
					if(upFinishFragment != null && upFinishFragment.get() != null)
					upFinishFragment.get().setCheckAll(true);
				}
			}
		});
		
		btNoCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btNoCheck.setVisibility(View.GONE);
				btCheckAll.setVisibility(View.VISIBLE);
				
				if(pager.getCurrentItem() == 0){
					if(upLoadingFragment != null && upLoadingFragment.get() != null)
					upLoadingFragment.get().setCheckAll(false);
				}else if(pager.getCurrentItem() == 1){
					if(upFinishFragment != null && upFinishFragment.get() != null)
					upFinishFragment.get().setCheckAll(false);
				}
			}
		});
		btPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pause always targets the uploading fragment. checkOnClick shows this button only
				// on page 0, and after stopping, the handler leaves selection mode for that page.
				if(upLoadingFragment != null && upLoadingFragment.get() != null)  {
					upLoadingFragment.get().stop();
					upLoadingFragment.get().setShowCheck(false);
				}
				cancelOnClick(0);
			}
		});
	}
	
	public  void  setDeleteInterfaceListener(DeleteInterface deleteInterface){
		this.deleteInterface = deleteInterface;
	}

	@Override
	public void setChooseCount(int counts) {
		choose_count.setText("已选中"+counts+"个");
	}

	private class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Positions map straight to list indices, and the pager asks only for positions below
			// getCount.
			return fragmentList.get(arg0);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}

	public void publish2(View view) {

	}

	/**
	 * Opens a drop-down menu below the tapped view, whose select entry switches the current page
	 * into selection mode.
	 */
	public void publish(View view) {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popu_menu2, null);
		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 需要设置一下此参数，点击外边可消失
		popupWindow
				.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(view);

		View tvCheck = contentView.findViewById(R.id.tvCheck);

		tvCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() == 0) {
					// The delete target is set before the null check, so it is null if the
					// fragment was not obtained; the delete button checks for that.
					setDeleteInterfaceListener(upLoadingFragment.get());//设置删除接口.
					if(upLoadingFragment != null && upLoadingFragment.get() != null)
					upLoadingFragment.get().setShowCheck(true);
					checkOnClick(0);
				} else if (pager.getCurrentItem() == 1) {
					setDeleteInterfaceListener(upFinishFragment.get());//设置删除接口.
					if(upFinishFragment != null && upFinishFragment.get() != null)
					upFinishFragment.get().setShowCheck(true);
					checkOnClick(1);
				}
				// Disabling swipe and tab taps keeps pager.getCurrentItem() fixed while selection
				// mode is on, so every button handler keeps acting on the fragment chosen here.
				pager.setScanScroll(false);
				tvLoading.setClickable(false);
				tvFinish.setClickable(false);
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Leaves selection mode. It restores the title, the back and menu controls, the pink bar,
	 * paging and tab taps, hides the bottom action row, and clears check-all on the given page (0
	 * is uploading, 1 is finished).
	 */
	private void cancelOnClick(int page){
		name.setVisibility(View.VISIBLE);
		choose_count.setVisibility(View.GONE);
		pager.setScanScroll(true);
		tvLoading.setClickable(true);
		tvFinish.setClickable(true);
		back.setVisibility(View.VISIBLE);
		container_publish.setVisibility(View.VISIBLE);
		btCancel.setVisibility(View.GONE);
		btCheckAll.setVisibility(View.GONE);
		flDelete.setVisibility(View.GONE);
		btNoCheck.setVisibility(View.GONE);
		top_bar.setBackgroundResource(R.color.sunny_theme_color_pink);
		
		// The pager returns to a 90 dp top margin with no bottom margin, giving back the 50 dp
		// that checkOnClick reserves at the bottom.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, DensityUtil.dip2px(getApp(), 90.0F), 0, 0);
		pager.setLayoutParams(layoutParams);
		
		if(page == 0){
			if(upLoadingFragment != null && upLoadingFragment.get() != null){
                upLoadingFragment.get().setCheckAll(false);
			}
		}else if(page == 1){
			if(upFinishFragment != null && upFinishFragment.get() != null){
				upFinishFragment.get().setCheckAll(false);
			}	
		}
	}
	
	/**
	 * Enters selection mode. It swaps the title for the chosen count and shows cancel, check-all
	 * and the delete row on a gray bar; the pause button and its divider appear only on page 0.
	 */
	private void checkOnClick(int page){
		name.setVisibility(View.GONE);
		choose_count.setVisibility(View.VISIBLE);
		back.setVisibility(View.GONE);
		container_publish.setVisibility(View.GONE);
		btCancel.setVisibility(View.VISIBLE);
		btCheckAll.setVisibility(View.VISIBLE);
		flDelete.setVisibility(View.VISIBLE);
		btNoCheck.setVisibility(View.GONE);
		top_bar.setBackgroundResource(R.color.font_gray);
		if(page == 0){
			btPause.setVisibility(View.VISIBLE);
			btline.setVisibility(View.VISIBLE);
		}else if(page == 1){
			btPause.setVisibility(View.GONE);
			btline.setVisibility(View.GONE);
		}
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The 50 dp bottom margin keeps the pager clear of the action row shown in selection mode,
		// and dip2px converts both margins for the screen density.
		layoutParams.setMargins(0, DensityUtil.dip2px(getApp(), 90.0F), 0, DensityUtil.dip2px(getApp(), 50.0F));
		pager.setLayoutParams(layoutParams);
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Only the selected tab shows its underline and pink text, and the other tab gets black
		// text.
		if (position == 0) {
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
			tvLoading.setTextColor(getResources().getColor(
					R.color.sunny_theme_color_pink));
			tvFinish.setTextColor(getResources().getColor(R.color.black));

		} else if (position == 1) {
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);
			tvLoading.setTextColor(getResources().getColor(R.color.black));
			tvFinish.setTextColor(getResources().getColor(
					R.color.sunny_theme_color_pink));
		}
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	//定义删除接口
	public  interface  DeleteInterface {
		void  setDeleteListener();
	}

	@Override
	protected void onDestroy() {
		// Clearing the list and references lets the fragments go. The weak references held by
		// SyncManager do not keep them alive.
		upFinishFragment = null;
		upLoadingFragment = null;
		fragmentList = null;
		super.onDestroy();
	}
}
