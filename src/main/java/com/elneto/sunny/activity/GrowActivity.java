/*
 * Shows the current child's growth records in a pull-to-refresh list under a header with cover
 * image, avatar, name and age, and lets the user publish, upload a new cover and invite others.
 * onCreate builds the views, then starts GetNewDataTask (first page) and ChildTask (child details)
 * in parallel; scrolling to the list's end starts GetMoreDataTask for the next page, and all three
 * apply their results on the UI thread to the shared mGrows list and the list adapter. While the
 * activity is resumed, a TimerTask checks pending upload batches and the network flag every second
 * and posts codes to a Handler that switches the upload indicator. onActivityResult merges changes
 * reported by the detail screen, uploads a picked or cropped cover image, and forwards a recorded
 * video to PostGrow.
 */
package com.elneto.sunny.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.cn.sharesdk.onekeyshare.OnekeyShare;
import com.duanqu.qupai.editor.EditorResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.adapter.AudioAdapter;
import com.elneto.sunny.adapter.GrowListViewAdapter;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.GrowDetail.GrowComment;
import com.elneto.sunny.bean.LikeInfo;
import com.elneto.sunny.common.Contant;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.receiver.ConnectionChangeReceiver;
import com.elneto.sunny.utils.ClickUtils;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.KeyboardUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for network changes (connectNet/disconnectNet) and for SyncManager upload
 * completion (finished); onDestroy clears both registrations.
 */
