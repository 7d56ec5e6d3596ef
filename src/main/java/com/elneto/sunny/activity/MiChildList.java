/*
 * Shows the current user's children in a pull-to-refresh list, starting from the list held in
 * memory and refreshing it from the server with NewDataTask on create and on each pull down.
 * Tapping a row makes that child the selected and default one and returns to MainActivity, and the
 * add button opens MiCreateChildInfo. When the server reports no children, a full-screen guide is
 * shown once, controlled by the "isFirst" preference, and the empty-state image replaces the list.
 */
package com.elneto.sunny.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.sunny.R;
import com.elneto.sunny.adapter.ChildlistAdapter;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.ChildInfo;

import java.util.List;

import org.json.JSONArray;

public class MiChildList extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	// 宝贝列表为空时显示的提示
	private ImageView ll;
	// 导航栏添加按钮
	private RelativeLayout add;
	// 宝贝列表数据
	private List<ChildInfo> childlist;
	/**
	 * Wraps the childlist object itself, so clearing or refilling childlist and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	private ChildlistAdapter adapter = null;
	private PullToRefreshListView lv;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mi_child_list);
		lv = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_child);
		// Only pulling down refreshes, which is why onPullUpToRefresh is empty.
		lv.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		ll = (ImageView) findViewById(R.id.textview_childlist);
		add = (RelativeLayout) findViewById(R.id.childlist_add);

		// 对adapter进行实例化
		try {
			childlist = getCurrentUser().getChildren();
			add.setOnClickListener(this);
			adapter = new ChildlistAdapter(this, childlist);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);

			lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					new NewDataTask().execute();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
				}

			});
			// The first refresh runs on the thread pool and is kept in mNewDataTask so onDestroy
			// can cancel it; tasks started by pulling down are not stored.
			mNewDataTask = new NewDataTask();
			mNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// 没有宝贝时回到主界面
			childlist = getCurrentUser().getChildren();
			if (childlist == null || childlist.size() == 0) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				// 当宝贝列表数据不为空时，进入此界面，对其布局隐藏，显示宝贝列表数据
				ll.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * 导航栏关闭按钮的回调方法
	 * 
	 * @param view
	 */
	public void back(View view) {
		// 判断用户是不是从新加入宝贝界面返回的
		if (MainActivity.ISJOIN) {
			// When MainActivity.ISJOIN is set, leaving this screen explicitly starts MainActivity;
			// in either case this screen then finishes.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private NewDataTask mNewDataTask;

	@Override
	protected void onDestroy() {
		if (mNewDataTask != null) {
			// Cancelling with interruption means onPostExecute is not called, so a late response
			// does not touch views of a destroyed screen.
			mNewDataTask.cancel(true);
		}
		super.onDestroy();
	}

	// 切换宝贝
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 切换宝贝
		ChildInfo child = getApp().getChildren().get(position - 1);
		// The position is shifted by one because the pull-to-refresh list puts its header row at
		// position 0. For example, tapping the first child gives position 1, which is index 0 in
		// the application's child list.
		getApp().setMyChild(position - 1);
		getApp().saveDefaultChild(child.getId());
		Intent intent = new Intent();
		intent.putExtra("click", "click");
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.childlist_add:
			toCreateChildinfo();
			break;
		}

	}

	/**
	 * Finishes after opening the create screen, so returning from it does not land back on this
	 * list.
	 */
	private void toCreateChildinfo() {
		Intent intent = new Intent();
		intent.setClass(this, MiCreateChildInfo.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The system back key follows the same ISJOIN rule as the close button.
		back(null);
	}

	// 更新宝贝列表数据
	private class NewDataTask extends AsyncTask<String, Object, Result> {

		@Override
		protected Result doInBackground(String... params) {
			Result re = null;
			try {

				re = ApiClient.refreshChildlist(getApp());
			} catch (Exception e) {
				// 更新宝贝列表数据失败
				e.printStackTrace();
				// A failed request shows the network error toast. The task then returns null, so
				// onPostExecute only ends the refresh animation.
				publishProgress(e);
			}
			return re;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Toast.makeText(MiChildList.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			try {
				// code的值是12001时，表示服务器返回的宝贝列表为空
				if (result != null && result.getCode().equals("12001")) {
					// 首次引导页
					preferences = getSharedPreferences("isFirst",
							Context.MODE_PRIVATE);
					// A missing flag counts as true, so the guide appears on the first empty
					// result.
					boolean isFirst = preferences.getBoolean("isFirst", true);
					// 实现引导页
					if (isFirst) {
						// 创建全屏dialog
						final Dialog dialog = new Dialog(MiChildList.this,
								R.style.Dialog_Fullscreen);
						// 为dialog设置布局文件全屏
						dialog.setContentView(R.layout.full_screen_dialog);
						// 获取控件
						ImageView iv = (ImageView) dialog
								.findViewById(R.id.full_dialog_button);
						iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								toCreateChildinfo();
							}
						});
						dialog.show();
						// The flag is written as soon as the guide is shown, so it is shown only
						// once for as long as the preference is kept.
						SharedPreferences.Editor editor = preferences.edit();
						// 标记引导页已显示过
						editor.putBoolean("isFirst", false);
						// 提交数据
						editor.commit();
					}
					// 宝贝列表数据为空
					adapter.notifyDataSetChanged();
					// With an empty result the empty-state image replaces the list, and both the
					// local list and the current user's children are cleared.
					ll.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					// 清除宝贝列表的数据
					childlist.clear();
					getApp().getCurrentUser().getChildren().clear();

				} else if (result != null && result.entity != null) {
					// 更新宝贝列表数据成功
					JSONArray child = (JSONArray) result.entity;
					try {
						List<ChildInfo> list = ChildInfo.parse(child);
						// A successful response that parses to no children sends the user to
						// MainActivity instead of showing an empty list.
						if (list.size() == 0) {
							Intent intent = new Intent(MiChildList.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							// The contents are replaced in place so the adapter's reference stays
							// valid.
							childlist.clear();
							childlist.addAll(list);
							adapter.notifyDataSetChanged();
							ll.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							String deleteChild = getIntent().getStringExtra(
									"deleteChild");
							// When opened with the "deleteChild" extra, the first child of the new
							// list becomes the current child.
							if ("deleteChild".equals(deleteChild)) {
								if (list.size() > 0) {
									getApp().setCurrentChild(list.get(0));
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after every outcome, including caught exceptions, so the pull-to-refresh
			// spinner always stops.
			lv.onRefreshComplete();
		}

	}

	/**
	 * Static flag; when it is true, onPause cancels backToast and resets the flag to false.
	 */
	private static boolean FINISH = false;
	Toast backToast;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (FINISH) {
			backToast.cancel();
			FINISH = false;
		}
		super.onPause();
	}
}