public class GrowActivity extends BaseActivity implements
		ConnectionChangeReceiver.OnNetChangeListener, SyncManager.OnUpFinished {
	/**
	 * Singleton shared with the rest of the app; this activity registers as its upload-finished
	 * listener in onResume and clears that registration in onDestroy.
	 */
	private SyncManager sm;
	/**
	 * One Timer thread for the activity's lifetime: onResume schedules a fresh uploadTask on it,
	 * onPause cancels only that task, and only onDestroy cancels the Timer itself.
	 */
	private Timer timer;// 定时器
	private View upLoad; // 上传按钮
	private ImageView ivUpLoad1; // 上传进度图片
	private View upLoading;// 加载更多
	private View ivUpLoad;
	private boolean isLoading = false;
	/** popupWindow状态 */
	private PopupWindow popupWindow;
	private ProgressDialog progressdialog;
	/**
	 * 进入详情发生的request_code
	 */
	public static final int REQUEST_CODE_DETAIL = 2;
	/** 进入发布详情页request_code */
	public static final int REQUEST_CODE_PUBLISH = 1;
	/**
	 * Static, so its value is shared by every instance; setUI reads it and resets it to false.
	 */
	public static boolean ISFROMCLASSMATE = false;
	/**
	 * Incremented by one for each detail-screen result that reports a new like.
	 */
	public int likeCount;
	public int replyCount;
	ChildTask mChildTask;
	ReplyTask mReplyTask;
	/**
	 * The list object returned by getApp().getGrows(); every clear, add and remove in this class
	 * works on that same object, which the list adapter also holds.
	 */
	private List<GrowDetail> mGrows;
	private GrowListViewAdapter mGrowAdapter;
	ImageSourcePopupWindow mImageSourcePop;
	PopImageListener mPopImageListener;
	private PullToRefreshListView mprlGrow;
	private ListView listView;
	private View v;
	private ImageView cover; // 顶部背景图片
	private ImageView avatar; // 顶部宝宝头像
	private ImageView childGender; // 顶部宝宝性别
	private ImageView ivGrowAge;
	private TextView tvChildName, tvChildAge; // 顶部宝宝姓名年龄
	private LinearLayout grow_back;
	private ChildInfo child;
	private TextView growview_title_name;
	private LinearLayout linear;
	private LinearLayout ll_replys;
	private EditText medInput;
	private Button btn_send_comment;
	private View mIvPublish;  //发布按钮
	private View pullUpfooterView;// 底部加载更多
	private View finish_load;// 底部加载更多
	private RelativeLayout rl_header, name_age, refresh_bar,error_layout;// 顶部头像点击整体范围
	/** 上传背景图片task */
	UploadChildBgImageTask mUploadChildBgImageTask;
	static final int UPLOAD_BACKGROUND = 1;
	/**
	 * Only ever assigned UPLOAD_BACKGROUND in this class, so the uploadType checks in
	 * onActivityResult and uploadImage always pass.
	 */
	private int uploadType = UPLOAD_BACKGROUND; // 用于标识更新的背景图片类型
	// 无成长记项目显示内容
	private int[] imgAdd;
	/**
	 * Rows for the placeholder adapter shown when the child has no growth records.
	 */
	private List<Map<String, Object>> listItems;
	private SimpleAdapter simpleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grow);
		sm = SyncManager.getInstance();
		// Starts netState from the connection present at creation; connectNet and disconnectNet
		// keep it current afterwards, and it stays false when there is no active network.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			netState = manager.getActiveNetworkInfo().isAvailable();
		}
		timer = new Timer();
		uploadBatchDao = new UploadBatchDao(getApp());
		// Read before init() because initGrowListView passes child to the list adapter and uses it
		// to pick the header icons.
		child = getApp().getCurrentChild();
		init();
		// Must follow init(): fetchChild and setUI touch views that init() looks up.
		refresh(true);
		// Must follow init(), which assigns mIvPublish; called earlier, attaching the publish
		// click listener would fail on a null view.
		initPopupWindow();
		// 注册网络变化监听
		getApp().getMyReceiver().setActivityNetChangeListener(this);
	}

	/** 初始化PopupWindow */
	private void initPopupWindow() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.post_grow_popup, null);
		TextView takePhoto = (TextView) view.findViewById(R.id.photo);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				Intent i = new Intent(GrowActivity.this, PostGrow.class);
				startActivity(i);
			}
		});
		TextView takeVideo = (TextView) view.findViewById(R.id.video);
		takeVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// The recorder's result comes back to onActivityResult as
				// Contant.REQUEST_CODE_RECORD, which opens PostGrow with the video extras.
				Contant.startRecordActivity(GrowActivity.this,
						Contant.PARENT_DURATION_MAX_LIMIT);
			}
		});

		popupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);// 载入动画
		// A background drawable is set so that the outside-touch and focus settings below let a
		// tap outside dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

		// 设置发布按钮点击时弹出窗体
		mIvPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens below the publish button, shifted 20 px left and 5 px down; a tap while it
				// is open does nothing here.
				if (!popupWindow.isShowing()) {
					popupWindow.showAsDropDown(mIvPublish, -20, 5);
				}
			}
		});
	}

	/**
	 * Receives codes from the timer thread and changes the upload views on the main thread: 0
	 * hides and 1 shows the indicator, 3 and 5 set the online icon, 4 sets the offline icon.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					ivUpLoad.setVisibility(View.GONE);
					break;
				case 1:
					ivUpLoad.setVisibility(View.VISIBLE);
					break;
				case 3:
					ivUpLoad1.setImageResource(R.drawable.upload_list1);
					break;
				case 4:
					ivUpLoad1.setImageResource(R.drawable.upload_list2);
					break;
				case 5:
					ivUpLoad1.setImageResource(R.drawable.upload_list1);
					break;

			}
		}
	};
	private TimerTask uploadTask;
	private UploadBatchDao uploadBatchDao;
	private boolean netState;// 网络状态
	/**
	 * Code 0, sent by finished(), reloads the first page of records; the task is started through
	 * runOnUiThread because an AsyncTask must be started on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGetNewDataTask = new GetNewDataTask();
							mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					break;
			}
		}
	};

	/**
	 * Each call builds a new TimerTask, first run after 1 s and then every 1 s, so it is paired
	 * with the cancel in onPause to keep one task running.
	 */
	private void getUploadTimer() {
		uploadTask = new TimerTask() {
			@Override
			public void run() {
				// Does nothing while no user id is available; the batch count below is a database
				// query run on the timer thread, not the UI thread.
				if (getCurrentUser() != null && getCurrentUser().getUserId() != null) {
					int nums = uploadBatchDao.getUpLoadBatchs(
							getCurrentUser().getUserId()).size();
					// Online: code 3 sets the normal icon, then 1 or 0 shows or hides the
					// indicator by whether batches are pending. Offline: 4 (batches pending) or 5
					// (none) only switches the icon, e.g. 2 pending batches offline sends 4.
					if (netState) {
						handler.sendEmptyMessage(3);
						if (nums > 0) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(0);
						}
					} else {
						if (nums > 0) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(5);
						}
					}
				}
			}
		};
		timer.schedule(uploadTask, 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			// Cancelling the Timer stops its thread and any scheduled task; the field is nulled
			// because a cancelled Timer cannot schedule again.
			timer.cancel();
			timer = null;
		}
		// Unregisters so the app-level receiver and the SyncManager singleton no longer call into
		// this activity once it is destroyed.
		getApp().getMyReceiver().setActivityNetChangeListener(null);
		sm.setOnUpFinishedListener(null);
		super.onDestroy();
	}
	private int mPage = 1;
	GetNewDataTask mGetNewDataTask;

	@Override
	public void finished() {
		Log.e("成长记上传完毕", "刷新界面");
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		// Stops the per-second upload check while the activity is not in front; onResume schedules
		// a new one.
		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}
		super.onPause();
		AudioAdapter.onPause();
		// The popup is dismissed only when the activity is not finishing.
		if (popupWindow != null && this != null && !isFinishing()) {
			popupWindow.dismiss();
		}
		JCVideoPlayerStandard.releaseAllVideos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the per-second upload check and re-registers for upload completion each time
		// the activity comes to the front.
		getUploadTimer();
		sm.setOnUpFinishedListener(this);
		// Read again because the current child can change on another screen (the child list opened
		// from linear), so the title and header follow that choice.
		child = getApp().getCurrentChild();
		growview_title_name.setText(child.getName());
		setChildView();
	}

	/**
	 * Starts a full reload of records and child details, then applies the classmate layout if
	 * ISFROMCLASSMATE is set.
	 */
	public void refresh(boolean progress) {
		fetchChild(progress);
		setUI();
	}

	private GetMoreDataTask getMoreDataTask;

	private void fetchChild(boolean showProgressDialog) {
		// Re-enables loading further pages after a refresh, even when an earlier page was empty.
		isLoading = true;
		if (child != null) {
			// Shows the cached child first; ChildTask redraws the header when fresh details
			// arrive.
			setChildView();
		}
		// GetNewDataTask and ChildTask run in parallel on the thread pool and both may call
		// setAdapter, so whichever finishes last decides which adapter the list shows.
		mGetNewDataTask = new GetNewDataTask();
		mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mChildTask = new ChildTask();
		mChildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Looks up the top-bar views, builds the list, the cover image popup and the placeholder
	 * adapter; onCreate calls it before refresh and initPopupWindow.
	 */
	void init() {
		ivUpLoad = findViewById(R.id.ivUpLoad);
		upLoad = findViewById(R.id.upLoad);
		ivUpLoad1 = (ImageView) findViewById(R.id.ivUpLoad1);
		upLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GrowActivity.this,
						TransmissionActivity.class);
				// UPLOAD_BACKGROUND and REQUEST_CODE_PUBLISH are both 1, so a RESULT_OK return
				// from TransmissionActivity is handled as the publish case in onActivityResult and
				// triggers fetchChild.
				startActivityForResult(intent, UPLOAD_BACKGROUND);
			}
		});
		progressdialog = new ProgressDialog(this);
		mGrows = getApp().getGrows();
		mPopImageListener = new PopImageListener();
		initGrowListView();
		// Must come after initGrowListView, since the popup is given mprlGrow, which that method
		// assigns.
		mImageSourcePop = new ImageSourcePopupWindow(this, mprlGrow, 0, "设置背景");
		grow_back = (LinearLayout) findViewById(R.id.grow_back);
		refresh_bar = (RelativeLayout) findViewById(R.id.refresh_bar);
		growview_title_name = (TextView) findViewById(R.id.growview_title_name);
		linear = (LinearLayout) findViewById(R.id.linear);
		linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GrowActivity.this, MiChildList.class);
				startActivity(intent);
			}
		});
		mIvPublish = (View) findViewById(R.id.publish_grow);

		//没有成长记项目显示内容
		imgAdd = new int[]{R.drawable.no_grows_bg};
		listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imgAdd.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imgAdd", imgAdd[i]);
			listItems.add(map);
		}
		//创建simpleAdapter适配器
		simpleAdapter = new SimpleAdapter(this, listItems, R.layout.list_item_grow_img,   //listitem是每个item的布局
				new String[]{"imgAdd"},   //key
				new int[]{R.id.grow_imgadd});
	}

	void setUI() {
		try {
			getIntent().getStringExtra("fromKidsInfo");
			// Classmate layout: hides the child switcher, shows the back button and hides the
			// publish button.
			if (ISFROMCLASSMATE) {
				linear.setVisibility(View.GONE);
				grow_back.setVisibility(View.VISIBLE);
				mIvPublish.setVisibility(View.INVISIBLE);
				// Reset here so the classmate layout applies to this one call only; later
				// refreshes and later instances use the normal layout unless the flag is set
				// again.
				ISFROMCLASSMATE = false; // 重置
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络连接
	 */
	public void connectNet() {
		// Only the icon is reset here; the indicator's visibility is set again by the next timer
		// tick.
		netState = true;
		if (ivUpLoad1 != null) {
			ivUpLoad1.setImageResource(R.drawable.upload_list1);

		}
	}

	/**
	 * 网络断开
	 */
	public void disconnectNet() {
		netState = false;
		// The icon and indicator change only when the current user has pending batches; with none,
		// only netState changes.
		if (ivUpLoad != null && ivUpLoad1 != null
				&& uploadBatchDao.getUpLoadBatchs(getCurrentUser().getUserId()).size() > 0) {
			Log.e("网络连接断开", "网络连接断开");
			ivUpLoad1.setImageResource(R.drawable.upload_list2);
			ivUpLoad.setVisibility(View.GONE);

		}
	}

	/**
	 * 下拉列表解析
	 */
	@SuppressLint("InflateParams")
	void initGrowListView() {
		mprlGrow = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_notice);
		listView = mprlGrow.getRefreshableView();
		// Over-scroll mode exists from Gingerbread on, so older releases skip this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// Only pull-down refresh is enabled; further pages load through the scroll listener and
		// the footer view instead.
		mprlGrow.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		/** 添加了底部 加载更多的view */
		pullUpfooterView = LayoutInflater.from(this).inflate(
				R.layout.xlistview_footer, null);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);
		upLoading = pullUpfooterView
				.findViewById(R.id.xlistview_footer_content);
		// The footer is added and then hidden; it stays in the list and is shown only while a
		// further page loads or when the end is reached.
		listView.addFooterView(pullUpfooterView);
		pullUpfooterView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 添加上拉 加载更多的功能
				if (scrollState == SCROLL_STATE_IDLE) {
					// getCount includes the header and footer rows, so this holds when the last
					// row, normally the footer, is in view once scrolling stops.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// isLoading here means "more pages may exist". An empty or failed page
						// clears it, and fetchChild sets it again on refresh. No second
						// GetMoreDataTask starts while one is still running.
						if (isLoading && (getMoreDataTask == null || getMoreDataTask.getStatus() == AsyncTask.Status.FINISHED)) {
							pullUpfooterView.setVisibility(View.VISIBLE);
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							getMoreDataTask = new GetMoreDataTask();
							getMoreDataTask
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});
		// Needs the current user's name and the child read in onCreate; ChildTask may later
		// replace this adapter with one built on fresh child details.
		mGrowAdapter = new GrowListViewAdapter(this, mGrows, getApp()
				.getCurrentUser().getName(), child);
		v = View.inflate(this, R.layout.list_item_header_grow, null);
		cover = (ImageView) v.findViewById(R.id.cover_image);
		cover.setOnClickListener(mPopImageListener);
		avatar = (ImageView) v.findViewById(R.id.cover_user_photo);
		childGender = (ImageView) v.findViewById(R.id.tvBabyGender);
		ivGrowAge = (ImageView) v.findViewById(R.id.ivGrowAge);
		// Without a child the default header icons from the layout stay; boy and girl get their
		// own avatars, and any other child is shown as unborn.
		if (child != null) {
			// 设置头像
			if (child.boy()) {
				avatar.setImageResource(R.drawable.boy_df);
				childGender.setImageResource(R.drawable.icon_boy);
				ivGrowAge.setImageResource(R.drawable.icon_age);
			} else if (child.girl()) {
				avatar.setImageResource(R.drawable.girl_df);
				childGender.setImageResource(R.drawable.icon_girl);
				ivGrowAge.setImageResource(R.drawable.icon_age);
			} else {
				// 待产状态
				avatar.setImageResource(R.drawable.boy_df);
				childGender.setImageResource(R.drawable.icon_unborn);
				ivGrowAge.setImageResource(R.drawable.icon_time);
			}
		}
		rl_header = (RelativeLayout) v.findViewById(R.id.rl_header);
		name_age = (RelativeLayout) v.findViewById(R.id.name_age);
		name_age.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GrowActivity.this, MiChildPage.class);
				startActivity(intent);
			}
		});

		rl_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GrowActivity.this, MiChildPage.class);
				startActivity(intent);
			}
		});
		tvChildName = (TextView) v.findViewById(R.id.tvBabyName);
		tvChildAge = (TextView) v.findViewById(R.id.tvBabyAge);
		setChildView();
		// The header is added before setAdapter below, since list views on older Android releases
		// reject header views added after an adapter is set.
		mprlGrow.getRefreshableView().addHeaderView(v);
		String refreshMore = getString(R.string.refresh_more);
		mprlGrow.setRefreshingLabel(refreshMore,
				PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mprlGrow.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mprlGrow.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down refresh reloads both the first page and the child details.
				fetchChild(false);
			}
		});
		mprlGrow.setAdapter(mGrowAdapter);
	}

	/**
	 * 邀请
	 */
	public void invate(View v) {
		// Taps that come too soon after the previous one are ignored, so two share dialogs do not
		// open.
		if (!ClickUtils.isFastDoubleClick()) {
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			String mid = getCurrentUser().getId();
			String url = "http://invite.example/index.php/Home/BabyInvite/index/inviteUser/"
					+ mid;
			String title = "成长记";
			String note = "将宝贝成长的荏苒时光，记录在成长记" + "\n--您的朋友"
					+ getCurrentUser().getName() + "邀请您加入";
			oks.disableSSOWhenAuthorize();
			oks.setDialogMode();
			oks.setTitle(title);
			oks.setTitleUrl(url);
			oks.setText(note);
			// The logo is copied to the image directory first so the file at IMAGE_DIR/logo.png
			// exists when the share dialog reads it.
			ImageUtils.copySDcardLogo(this); // 保存分享用的logo图片
			File file = new File(SunnyApplication.IMAGE_DIR, "logo.png");
			oks.setImagePath(file.getAbsolutePath());
			oks.setUrl(url);
			oks.show(this);
		}
	}

	/**
	 * 获取更多成长记
	 *
	 */
	private class GetMoreDataTask extends
			AsyncTask<Integer, Object, com.elneto.sunny.api.Result> {

		/**
		 * Applies the next page: a non-empty array is appended and advances mPage, while an empty
		 * array, a non-array entity or a null result marks the end and shows finish_load in the
		 * footer.
		 */
		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			if (result != null && result.entity instanceof JSONArray) {
				JSONArray grows = (JSONArray) result.entity;
				try {
					if (grows != null) {
						if (grows.length() > 0) {
							mGrows.addAll(GrowDetail.parse(grows));
							// Advanced only after a successful non-empty page, so a failed request
							// is retried for the same page, e.g. mPage 2 requests page 3 again.
							mPage++;
							mGrowAdapter.notifyDataSetChanged();
							isLoading = true;
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							pullUpfooterView.setVisibility(View.GONE);
						} else {
							// Clearing isLoading stops the scroll listener from requesting more
							// until fetchChild sets it again.
							isLoading = false;
							finish_load.setVisibility(View.VISIBLE);
							upLoading.setVisibility(View.GONE);
							pullUpfooterView.setVisibility(View.VISIBLE);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			mprlGrow.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(Object... values) {

			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {

			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(
				Integer... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// Asks for the page after the last one loaded: right after a refresh mPage is 1,
				// so this requests page 2.
				result = ApiClient.getGrows(getApp(), mPage + 1);
			} catch (Exception ex) {
				publishProgress(ex);
			}
			return result;
		}

	}

	/**
	 * 获取宝宝的最新信息的异步任务类
	 */
	private class ChildTask extends AsyncTask<Void, Object, com.elneto.sunny.api.Result> {
		/**
		 * Set from onProgressUpdate when the request throws; publishProgress runs before the null
		 * result is returned, so the flag is set by the time onPostExecute reads it.
		 */
		boolean failed;
		Context mContext;

		/**
		 * 此处获取最新的孩子信息成功 通知数据适配器更新数据
		 */
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			if (!failed) {
				// Code "20004" carries fresh child details; "20005" means the child was not found,
				// and any other code changes nothing.
				if (result != null && result.entity != null && result.getCode().equals("20004")) {
					try {
						child = ChildInfo.parse((JSONObject) result.entity);
						if (mGrows != null && mGrows.size() > 0) {
							// A new adapter is built so it carries the fresh child object; an
							// empty record list shows the placeholder adapter instead.
							mGrowAdapter = new GrowListViewAdapter(GrowActivity.this,mGrows, getApp().getCurrentUser().getName(), child);
							mprlGrow.setAdapter(mGrowAdapter);
						} else {
							mprlGrow.setAdapter(simpleAdapter);
						}

						if (child != null) {
							setChildView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (result != null && result.entity != null && result.getCode().equals("20005")) {
					Toast.makeText(GrowActivity.this, "未获取到数据，该孩子可能已被删除", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * 发生错误 提示错误信息
		 *
		 */
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				failed = true;
				Toast.makeText(GrowActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * 获取孩子信息
		 */
		@Override
		protected com.elneto.sunny.api.Result doInBackground(Void... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// Runs on a pool thread; failures are reported through publishProgress and leave
				// the result null.
				result = ApiClient.getChild(getApp());
			} catch (Exception ex) {
				ex.printStackTrace();
				publishProgress(ex);
			}
			return result;
		}

	}

	/**
	 * 获取成长记最新信息的异步的任务类
	 *
	 */
	private class GetNewDataTask extends
			AsyncTask<Integer, Object, com.elneto.sunny.api.Result> {
		/**
		 * Never assigned in this class, so the dismiss check in onPostExecute finds it null.
		 */
		ProgressDialog dialog;
		Context mContext;
		boolean mShowProgressDialog;

		/**
		 * 在后台任务执行之前执行显示进入的表示
		 */
		protected void onPreExecute() {
			// The refresh bar stays visible until onPostExecute hides it, whatever the result.
			refresh_bar.setVisibility(View.VISIBLE);
		}

		/**
		 * 判断查询是否成功 若成功 更新数据
		 */
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			refresh_bar.setVisibility(View.GONE);
			if (result != null && result.entity != null) {
				 // "20005" means no records: the shared list is emptied and the placeholder
				 // adapter shown. "16000" replaces the list with the new first page.
				 if (result.getCode().equals("20005")){
					//清空成长记数据
					mGrows.clear();
					mGrowAdapter.notifyDataSetChanged();
					 mprlGrow.setAdapter(simpleAdapter);
				} else if (result != null && result.getCode().equals("16000")) {
					try {
						JSONArray grows = (JSONArray) result.entity;
						if (grows != null) {
							mGrows.clear();
							mGrows.addAll(GrowDetail.parse(grows));
							mGrowAdapter.notifyDataSetChanged();
							 // Setting the growth adapter again also replaces the placeholder
							 // adapter left by an earlier empty load.
							 mprlGrow.setAdapter(mGrowAdapter);

						}
					} catch (Exception e) {
						Log.e("获取成长记最新信息数据解析捕获异常",e.toString());
						e.printStackTrace();
						//无成长记展示内容
						mGrows.clear();
						mGrowAdapter.notifyDataSetChanged();

					}

				}
			}
			// Ends the pull-to-refresh animation on every outcome, including failures.
			mprlGrow.onRefreshComplete();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		/*
		 * 有异常发生
		 *
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				Exception ex = (Exception) values[0];
				ex.printStackTrace();

			}
		}

		/**
		 * 在后台运行 访问网络数据
		 */
		@Override
		protected com.elneto.sunny.api.Result doInBackground(
				Integer... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// Resets paging: the next GetMoreDataTask asks for page 2.
				mPage = 1;
				result = ApiClient.getGrows(getApp(), mPage);
			} catch (Exception e) {
				publishProgress(e);
				e.printStackTrace();
			}
			return result;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PUBLISH && resultCode == RESULT_OK) {
			fetchChild(false);
		} else if (requestCode == REQUEST_CODE_DETAIL && resultCode == RESULT_OK) {
			// 新赞
			boolean isZan = data.getBooleanExtra("isZan", false);
			// A missing extra reads as 1, which passes the > 0 check below and sets the visit
			// count of the matching record to 1.
			int vistorNumber = data.getIntExtra("vistorNumber", 1);

			ArrayList<LikeInfo> likeInfo = (ArrayList<LikeInfo>) data
					.getSerializableExtra("likeInfo");
			// Each block scans the whole list, so every record with the matching id is updated.
			if (isZan) {
				for (GrowDetail g : mGrows) {
					if (data.getStringExtra("id").equals(g.getId())) {
						g.setmIsZan("1");
					}
				}
				likeCount++;
				mGrowAdapter.notifyDataSetChanged();
			}
			// 新赞名单
			if (likeInfo != null && likeInfo.size() > 0) {
				for (GrowDetail g : mGrows) {
					if (data.getStringExtra("id").equals(g.getId())) {
						g.setmLikeName(likeInfo);
					}
				}
				mGrowAdapter.notifyDataSetChanged();
			}
			// 访问量
			if (vistorNumber > 0) {
				for (GrowDetail g : mGrows) {
					if (data.getStringExtra("id").equals(g.getId())) {
						g.setVisitCount(vistorNumber);
					}
				}
				mGrowAdapter.notifyDataSetChanged();
			}
			// 新评论
			boolean newComment = data.getBooleanExtra("newComment", false);
			if (newComment) {
				for (GrowDetail g : mGrows) {
					if (data.getStringExtra("id").equals(g.getId())) {
						ArrayList<GrowComment> list = (ArrayList<GrowComment>) data
								.getSerializableExtra("comments");
						if (list != null) {
							g.setComments(list);
						}
					}
				}
				mGrowAdapter.notifyDataSetChanged();
			}
			// 是否删除了
			if (data.getBooleanExtra("remove", false)) {
				// The match is kept and removed after the loop, since removing inside the for-each
				// loop would throw ConcurrentModificationException.
				GrowDetail grow = null;
				for (GrowDetail g : mGrows) {
					if (data.getStringExtra("id").equals(g.getId())) {
						grow = g;
					}
				}
				if (grow != null) {
					mGrows.remove(grow);
					mGrowAdapter.notifyDataSetChanged();
				}
			}
		}
		// A cancelled pick or recording returns another result code and skips all of these
		// branches.
		if (resultCode == RESULT_OK) {// 是否选择，没选择就不会继续
			if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_CAMERA) {
				// 照相获取图片
				File f = mImageSourcePop.getCameraFile();
				// The camera writes to the file the popup chose; it is uploaded only if it exists.
				if (f != null && f.exists() && uploadType == UPLOAD_BACKGROUND) {
					uploadImage(f.getAbsolutePath());
				}
			} else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_LOCAL) {
				// 本地中获取图片
				if (data != null) {
					Uri selectedImage = data.getData();
					if (uploadType == UPLOAD_BACKGROUND && selectedImage != null) {
						// For content the media store resolves, sendPicByUri starts the upload
						// itself and returns null, so this call uploads only in the plain-file
						// case.
						String path = sendPicByUri(selectedImage);
						if (path != null) {
							uploadImage(path);
						}
					}
				}
			} else if (requestCode == 3) {
				// 处理裁剪
				if (data != null) {
					// A crop result carries the bitmap in the "data" extra; it is saved to a file
					// and that path uploaded.
					Bitmap bitmap = data.getExtras().getParcelable("data");
					String path = saveBitmap(bitmap);
					if (path != null) {
						uploadImage(path);
					}
				}
			} else if (requestCode == Contant.REQUEST_CODE_RECORD) {
				EditorResult result = new EditorResult(data);
				result.getPath();
				String[] imgThumbnail = result.getThumbnail();
				// Integer division truncates: a duration of 12,700,000,000 gives 12.
				int s = (int) (result.getDuration() / 1000000000);
				Intent intent = new Intent(GrowActivity.this,
						PostGrow.class);
				intent.putExtra("videoPath", result.getPath());
				// Only the first thumbnail is passed to PostGrow, along with the video path and
				// the whole-number duration as text.
				intent.putExtra("videoImage", imgThumbnail[0]);
				intent.putExtra("videoTime", String.valueOf(s));
				startActivity(intent);
			}

		}

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to the external storage root and returns its path,
	 * or null if the file cannot be created or opened.
	 */
	public String saveBitmap(Bitmap bitmap) { // 保存图片到SD卡，拍照剪切压缩
		Date date = new Date(System.currentTimeMillis()); // 系统时间
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMddHHmmss"); // 日期格式;
		// The quoted 'IMG' is literal text, so names take the form IMG_ followed by the date and
		// time to the second; two saves in the same second write to the same file.
		String cutnameString = dateFormat.format(date);
		String filename = Environment.getExternalStorageDirectory().getPath()
				+ "/" + cutnameString + ".jpg";
		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// 压缩图片至sdcard目录
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filename;
	}

	/**
	 * Resolves a picked image to a file path. A media-store query that finds one uploads it
	 * directly and returns null; without a cursor the URI's path is used as a file path and
	 * returned if that file exists.
	 */
	private String sendPicByUri(Uri selectedImage) {
		String path = null;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = this.getContentResolver().query(selectedImage, null,
				null, null, null);

		if (cursor != null) {
			boolean found = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// An empty cursor or a missing DATA column gives null instead of throwing.
			String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			// The literal text "null" is treated like a missing path.
			if (picturePath != null && !picturePath.equals("null")) {
				uploadImage(picturePath);
			} else {
				Toast toast = Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				path = file.getAbsolutePath();
			}
		}
		return path;
	}

	/**
	 * Starts the background-image upload for the given path on the thread pool; other upload types
	 * do nothing.
	 */
	public void uploadImage(String path) {
		if (uploadType == UPLOAD_BACKGROUND) {
			mUploadChildBgImageTask = new UploadChildBgImageTask(GrowActivity.this);
			mUploadChildBgImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}

	}

	/**
	 * 更新宝宝的背景图片的异步任务类
	 */
	private class UploadChildBgImageTask extends
			AsyncTask<String, Object, com.elneto.sunny.api.Result> {
		ProgressDialog dialog;
		Context mContext;
		/**
		 * srcPath is the picked file and filePath the file actually sent; onPostExecute compares
		 * them to decide what to delete.
		 */
		String filePath, srcPath;
		boolean failed;

		public UploadChildBgImageTask(Context context) {
			mContext = context;
		}

		/**
		 * 在任务执行之前执行
		 */
		protected void onPreExecute() {
			// The progress dialog shows until onPostExecute, which dismisses it on success and on
			// failure.
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.isRunning));
			dialog.show();
		}

		/**
		 * 判断更换背景图片是否成功
		 */
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			if (!failed) {
				// Code "21000" means the new background was accepted; any other code shows the
				// network error toast.
				if (result.getCode().equals("21000")) {
					if (!filePath.equals(srcPath)) {
						deleteTempFile(filePath);
					}
					JSONObject json = (JSONObject) result.entity;
					try {
						if (json.has("child_background")) {
							String url = json.getString("child_background");
							// Stores the returned URL on the app's current child and shows it on
							// the cover; the cover's tag keeps the old URL, so the next
							// setChildView loads the new URL again.
							getApp().getCurrentChild().getBGImage()
									.setUrl(url);
							ImageLoader.getInstance().displayImage(url, cover,
									SunnyApplication.defaultChildBgOptions);

							// 更新成功
							Toast t = Toast.makeText(mContext, "更新成功",
									Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		/**
		 * 有异常发生
		 */
		protected void onProgressUpdate(Object... values) {

			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				// Marks the task failed so onPostExecute skips the result and only dismisses the
				// dialog.
				failed = true;
				Toast.makeText(GrowActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * 在后台运行更新宝宝的背景图片
		 */
		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// The upload uses a scaled copy when the picked file needed scaling, else the picked
				// file itself. onPostExecute deletes filePath only when it is such a copy.
				srcPath = params[0];
				filePath = ImageUtils.getScaledImage(getApp(), srcPath);
				result = ApiClient.updateChildBgImage(getApp(), filePath);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}

	}

	/** 设置孩子的信息 */
	void setChildView() {
		// Boy children use the default avatar options; every other child, including an unborn one,
		// uses the girl options.
		DisplayImageOptions options = SunnyApplication.defaultChildOptions;
		if (child != null) {
			tvChildName.setText(child.getName());
			tvChildAge.setText(child.getFormatAge());
			if (child.getPortrait() != null) {
				if (!child.boy()) {
					options = SunnyApplication.defaultChildGirlOptions;
				}
				ImageLoader.getInstance().displayImage(
						child.getPortrait().getUrl(), avatar, options);
			}
			String bg = child.getBGImage().getUrl();
			if (bg != null) {
				// The cover's tag holds the last URL loaded, so repeated calls from onResume do
				// not reload the same background.
				Object tag = cover.getTag();
				if (!bg.equals(tag)) {
					ImageLoader.getInstance().displayImage(bg, cover,
							SunnyApplication.defaultChildBgOptions);
					cover.setTag(bg);
				}
			}
			if (child.boy()) {
				childGender.setImageResource(R.drawable.icon_boy);
				ivGrowAge.setImageResource(R.drawable.icon_age);
			} else if (child.girl()) {
				childGender.setImageResource(R.drawable.icon_girl);
				ivGrowAge.setImageResource(R.drawable.icon_age);
			} else {
				// 待产状态
				childGender.setImageResource(R.drawable.icon_unborn);
				ivGrowAge.setImageResource(R.drawable.icon_time);
			}
		}

	}

	/** 返回 */
	public void back(View v) {

		finish();
	}

	/**
	 * 获取用户的默认的孩子
	 */
	public void getUserDefaultChild(boolean refresh) {
		// When the current child is not one of the user's own, the app switches to the user's
		// default child and this activity uses it; refresh then reloads records and details.
		if (!getApp().isMyChild()) {
			getApp().setMyDefaultChild();
			child = getCurrentUser().getMyDefaultChild();
		}
		if (refresh) {
			refresh(true);
		}
	}

	/**
	 * Handles a tap on the cover image by opening the image source popup titled for the
	 * background.
	 */
	class PopImageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ChildInfo child = null;

				if (v == cover) {
					uploadType = UPLOAD_BACKGROUND;
					mImageSourcePop.setTitle("设置背景");
				}
				child = getApp().getCurrentChild();

			String creator = child.getIsCreator();
			// Only when the current child's creator flag is "1" does the popup open; for anyone
			// else the tap does nothing.
			if (creator != null && creator.equals("1")) {
				mImageSourcePop.setIS_SINGLE_IMG(true);
				mImageSourcePop
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mImageSourcePop.showAtLocation(mprlGrow, Gravity.BOTTOM, 0, 0);
				mImageSourcePop.update();
			}

		}
	}

	/**
	 * Does nothing when the file is already gone.
	 */
	public static void deleteTempFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to /data/data/<package>/<bitName>.jpg and returns
	 * that path.
	 */
	@SuppressLint("SdCardPath")
	public String saveMyBitmap(Bitmap mBitmap, String bitName) {
		StringBuilder sbBuilder = new StringBuilder();
		FileOutputStream fOut = null;
		try {
			sbBuilder.append("/data/data/");
			sbBuilder.append(getApp().getPackageName());
			sbBuilder.append("/");
			sbBuilder.append(bitName);
			sbBuilder.append(".jpg");
			File f = new File(sbBuilder.toString());
			fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sbBuilder.toString();
	}

	// 判定是否需要隐藏
	private boolean isHideInput(View v, MotionEvent ev) {
		// True only for an EditText touched outside its window rectangle; edges count as outside.
		// For a box at left 0, top 100, 300 wide and 50 high, (150, 120) gives false and (150,
		// 200) gives true; any other view gives false.
		if (v != null && (v instanceof EditText)) {
			int[] l = {0, 0};
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			return !((ev.getX() > left && ev.getX() < right) && (ev.getY() > top && ev
					.getY() < bottom));
		}
		return false;
	}

	// 隐藏输入框
	private void HideSoftInput(IBinder token) {
		// A null token means no window to act on, so nothing is done; HIDE_NOT_ALWAYS leaves a
		// keyboard the user opened explicitly.
		if (token != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Sends one comment for the record given to the constructor; success dismisses the shared
	 * progress dialog, shows a toast and hides the keyboard.
	 */
	private class ReplyTask extends AsyncTask<GrowComment, Object, com.elneto.sunny.api.Result> {
		boolean failed;
		Context mContext;
		GrowDetail mDetail;
		GrowComment mComment;

		public ReplyTask(Context context, GrowDetail detail) {
			mDetail = detail;
			mContext = context;
		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			if (!failed) {
				progressdialog.dismiss();
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
				KeyboardUtils.hideKeyboard(GrowActivity.this);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0
					&& values[0] instanceof Exception) {
				failed = true;
				Toast.makeText(GrowActivity.this, "R.string.reply_grow_error",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(
				GrowComment... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// Only the first comment passed to execute is sent.
				mComment = params[0];
				result = ApiClient.replyGrow(getApp(), mComment, mDetail);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}

	}

}
