/*
 * Shows one growth record in full: who posted it and when, the note with smileys, the child's name
 * and gender, height, weight and place, its images, audio or video, who liked it, and its paged
 * replies. onCreate reads the record id from the Intent, builds the header and list views, then
 * starts GetGrowDetailTask, whose result replaces mDetail and refills the shared comments and
 * audioInfos lists that the adapters draw from. Like, reply, delete and share each run their own
 * AsyncTask and report back through the shared progressdialog. Changes the caller should see are
 * gathered in dataForResult and handed over with setResult. Later comment pages are fetched by
 * GetCommentTask as the list is scrolled to its end, guided by mPage and isLoading.
 */
package com.elneto.sunny.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.cn.sharesdk.onekeyshare.OnekeyShare;
import com.easemob.chat.EMChatManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.adapter.AudioAdapter;
import com.elneto.sunny.adapter.ExpressionAdapter;
import com.elneto.sunny.adapter.ExpressionAdapter2;
import com.elneto.sunny.adapter.ExpressionPagerAdapter;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.GrowDetail.GrowComment;
import com.elneto.sunny.bean.LikeInfo;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.tools.ImageCache;
import com.elneto.sunny.utils.DensityUtil;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.KeyboardUtils;
import com.elneto.sunny.utils.SmileUtils;
import com.elneto.sunny.utils.StringUtils;
import com.elneto.sunny.views.CircularImage;
import com.elneto.sunny.views.ExpandGridView;
import com.elneto.sunny.views.GridViewEx;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *				description：展示一条成长记录详细信息
 */
@SuppressLint("NewApi")
public class ViewGrow extends BaseActivity implements OnClickListener {

	/**
	 * HTML template with two %s slots: a blue sender name, the word "reply" (回复), then a bold blue
	 * target name.
	 */
	public static final String TEXT_FORMAT = "<font color='#1479ad'>%s</font> 回复   <font color='#1479ad'><b>%s</b></font>";
	/**
	 * One-slot grey HTML template, for a line that has no reply target.
	 */
	public static final String TEXT_FORMAT_NO_TARGET = "<font color='#777777'>%s</font>";
	private View headerView;
	TextView mSenderName;
	TextView mTime;
	TextView mNote;
	private ImageView img_only;
	private EditText mEditTextContent;
	ImageView sender_img; // 头像
	private ImageView face_child; // 宝宝表情
	private ImageView face_normal; // 普通表情
	private LinearLayout weight_height; // 身高体重父容器
	private TextView tv_height; // 身高的标签
	private TextView growview_height; // 身高内容
	private TextView tv_weight; // 体重标签
	private TextView growview_weight; // 体重内容
	private LinearLayout gv_place; // 地点父容器
	private TextView growview_location; // 地点内容
	private LinearLayout ll_like; // 喜欢用户head
	private RelativeLayout rl_like;
	private GridViewEx likeUserGrid; // 点赞这条成长记录的用户
	private TextView comment_count; // 评论数量
	private View comment_line;
	private JCVideoPlayerStandard jcVideoView; // 视频控件
	/**
	 * Rows shown by ReplysAdapter. Each successful detail load clears it and refills it from
	 * mDetail.getComments(). Page loads and reply deletes change this list and mDetail's list
	 * together, so a list index means the same comment in both.
	 */
	private List<GrowDetail.GrowComment> comments = new ArrayList<GrowDetail.GrowComment>();
	Button btnReply;
	private TextView likeCount;
	private TextView textViewLike;
	private ImageView btnMore;

	/**
	 * The running or last detail load. refresh() starts a new one only when this is null or
	 * FINISHED.
	 */
	private GetGrowDetailTask mGetGrowTask;
	ShareTask mShareTask;
	
	GridView mGvImage;
	GridView mGvAudio;
	PullToRefreshListView mLvReply;
	
	AudioAdapter mAudioAdapter;
	ImagesAdapter mImgAdapter;
	ReplysAdapter mReplyAdapter;
	
	/**
	 * Starts as an empty record and is replaced by GrowDetail.parse on each successful load.
	 * LikeTask and ReplyTask copy the reference at construction, so they keep the record that was
	 * current when they were created.
	 */
	GrowDetail mDetail = new GrowDetail();
	/**
	 * One Intent reused for every setResult call. Each task adds or overwrites its own keys, so
	 * the caller receives the union of all changes made on this screen.
	 */
	private Intent dataForResult;
	/**
	 * Pending reply target. A tap on a comment row fills in the target, target name and reply id.
	 * Sending sets the content and then resets this to null, so the next send starts as a plain
	 * comment.
	 */
	GrowDetail.GrowComment mComment;
	ImageView mIvReply;
	
	private ListView listView;//滑动监听获取新数据用
	ImageView smile_face; // 表情图标
	LinearLayout vg_more; // 表情父容器
	private ViewPager expressionViewpager; // 表情容器
	private RadioGroup indicator1; // 普通按钮
	private RadioGroup indicator2; // 宝宝表情按钮
	private RelativeLayout rlContent;
	private RelativeLayout rlLoading;
	private RelativeLayout rlError;
	private RelativeLayout container_publish;
	private ImageView option_pop;
	private RelativeLayout mPopupDelete;
	private RelativeLayout mPopupShare;
	private PopupWindow popupWindow;
	private View mGrowPopup;
	private InputMethodManager manager;
	private View mPopupBelowLine;
	EditText etInput;
	View input;
	
	private View pullUpfooterView;
	private View upLoading;
	private View finish_load;
	/**
	 * Shared with AudioAdapter by reference. It is cleared and refilled on each load rather than
	 * replaced, so the adapter's list stays valid.
	 */
	private List<AudioInfo> audioInfos = new ArrayList<AudioInfo>();
	
	private ProgressDialog progressdialog;
	
	/**
	 * Normal smiley resource names, "ee_1" to "ee_35", built in initView.
	 */
	private List<String> reslist;
	/**
	 * Baby expression resource names, "a_1" to "a_21". Index for index they match expressionNames.
	 */
	private List<String> reslistA;// 宝宝表情
	/**
	 * Indicator dots. setUI rebuilds this array on each call, so after initView it holds only the
	 * last set built.
	 */
	private RadioButton[] tips;
	
	// 数据是否加载的标识
	private boolean isLoading = false;
	GetCommentTask getCommentTask;
	
	private List<LikeInfo> likeInfo;
	private ImageView vg_like;
	String mUserId;
	/**
	 * Record id from the Intent. The detail, comment page and delete requests all use it.
	 */
	String growId;
	
	TextView vg_delete;// 删除
	private TextView childName;
	private ImageView vg_gender;
	/**
	 * "push" makes back() open MainActivity before finishing. It is set to null when reading the
	 * extras throws.
	 */
	private String from;

	/**
	 * 1 or 2 means the id arrives under "growthId". 2 also focuses the reply box and opens the
	 * keyboard on start.
	 */
	private int fromWhere = 0;
	/**
	 * Reply total from the last setView. ReplyTask passes it back to the caller.
	 */
	private int replyCount;

	// 视频加载完成后交给外部播放器播放
	public final Handler handler = new Handler() {
		// Separate from the activity's progressdialog field. The message code that shows the
		// dialog creates it, and the code that starts playback dismisses it.
		private ProgressDialog progressdialog;

		@Override
		public void handleMessage(Message msgs) {
			// Hands the string in msgs.obj to any app that can view video, through an ACTION_VIEW
			// Intent with a video MIME type.
			if (msgs.what == 2015060601) {
				if (progressdialog != null) {
					progressdialog.dismiss();
				}
				String s = msgs.obj.toString();
				if (s != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String type = "video/* ";
					Uri uri = Uri.parse(s);
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			}
			// Creates and shows a new loading dialog each time this code arrives.
			if (msgs.what == 2015060612) {
				progressdialog = new ProgressDialog(ViewGrow.this);
				progressdialog.setMessage("视频正在加载中...");
				progressdialog.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_grow);
		
		try {
			// Records opened from the lists with fromWhere 1 or 2 pass the id under "growthId" and
			// have no "from" value. All other callers use the package-prefixed key plus "from".
			fromWhere = getIntent().getIntExtra("fromWhere", 0);
			if (fromWhere == 2 || fromWhere == 1) {
				from = "";
				growId = getIntent().getStringExtra("growthId");
			} else {
				growId = getIntent().getStringExtra("com.elneto.sunny.GROW_ID");
				from = getIntent().getStringExtra("from");
			}
		} catch (Exception e) {
			e.printStackTrace();
			from = null;
		}
		// The order matters. initView sets a listener on vg_like and adds headerView to the list,
		// so the header must be inflated first. initPopupWindow uses container_publish, which
		// initView looks up.
		initHeaderView();
		initView();
		initPopupWindow();
		dataForResult = new Intent();
		// Used by the delete option to check that the current user owns the record.
		mUserId = getCurrentUser().getUserId();
		// The first load shows the loading layout and fills the header through setView.
		refresh(true, true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops and releases any video player when the screen leaves the foreground.
		JCVideoPlayer.releaseAllVideos();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Releases audio playback held by AudioAdapter once the activity is no longer visible.
		AudioAdapter.onPause();//播放音频回收资源
	}
	
	/**
	 * 顶部右边弹出层
	 */
	private void initPopupWindow() {
		
		// Inflated once. The delete and share rows send their clicks to this activity's onClick,
		// which switches on their view ids.
		mGrowPopup = LayoutInflater.from(this).inflate(R.layout.view_grow_popup, null);
		
		mPopupDelete = (RelativeLayout) mGrowPopup.findViewById(R.id.delete);
		mPopupDelete.setOnClickListener(this);
		
		mPopupShare = (RelativeLayout) mGrowPopup.findViewById(R.id.share);
		mPopupShare.setOnClickListener(this);
		
		mPopupBelowLine = (View) mGrowPopup.findViewById(R.id.below_line);
		// Sized to its content. Focusable and outside-touchable, so a tap elsewhere or the back
		// key closes it.
		popupWindow = new PopupWindow(mGrowPopup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// An empty BitmapDrawable background is set because PopupWindow dismisses on outside touch
		// only when it has a background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);

		container_publish.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// Guards against stacking a second show. The popup is anchored below option_pop,
				// 10 px left and 10 px down.
				if (!popupWindow.isShowing()) {
					popupWindow.showAsDropDown(option_pop, -10, 10);
				}
			}
		});
	}
	/**
	 * 初始化头,给Listview加头
	 */
	public void initHeaderView() {
		// Inflated with no parent. initView adds it as the first header row of the reply list, so
		// it scrolls with the comments.
		headerView = View.inflate(this, R.layout.view_grow_headview, null);
		
		sender_img = (ImageView) headerView.findViewById(R.id.sender_img);

		mSenderName = (TextView) headerView.findViewById(R.id.tvSenderName);
		vg_gender = (ImageView) headerView.findViewById(R.id.vg_gender);//子性别
		childName = (TextView) headerView.findViewById(R.id.child_name);//名字
		mTime = (TextView) headerView.findViewById(R.id.tvTime);
		mNote = (TextView) headerView.findViewById(R.id.tvNote);

		img_only = (ImageView) headerView.findViewById(R.id.img_only);

		mGvImage = (GridView) headerView.findViewById(R.id.gvGrowPhotos);
		mGvAudio = (GridView) headerView.findViewById(R.id.gvGrowAudios);
		weight_height = (LinearLayout) headerView.findViewById(R.id.weight_height);
		tv_height = (TextView) headerView.findViewById(R.id.tv_height);
		growview_height = (TextView) headerView.findViewById(R.id.growview_height);
		tv_weight = (TextView) headerView.findViewById(R.id.tv_weight);
		growview_weight = (TextView) headerView.findViewById(R.id.growview_weight);
		gv_place = (LinearLayout) headerView.findViewById(R.id.gv_place);
		growview_location = (TextView) headerView.findViewById(R.id.growview_location);
		ll_like = (LinearLayout) headerView.findViewById(R.id.ll_like); // 喜欢用户的head
		// The field this fills is declared further down, next to setView.
		grow_tv_like_name = (TextView) headerView.findViewById(R.id.grow_tv_like_name);
		vg_like = (ImageView) headerView.findViewById(R.id.vg_like);
		comment_line = headerView.findViewById(R.id.comment_line);
		comment_count = (TextView) headerView.findViewById(R.id.comment_count);
		likeUserGrid = (GridViewEx) headerView.findViewById(R.id.like_user_grid);
		jcVideoView = (JCVideoPlayerStandard) headerView.findViewById(R.id.jcVideoView);
		rl_like = (RelativeLayout) headerView.findViewById(R.id.rl_like);
		textViewLike = (TextView) headerView.findViewById(R.id.textViewLike);
		btnMore = (ImageView) headerView.findViewById(R.id.btnMore);
		likeCount = (TextView) headerView.findViewById(R.id.likeCount);
	}
	
	private void initView() {
		// One dialog shared by reply, like, delete and reply-delete. Each sets its own message
		// before show(), and each task's onPostExecute dismisses it.
		progressdialog = new ProgressDialog(this);
		rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		rlError = (RelativeLayout) findViewById(R.id.rlError);
		container_publish = (RelativeLayout) findViewById(R.id.container_publish);
		option_pop = (ImageView) findViewById(R.id.option_pop);
		face_child = (ImageView) findViewById(R.id.face_child);
		face_normal = (ImageView) findViewById(R.id.face_normal);
		indicator1 = (RadioGroup) findViewById(R.id.indicator1);
		indicator2 = (RadioGroup) findViewById(R.id.indicator2);
		
		input = (View)findViewById(R.id.ll_reply);
		etInput = (EditText) findViewById(R.id.reply_msg);
		btnReply = (Button) findViewById(R.id.btn_send_comment);
		// vg_like belongs to headerView, so this line needs initHeaderView to have run.
		vg_like.setOnClickListener(this);
		manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		
		// Retry after a failed load: the error view is hidden, a full load with header refresh
		// runs, and paging restarts at page 2.
		rlError.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rlError.setVisibility(View.GONE);
				refresh(true, true);
				// Page 1 of the comments comes with the detail response, so GetCommentTask always
				// starts at page 2.
				mPage = 2;
			}
		});

		mLvReply = (PullToRefreshListView) findViewById(R.id.lvNotice_comments);
		// Added before setAdapter further down. On older platform versions a ListView refuses
		// header views once an adapter is set.
		mLvReply.getRefreshableView().addHeaderView(headerView);
		
		
		/**
		 * fromWhere为2时直接打开键盘
		 */
		if(fromWhere==2){

			// Focus must be on etInput before the delayed showSoftInput, because the input manager
			// opens the keyboard only for the focused view.
			etInput.setFocusable(true);
			etInput.setFocusableInTouchMode(true);
			etInput.requestFocus();
			// The Timer runs once after 998 ms on a background thread. By then the window is shown
			// and etInput holds focus, so showSoftInput can take effect.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) ViewGrow.this.etInput.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(etInput, 0);
				}
			}, 998);
		}
		
		// Footer with two states. xlistview_footer_content shows that a page is loading, and
		// finish_load shows that no more pages exist.
		pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
		finish_load = pullUpfooterView.findViewById(R.id.finish_load);

		// Builds 2 dots in indicator1 for the two normal pages and 3 dots in indicator2 for the
		// three baby pages. Their ids start at 0, so check(position) picks a dot directly.
		setUI(1);
		setUI(2);
		
		
		smile_face = (ImageView) findViewById(R.id.smile_face);
		smile_face.setOnClickListener(this);
		vg_more = (LinearLayout) findViewById(R.id.vg_more);
		
		expressionViewpager = (ViewPager) findViewById(R.id.vPager);
		mEditTextContent = (EditText) findViewById(R.id.reply_msg);

		//初始化ViewPager要切换的View
		reslist = getExpressionRes("ee", 35);
		// 21 baby names, one for each entry of expressionNames.
		reslistA = getExpressionRes("a", 21);
		// Five pages in order. Pages 0 and 1 are normal smileys, 27 and 8 icons, each followed by
		// a delete key. Pages 2 to 4 are baby expressions, 8, 8 and 5 icons. onPageSelected
		// depends on this order.
		List<View> views = new ArrayList<View>();
		View gv1 = getGridChildView(1);//表情1
		View gv2 = getGridChildView(2);//表情2
		View gv3 = getGridChildView2(1);//表情3
		View gv4 = getGridChildView2(2);//表情4
		View gv5 = getGridChildView2(3);//表情5
		views.add(gv1);
		views.add(gv2);
		views.add(gv3);
		views.add(gv4);
		views.add(gv5);
		// Same view as found above, looked up again before the adapter is set.
		expressionViewpager = (ViewPager) findViewById(R.id.vPager);
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
		
		expressionViewpager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pages 0 and 1 belong to indicator1 with two dots. Pages 2 to 4 belong to
				// indicator2 with three dots, so the dot id is position - 2. For example, page 4
				// checks dot 2.
				if (position <= 1) {
					chooseFace(1);
					indicator1.setVisibility(View.VISIBLE);
					indicator2.setVisibility(View.GONE);
					indicator1.check(position);
				} else {
					chooseFace(2);
					indicator1.setVisibility(View.GONE);
					indicator2.setVisibility(View.VISIBLE);
					indicator2.check(position - 2);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Puts the tabs and dots in the page 0 state, since onPageSelected does not fire for the
		// first page.
		chooseFace(1);//底部表情切换按钮
		indicator1.check(0);//顶部表情切换按钮
		indicator1.setVisibility(View.VISIBLE);
		indicator2.setVisibility(View.GONE);
		
		// The normal tab jumps to page 0 and the baby tab to page 2, the first page of each set.
		// The page listener then fixes the dots.
		face_normal.setOnClickListener(new View.OnClickListener() {  //普通表情
			public void onClick(View v) {
				chooseFace(1);
				expressionViewpager.setCurrentItem(0);
			}
		});
		
		face_child.setOnClickListener(new View.OnClickListener() {   //宝宝表情
			public void onClick(View arg0) {
				chooseFace(2);
				expressionViewpager.setCurrentItem(2);
			}
		});
		
		// The focus listener does nothing.
		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		// Tapping the text field closes the expression panel and turns the toggle icon back to the
		// smiley.
		mEditTextContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vg_more.setVisibility(View.GONE);
				smile_face.setVisibility(View.VISIBLE);
				smile_face.setImageResource(R.drawable.reply_smile);
			}
		});
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows a warning toast once the text passes 100 characters. The text is not cut
				// here.
				if (s.length() > 100) {
					Toast.makeText(ViewGrow.this, "超过最大字数", Toast.LENGTH_SHORT).show();					
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		//设置适配器
		mImgAdapter = new ImagesAdapter(this);
		// AudioAdapter and ReplysAdapter keep the shared lists, which are refilled in place.
		// ImagesAdapter reads mDetail on every call, so it follows the record even after mDetail
		// is replaced.
		mAudioAdapter = new AudioAdapter(this, audioInfos);
		mReplyAdapter = new ReplysAdapter(this, comments, null);
		
		mGvImage.setAdapter(mImgAdapter);
		mGvAudio.setAdapter(mAudioAdapter);
		mLvReply.setAdapter(mReplyAdapter);

		
		// The inner ListView. The header, footer and scroll listener go on it, not on the
		// pull-to-refresh wrapper.
		listView = mLvReply.getRefreshableView();

		// Turns off the overscroll glow. The mode exists from API 9 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// Pull-down only. More pages load through the scroll listener at the bottom, not by
		// pulling up.
		mLvReply.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// 底部加载更多
		if (listView.getFooterViewsCount() == 1) {
			listView.addFooterView(pullUpfooterView);
			pullUpfooterView.setVisibility(View.GONE);
		}
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Fires when scrolling stops with the last row, the paging footer included, on
					// screen.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						Log.e("是否可以加载更多", String.valueOf(isLoading));
						// isLoading is used here as "more pages may exist", not as "a request is
						// in flight". It is set to true by every detail load and cleared only once
						// a page comes back empty or fails. A running GetCommentTask is not started
						// again.
						if (isLoading && (getCommentTask == null || getCommentTask.getStatus() == AsyncTask.Status.FINISHED)) {
							pullUpfooterView.setVisibility(View.VISIBLE);
							finish_load.setVisibility(View.GONE);
							upLoading.setVisibility(View.VISIBLE);
							getCommentTask = new GetCommentTask();
							getCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		mLvReply.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The list shows two rows before the first comment, the pull-to-refresh header and
				// headerView, so list index 2 maps to comment 0. Adding or removing a header view
				// changes this offset. The header and footer rows map to no comment.
				int position = index - 2;
				// Rows outside the comment range, such as the headers and the footer, are ignored.
				// The index is read from mDetail's list, which the code keeps in step with the
				// adapter's list.
				if (position < 0 || position >= mDetail.getComments().size())
					return;
				GrowDetail.GrowComment reply = mDetail.getComments().get(position);

				// The hint names the person being answered. The new mComment carries that
				// comment's sender as target and its reply id, so the send button posts it as a
				// reply to that comment.
				mEditTextContent.setHint("回复" + reply.getSenderName());
				mComment = new GrowDetail.GrowComment();
				mComment.setTarget(reply.getSender());
				mComment.setTargetName(reply.getSenderName());
				mComment.setReplyId(reply.getReplyId());

				// Focuses the input and toggles the keyboard so the user can type the reply at
				// once.
				setInputView();
			}
		});
		
		mLvReply.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// Same row-to-comment mapping as the click handler.
				int position = index - 2;
				if (position < 0 || position >= mDetail.getComments().size())
					return false;
				final GrowDetail.GrowComment reply = mDetail.getComments().get(position);
				// Only the current user's own comments offer delete. The long press is consumed in
				// every case, so it never falls through to the click handler.
				if (reply.getSender().equals(getApp().getCurrentUser().getUserId())) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ViewGrow.this);

					alert.setMessage("确定要删除吗?").setCancelable(false)
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									progressdialog.setMessage("正在删除回复...");
									progressdialog.show();
									// The task keeps the exact comment object, so on success it
									// can remove that object from both comment lists.
									mDeleteReplyTask = new DeleteReplyTask(reply);
									mDeleteReplyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					alert.create().show();
				}
				return true;
			}

		});

		mLvReply.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh reloads without the loading screen and without setView, so only
				// the likes, counts, replies and audio refresh. It does not check for a running
				// load, unlike refresh().
				isLoading = true;
				mGetGrowTask = new GetGrowDetailTask(growId, false, false);
				mGetGrowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				mPage = 2;
			}
		});
		
		btnReply.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				vg_more.setVisibility(View.GONE);
				hideKeyboard();

				// A new task for every send. When no row was tapped, mComment is a fresh
				// GrowComment with no target, so the text posts as a top-level comment.
				mReplyTask = new ReplyTask(ViewGrow.this, mDetail);

				if (mComment == null) {
					mComment = new GrowDetail.GrowComment();
				}

				String content = etInput.getText().toString();
				// Empty text sends nothing. The input is still cleared and the reply target
				// dropped below.
				if (!"".equals(content)) {
					progressdialog.setMessage("正在回复...");
					progressdialog.show();

					mComment.setContent(content);

					// Runs on AsyncTask's default serial executor.
					mReplyTask.execute(mComment);
				}
				// Clears the box right after sending. ReplyTask puts the text back if the send
				// fails.
				hiddenSendView();
				mComment = null;
			}
		});
	}
	
	TextView grow_tv_like_name;
	/**
	 * 初始化数据
	 */
	private void setView() {
		// Someone else's private record hides the top-right options button.
		if (!mDetail.isPublic() && !getCurrentUser().getUserId().equals(mDetail.getSender())) {
			container_publish.setVisibility(View.GONE);
		}
		// A public record shows share to everyone and delete, with its divider, only to the
		// sender. For a private record the popup rows keep their layout visibility.
		if (mDetail.isPublic()) {
			if (mDetail.getSender().equals(getCurrentUser().getUserId())) {
				mPopupDelete.setVisibility(View.VISIBLE);
				mPopupBelowLine.setVisibility(View.VISIBLE);
				mPopupShare.setVisibility(View.VISIBLE);
			} else {// 公开的成长记录，不是自己的，可以看，不可以删除
				mPopupDelete.setVisibility(View.GONE);
				mPopupBelowLine.setVisibility(View.GONE);
				mPopupShare.setVisibility(View.VISIBLE);
			}
		}
		// Picks the avatar placeholder from the sender's relation, then loads the portrait.
		setSenderImage();
		// 发布者的名字，如果有备注名，优先备注名
		if(mDetail.getRelationName()!=null)
			mSenderName.setText("发自 " + mDetail.getRelationName());
		else
			mSenderName.setText("发自 " + mDetail.getSenderName());
		// friendly_time3 turns the record's time string into a relative display form.
		mTime.setText(StringUtils.friendly_time3(mDetail.getTime()));
		// Swaps smiley codes in the note for images, so the note keeps the same codes the
		// expression panel inserts.
		Spannable span = SmileUtils.getSmiledText(this, mDetail.getNote()); //表情	
		// 子名字和性别
        if(mDetail.getChildName()!=null)
		   childName.setText("宝宝 " + mDetail.getChildName());
        // Gender comes from the app's current child, not from this record. "1" shows the boy icon,
        // "2" the girl icon, and anything else hides the icon.
        if("1".equals(getApp().getCurrentChild().getGender())){
			vg_gender.setImageResource(R.drawable.boy_red);
		}else if("2".equals(getApp().getCurrentChild().getGender())){
			vg_gender.setImageResource(R.drawable.girl_red );
		}else{
			vg_gender.setVisibility(View.INVISIBLE);
		}
        // 视频
        if (mDetail.getIsVideo()==1) {
        	// For a video record, loads the thumbnail, gives the player the video path with an
        	// empty title, and clicks its start button so playback begins at once.
        	jcVideoView.setVisibility(View.VISIBLE);
        	ImageLoader.getInstance().displayImage(mDetail.getVideoImg(),  jcVideoView.thumbImageView, SunnyApplication.defaultVideoOptions);
			jcVideoView.setUp(mDetail.getVideoPath(), "");
			jcVideoView.startButton.callOnClick();
        }
		// 地点
		if(mDetail.getPosition()!=null&&!mDetail.getPosition().equals("")){
			// The place row appears only for a non-empty position.
			gv_place.setVisibility(View.VISIBLE);
			growview_location.setText(mDetail.getPosition());
		}else{
			gv_place.setVisibility(View.GONE);
		}
		// 设置身高、体重控件的显隐
		if (("".equals(mDetail.getHeight()) && "".equals(mDetail.getWeight()))
				|| ("0".equals(mDetail.getHeight()) && "0".equals(mDetail.getWeight()))) {
			// The whole row hides only when both values are empty or both are "0". With height "0"
			// and weight "", the row stays visible but both pairs below are hidden.
			weight_height.setVisibility(View.GONE);
		} else {
			weight_height.setVisibility(View.VISIBLE);
		}

		// Each label and value pair shows only when its value is neither empty nor "0". For
		// example, height "75" shows while weight "0" is hidden.
		if (!"".equals(mDetail.getHeight()) && !"0".equals(mDetail.getHeight())) {
			tv_height.setVisibility(View.VISIBLE);
			growview_height.setVisibility(View.VISIBLE);
			growview_height.setText(mDetail.getHeight() + "cm");
		} else {
			tv_height.setVisibility(View.GONE);
			growview_height.setVisibility(View.GONE);
		}

		if (!"".equals(mDetail.getWeight()) && !"0".equals(mDetail.getWeight())) {
			tv_weight.setVisibility(View.VISIBLE);
			growview_weight.setVisibility(View.VISIBLE);
			growview_weight.setText(mDetail.getWeight() + "kg");
		} else {
			tv_weight.setVisibility(View.GONE);
			growview_weight.setVisibility(View.GONE);
		}
		
		// Rewrites the text set above. Height "75" ends up as "75(cm)", not "75cm".
		if (!mDetail.getHeight().equals("")) {
			growview_height.setText(mDetail.getHeight() + "(cm)");
		}
		if (!mDetail.getWeight().equals("")) {
			growview_weight.setText(mDetail.getWeight() + "(kg)");
		}
		// 点赞状态和点赞用户
		try {
			// "1" means the current user has liked the record. An exception here is caught so the
			// rest of the header still fills.
			if (mDetail.getmIsZan().equals("1")) {
				vg_like.setImageResource(R.drawable.like_detail);
			} else {
				vg_like.setImageResource(R.drawable.like_no_detail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The count is written only when there are likes. With no likes, the text set earlier
		// stays.
		if (mDetail.getLikeName().size() > 0) {
			likeCount.setText(String.valueOf(mDetail.getLikeName().size()));
		}
		// Both branches show the divider and avatar grid. From 5 likes on, the more button also
		// shows. ChildAdapter itself caps the grid at 5 avatars.
		if (mDetail.getLikeName().size() > 0) {
			rl_like.setVisibility(View.VISIBLE);
			if (mDetail.getLikeName().size() < 5) {
				headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
				likeUserGrid.setAdapter(new ChildAdapter(mDetail.getLikeName(),this));
			} else {
			    headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
				likeUserGrid.setAdapter(new ChildAdapter(mDetail.getLikeName(),this));
				btnMore.setVisibility(View.VISIBLE);
			}
		}
		
		// Kept in a field so ReplyTask can return it to the caller.
		replyCount = mDetail.getReplyCount();
		if (replyCount > 0) {
			comment_line.setVisibility(View.VISIBLE);
			comment_count.setVisibility(View.VISIBLE);
			mLvReply.setVisibility(View.VISIBLE);
			// This "N条回复" text replaces the "评论N条" text that GetGrowDetailTask sets just before
			// calling setView, so after a header refresh this form is shown.
			comment_count.setText(replyCount+"条回复");
		}else{
			comment_line.setVisibility(View.GONE);
			comment_count.setVisibility(View.GONE);			
		}
		// Sets the smiley-converted note built earlier.
		mNote.setText(span, BufferType.SPANNABLE);

		// Only two image counts change the layout. One image hides the grid and shows a single
		// large image. Four images show a 2-column grid with fixed 100 dp columns. Any other count
		// keeps the grid's layout settings.
		int images = mDetail.getImgs().size();
		int defaultWidth = DensityUtil.dip2px(this, 100);// 四张图片时按两列显示
		// 接下来就是看有没有图片和音频和记录
		if (images == 1) {// 如果只有一张图片的话
			img_only.setVisibility(View.VISIBLE);
			mGvImage.setVisibility(View.GONE);
			String url = mDetail.getImgs().get(0).getUrl();
			ImageLoader.getInstance().displayImage(url, img_only, SunnyApplication.defaultOptions);
			// Opens the image viewer with every image of the record and no start position.
			img_only.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ViewGrow.this, ShowImage3.class);
					intent.putParcelableArrayListExtra("com.elneto.sunny.IMAGES", mDetail.getImgs());
					startActivity(intent);
				}
			});
		} else if (images == 4) {// 如果有四张图片
			mGvImage.setVisibility(View.VISIBLE);
			mGvImage.setNumColumns(2);
			mGvImage.setColumnWidth(defaultWidth);
			mGvImage.setStretchMode(GridView.NO_STRETCH);
		}
	}
	
	/**
	 * 加载用户头像
	 */
	private void setSenderImage() {
		// A teacher keeps the default avatar options, a father or mother gets the parent
		// placeholder, and any other relation keeps the default.
		String relation = mDetail.getRelation();
		DisplayImageOptions options = SunnyApplication.defaultUserOptions;
		String url = "";
		// When the record has no portrait, the exception is swallowed and url stays empty.
		try {
			url = mDetail.getSenderPortrait().getUrl();
		} catch (Exception e) {
			
		}
		
		if (!UserInfo.USER_TYPE_TEACHER.equals(relation)) {
			if (UserInfo.USER_TYPE_FATHER.equals(relation)) {
				options = SunnyApplication.defaultDadOptions;
			} else if (UserInfo.USER_TYPE_MOTHER.equals(relation)) {
				options = SunnyApplication.defaultMomOptions;
			}
		}
		
		ImageLoader.getInstance().displayImage(url, sender_img, options);
	}

	/**
	 * Toggles the soft keyboard rather than forcing it open, so it closes if already showing.
	 */
	public void showInputIME() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Redraws all three adapters after a load. The reply list is also invalidated, so its rows are
	 * rebuilt from scratch.
	 */
	private void setData() {
		mImgAdapter.notifyDataSetChanged();
		mAudioAdapter.notifyDataSetChanged();
		
		mReplyAdapter.notifyDataSetChanged();
		mReplyAdapter.notifyDataSetInvalidated();
		
	}
	
	/**
	 * Any result was already set by the tasks, so only navigation is left. A record opened from a
	 * push first starts MainActivity, then the detail and share tasks are cancelled and the screen
	 * closes.
	 */
	public void back(View v) {
		if(from!=null)
		if(from.equals("push"))
		startActivity(new Intent(ViewGrow.this,MainActivity.class));
		if (mGetGrowTask != null)
			mGetGrowTask.cancel(true);
		if (mShareTask != null)
			mShareTask.cancel(true);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Focuses the reply box and toggles the keyboard after a comment row is tapped.
	 */
	private void setInputView() {

		etInput.setFocusable(true);
		etInput.requestFocus();

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * 21 labels shown under the baby expressions. Index n matches resource "a_" + (n + 1).
	 */
	private String[] expressionNames = { "你好", "坏笑", "害羞", "哦耶", "好开心",
            "好喜欢", "哇哦", "亲亲", "没看到", "哼", "尴尬", "抠鼻", "酱紫", "酷", "伤心",
            "咆哮", "好棒", "吓", "生气", "悲哀", "该吃药了" };
	/**
	 * 获取表情
	 * 
	 * @param type 第几页
	 * @return
	 */
	private View getGridChildView(int type) {
		// Page 1 takes ee_1 to ee_27. Page 2 takes ee_28 to ee_35, the other 8. Both add the
		// delete key last.
		View view = View.inflate(this, R.layout.expression_gridview, null);
		List<String> list = new ArrayList<String>();
		final ExpressionAdapter expressionAdapter;

		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		if (type == 1) {//第一页
			list.addAll(reslist.subList(0, 27));
		} else if (type == 2) {//第二页
			list.addAll(reslist.subList(27, reslist.size()));
		}
		// Sentinel name of the delete key. The click handler below checks for it.
		list.add("delete_expression");
		expressionAdapter = new ExpressionAdapter(this, 1, list);//这里传递的数据源
		gv.setAdapter(expressionAdapter);
		
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filename = expressionAdapter.getItem(position); // 获取选中表情名字
				
				try {//如果不是删除图标
					// Any icon other than the delete key appends its smiley span at the end of the
					// text.
					if (filename != "delete_expression") {
						int count = mEditTextContent.getText().length(); //内容超过95字时不再添加表情
						// At 96 or more characters the icon is refused with a toast, so nothing is
						// appended.
						if(count > 95)
							Toast.makeText(ViewGrow.this, "超过最大字数", Toast.LENGTH_SHORT).show();
						else{
							Spannable span = SmileUtils.getSpannable(ViewGrow.this, filename);
							mEditTextContent.append(span); // 编辑框设置数据
						}
					} else { // 删除
						// Deletes backwards from the cursor. If the last '[' before the cursor
						// starts a known smiley code ending at the cursor, the whole code goes.
						// Otherwise one character goes. With "ab[x]" and the cursor at 5, a known
						// "[x]" leaves "ab", and an unknown one leaves "ab[x".
						if (!TextUtils.isEmpty(mEditTextContent.getText())) {
							int selectionStart = mEditTextContent.getSelectionStart();
							// With the cursor at position 0 there is nothing before it, so nothing
							// is deleted.
							if (selectionStart > 0) {
								String tempStr = mEditTextContent.getText().toString()
										.substring(0, selectionStart);
								int i = tempStr.lastIndexOf("[");
								if (i != -1) {
									CharSequence cs = tempStr.substring(i, selectionStart);
									if (SmileUtils.containsKey(cs.toString()))
										mEditTextContent.getEditableText().delete(i, selectionStart);
									else
										mEditTextContent.getEditableText().delete(selectionStart - 1,
												selectionStart);
								} else {
									mEditTextContent.getEditableText().delete(selectionStart - 1,
											selectionStart);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		return view;
	}
	/**
	 * 
	 * 宝宝表情，选中后直接发送回复
	 */
	private View getGridChildView2(int type) {
		// Baby pages: page 1 takes entries 0 to 7, page 2 takes 8 to 15 and page 3 takes 16 to 20,
		// each with the matching labels. These pages have no delete key.
		View view = View.inflate(this, R.layout.expression_gridview2, null);
		List<String> list = new ArrayList<String>();
		List<String> l = Arrays.asList(expressionNames);
		List<String> names = new ArrayList<String>();
		final ExpressionAdapter2 expressionAdapter;
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		if (type == 1) {
			list.addAll(reslistA.subList(0, 8));
			names.addAll(l.subList(0, 8));
		} else if (type == 2) {
			list.addAll(reslistA.subList(8, 16));
			names.addAll(l.subList(8, 16));
		} else if (type == 3) {
			list.addAll(reslistA.subList(16, 21));
			names.addAll(l.subList(16, 21));
		}
		expressionAdapter = new ExpressionAdapter2(this, 1, list,names);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a baby expression appends it and then sends the whole input at once,
				// with the same steps as the send button but on the thread pool executor.
				String filename = expressionAdapter.getItem(position);
				Spannable span = SmileUtils.getSpannable(ViewGrow.this, filename);
				mEditTextContent.append(span);
				
				String content = mEditTextContent.getText().toString();
				
				vg_more.setVisibility(View.GONE);
				hideKeyboard();
				
				mReplyTask = new ReplyTask(ViewGrow.this, mDetail);

				if (mComment == null) {
					mComment = new GrowDetail.GrowComment();
				}

				String cont = etInput.getText().toString();
				if (!"".equals(cont)) {
					progressdialog.setMessage("正在回复...");
					progressdialog.show();

					mComment.setContent(cont);

					mReplyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mComment);
				}
				// Clears the box and hint. The reply target is then dropped.
				hiddenSendView();
				mComment = null;
				
			}
		});
		return view;
	}
	/**
	 * 选择表情
	 * 
	 * @param face
	 *            1:普通; 2:宝宝
	 */
	private void chooseFace(int face) {
		// Marks the chosen tab's icon as checked and the other as normal. Any value other than 1
		// or 2 changes nothing.
		if (face == 1) {
			face_normal.setImageResource(R.drawable.icon_expressinon_check);
			face_child.setImageResource(R.drawable.icon_expression_normal);
		} else if (face == 2) {
			face_normal.setImageResource(R.drawable.icon_expressinon_normal);
			face_child.setImageResource(R.drawable.icon_expression_check);
		}
	}
	/**
	 * Builds the dots for one indicator group: 2 for group 1 and 3 for group 2, with ids 0 to n-1.
	 * They are not clickable, so only page changes move the selection.
	 */
	private void setUI(int whichFace) {
		if (tips != null) {
			tips = null;
		}
		if (whichFace == 1) {
			tips = new RadioButton[2];
		} else if (whichFace == 2) {
			tips = new RadioButton[3];
		}
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 5 px left margin spaces the dots apart. One LayoutParams object is shared by every dot
		// in the group.
		layoutParams.setMargins(5, 0, 0, 0);
		for (int i = 0; i < tips.length; i++) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setLayoutParams(layoutParams);
			radioButton.setClickable(false);
			radioButton.setId(i);
			tips[i] = radioButton;
			tips[i].setButtonDrawable(R.drawable.expression_radiobutton_background);
			if (whichFace == 1)
				indicator1.addView(tips[i]);
			else if (whichFace == 2)
				indicator2.addView(tips[i]);
		}
	}
	/**
	 * 获取图标列表
	 * @param expressionName  前缀，如：ee
	 * @param getSum   获取总数
	 * @return 图标的List数组
	 */
	private List<String> getExpressionRes(String expressionName, int getSum) {
		// Builds names numbered from 1. For example, ("ee", 35) gives "ee_1" up to "ee_35".
		List<String> reslist = new ArrayList<String>();
		String filename = "";
		for (int x = 1; x <= getSum; x++) {
			filename = expressionName + "_" + x;
			reslist.add(filename);
		}
		return reslist;
	}
	/**
	 * Keeps the reply bar visible, empties the text and puts back the default hint, which undoes
	 * the "reply to X" hint set by a row tap.
	 */
	public void hiddenSendView() {
		input.setVisibility(View.VISIBLE);
		
		EditText reply_msg = (EditText) findViewById(R.id.reply_msg);
		reply_msg.setText("");
		reply_msg.setHint("回复信息");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The toggle opens the panel and hides the keyboard, turning the icon into a keyboard. A
		// second tap closes the panel and brings the smiley icon back.
		case R.id.smile_face: // 表情
			if (vg_more.getVisibility() == View.GONE) {
				vg_more.setVisibility(View.VISIBLE);
				hideKeyboard();
				smile_face.setImageResource(R.drawable.chatting_setmode_keyboard_btn_normal);
			} else {
				vg_more.setVisibility(View.GONE);
				smile_face.setImageResource(R.drawable.reply_smile);
			}
			break;
		// Sends "1" when the current state is "0". Any other state is sent as it is. LikeTask
		// treats a non-success code as "already liked".
		case R.id.vg_like:
			progressdialog.setMessage("正在点赞...");
			progressdialog.show();
			mLikeTask = new LikeTask(this, mDetail);
			String zan = mDetail.getmIsZan();
			if (zan.equals("0")) {
                zan = "1";
			}
			mLikeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zan);
			break;
		case R.id.delete:// 删除
			// Only the sender may delete. Both branches close the popup. The confirm dialog starts
			// DeleteTask, which closes the screen on success.
			if (mDetail.getSender().equals(mUserId)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("确定要删除吗?").setCancelable(false)
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								progressdialog.setMessage("正在删除成长记...");
								progressdialog.show();
								mDeleteTask = new DeleteTask();
								mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				alert.create().show();
				popupWindow.dismiss();
			} else {
				popupWindow.dismiss();
				Toast.makeText(this, "无权删除", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.share: // 分享
			long lastClick = 0;
			if ((System.currentTimeMillis() - lastClick) > 1000) {
				lastClick = System.currentTimeMillis();
				// The share request runs first. Its result supplies the link that showShare puts
				// in the share sheet.
				mShareTask = new ShareTask(mDetail);
				mShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				popupWindow.dismiss();
			}
			break;
		}
	}
	private void hideKeyboard() {
		// Hides the keyboard from the focused view unless the window's soft input state is already
		// set to hidden.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	/**
	 * The title and default text use the current child's name. A non-empty note replaces the text.
	 * The server's entity, when present, replaces the fallback link.
	 */
	private void showShare(com.elneto.sunny.api.Result result, GrowDetail grow, Context context) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// Fallback link, used when the share request returns no entity.
		String url = "http://www.growth-share.example";
		String name = getApp().getCurrentChild().getName();
		String title = name + "的新变化 | 成长记";
		String text = name + " 新的成长记，点我吧!";
		String imgUrl = null;

		if (grow.getNote() != null && !"".equals(grow.getNote())) {
			text = grow.getNote();
		}

		if (result != null && result.entity != null)
			url = result.entity.toString();

		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(text);
		// Image choice: the video thumbnail first, otherwise the first image's thumbnail,
		// otherwise the app logo copied to the image folder.
		if (grow.getIsVideo() == 1) {
			imgUrl = grow.getVideoImg();
		} else if (grow.getImgs().size() > 0) {
			imgUrl = grow.getImgs().get(0).getThumbUrl();
		}
		// 设置分享图片
		final DiskCache disk = ImageLoader.getInstance().getDiskCache();
		// When the chosen image is already in the image loader's disk cache, its local file is
		// passed as well as the URL, so the share sheet can use the file directly.
		if (disk != null && imgUrl != null) {
			File file = DiskCacheUtils.findInCache(imgUrl, disk);
			if (file != null)
				oks.setImagePath(file.getAbsolutePath());
		}
		if (imgUrl != null) {
			oks.setImageUrl(imgUrl);
		} else {
			ImageUtils.copySDcardLogo(ViewGrow.this);
			File logo = new File(SunnyApplication.IMAGE_DIR, "logo.png");
			oks.setImagePath(logo.getAbsolutePath());
		}

		oks.setUrl(url);
		oks.show(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down, hides the keyboard if the touch falls outside the focused text
		// field. The event is still dispatched as normal afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isHideInput(v, ev)) {
				HideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the touch with the field's bounds in window coordinates, using strict bounds. For a
	 * field at (20, 500) that is 300 x 80, a touch at y = 600 returns true and hides the keyboard,
	 * while (100, 540) returns false.
	 */
	private boolean isHideInput(View v, MotionEvent ev) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null window token does nothing.
	 */
	private void HideSoftInput(IBinder iBinder) {
		if (iBinder != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * A call made while a load is running is dropped. Otherwise it sets isLoading again, so paging
	 * can resume after the new first page.
	 */
	private void refresh(boolean showProgress, boolean refreshHead) {
		if (mGetGrowTask == null || mGetGrowTask.getStatus() == AsyncTask.Status.FINISHED) {
			isLoading = true;
			mGetGrowTask = new GetGrowDetailTask(growId, showProgress, refreshHead);
			mGetGrowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The loading, content and error layouts are exclusive. Each helper shows exactly one of them.
	 */
	private void showLoading() {
		rlContent.setVisibility(View.GONE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
	}

	private void showContent() {
		mLvReply.setVisibility(View.VISIBLE);
		rlContent.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}

	private void showError() {
		mLvReply.setVisibility(View.GONE);
		rlContent.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		rlError.setVisibility(View.VISIBLE);
		// The error state also hides the options button, so delete and share can't act on a record
		// that failed to load.
		container_publish.setVisibility(View.GONE);
	}

	/**
	 * Loads the record. Only a result with code "20004" and an entity fills the screen. "16020"
	 * shows a not-found toast, and every other result shows the error layout.
	 */
	private class GetGrowDetailTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {

		String mGrowId;
		boolean mShowProgress;
		boolean failed;
		boolean refreshHead;

		public GetGrowDetailTask(String growId, boolean showProgress, boolean refreshHead) {
			mGrowId = growId;
			mShowProgress = showProgress;
			this.refreshHead = refreshHead;
		}

		@Override
		protected void onPreExecute() {
			// A silent reload leaves the current content on screen while it runs.
			if (mShowProgress) {
				showLoading();
			}

		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {// 展示数据

			if (!failed) {// 如果没有执行失败
				if (result != null && result.entity != null&&result.getCode().equals("20004")) {
					container_publish.setVisibility(View.VISIBLE);
					try {
						JSONObject json = (JSONObject)result.entity;
						// Replaces the record object. Tasks created before this keep the old one.
						mDetail = GrowDetail.parse(json);
						
						try {
							if (mDetail.getmIsZan().equals("1")) {
								vg_like.setImageResource(R.drawable.like_detail);
							} else {
								vg_like.setImageResource(R.drawable.like_no_detail);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mDetail.getLikeName().size() > 0) {
							likeCount.setText(String.valueOf(mDetail.getLikeName().size()));
						}

						if (mDetail.getLikeName().size() > 0) {
							rl_like.setVisibility(View.VISIBLE);
							if (mDetail.getLikeName().size() < 5) {
								headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
								likeUserGrid.setAdapter(new ChildAdapter(mDetail.getLikeName(), ViewGrow.this));
							} else {
								headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
								likeUserGrid.setAdapter(new ChildAdapter(mDetail.getLikeName(), ViewGrow.this));
								btnMore.setVisibility(View.VISIBLE);
							}
						}
						
						//返回点赞的数据给上一个界面
						dataForResult.putExtra("likeInfo", mDetail.getLikeName());
						dataForResult.putExtra("id", mDetail.getId());
						dataForResult.putExtra("vistorNumber", mDetail.getCountVistor());
						setResult(RESULT_OK, dataForResult);
						
						if (mDetail.getReplyCount() > 0) {
							comment_line.setVisibility(View.VISIBLE);
							comment_count.setVisibility(View.VISIBLE);
							mLvReply.setVisibility(View.VISIBLE);
							comment_count.setText("评论" + mDetail.getReplyCount() + "条");
						} else {
							comment_line.setVisibility(View.GONE);
							comment_count.setVisibility(View.GONE);
						}
						
						// is_zan is read straight from the JSON. When the key is missing,
						// getString throws and the catch below shows the error layout.
						mDetail.setmIsZan(json.getString("is_zan"));
											
						// Both lists are refilled in place from the first page in the response, so
						// the adapters holding them see the new rows.
						comments.clear();
						audioInfos.clear();
						comments.addAll(mDetail.getComments());
						audioInfos.addAll(mDetail.getAudios());
						
						// Stores the record in the application object for other screens.
						getApp().setGrow(mDetail);// 通过app，方便其他调用
						
						// Only loads started with refreshHead run setView. Pull-to-refresh and the
						// reloads after a reply or reply delete skip it.
						if (refreshHead)
						setView();
						
						setData();
						
						showContent();
						// Ends the pull-to-refresh spinner when the load succeeds.
						mLvReply.onRefreshComplete();
					} catch (Exception e) {//返回的数据解析错误
						e.printStackTrace();
						Log.e("解析异常", e.toString());
						showError();
					}

				} else if (result != null && result.entity != null
						&& result.getCode().equals("16020")) {
					// Code "16020" means no record came back. The toast says it may have been
					// deleted.
					Toast.makeText(ViewGrow.this, "没有获取到数据，该成长记可能已被删除", Toast.LENGTH_SHORT).show();
					showError();
					return;
				} else {
					showError();
				}
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				result = ApiClient.getGrow(getApp(), mGrowId);
				isLoading = true;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}
	}
	
	/**
	 * Asks the server for share data. A thrown request is reported as a server-error toast through
	 * onProgressUpdate and returns null, so the share sheet is not opened.
	 */
	private class ShareTask extends AsyncTask<Integer, Object, com.elneto.sunny.api.Result> {

		GrowDetail mGrow;
		
		public ShareTask(GrowDetail grow) {
			mGrow = grow;
		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			if (result != null) {
				try {
					showShare(result, mGrow, ViewGrow.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					Toast.makeText(ViewGrow.this, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Gets the application object for the share request.
		 */
		private SunnyApplication getApp() {
			return (SunnyApplication) getApplicationContext();
		}
		
		@Override
		protected com.elneto.sunny.api.Result doInBackground(Integer... params) {
			com.elneto.sunny.api.Result result;
			try {
				result = ApiClient.shareGrow(getApp(), mGrow);
			} catch (Exception ex) {
				publishProgress(ex);
				return null;
			}

			return result;
		}
	}
	/**
	 * Next comment page to fetch. It moves up only when a page returns rows, and every full or
	 * silent reload resets it to 2.
	 */
	private int mPage = 2;// 评论页数
	/**
	 * 分页加载更多评论，接口返回的是JSONArray
	 */
	private class GetCommentTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {
		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				result = ApiClient.growthGetReply(getApp(),growId,mPage);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {// 处理结果
			// A failed request or a non-array entity ends paging and shows the finished footer.
			if (result != null && result.entity instanceof JSONArray) {
				JSONArray commentsArray = (JSONArray) result.entity;
				try {
					List<GrowDetail.GrowComment> comment;
					// A non-empty page is appended to both comment lists and mPage moves on. For
					// example, page 2 with 10 rows makes mPage 3 and hides the footer again.
					if (commentsArray != null && commentsArray.length() > 0) {
						mPage++;
						comment = GrowDetail.GrowComment.parse(commentsArray);
						mDetail.getComments().addAll(comment);
						comments.addAll(comment);
						mReplyAdapter.notifyDataSetChanged();
						isLoading = true;
						finish_load.setVisibility(View.GONE);
						upLoading.setVisibility(View.VISIBLE);
						pullUpfooterView.setVisibility(View.GONE);
					} else {
						// An empty page marks the end. Scrolling to the bottom no longer starts a
						// request until a reload sets isLoading again.
						isLoading = false;
						finish_load.setVisibility(View.VISIBLE);
						upLoading.setVisibility(View.GONE);
						pullUpfooterView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// 如果解析出错，则返回
					e.printStackTrace();
				}
				
			} else {
				isLoading = false;
				finish_load.setVisibility(View.VISIBLE);
				upLoading.setVisibility(View.GONE);
				pullUpfooterView.setVisibility(View.VISIBLE);
			}
			// Ends any pull-to-refresh spinner, whatever the page result.
			mLvReply.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Deletes the whole record. Code "16001" counts as success: it shows the server's message,
	 * returns "remove" and the id to the caller, and closes the screen.
	 */
	class DeleteTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {

		boolean failed;

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {

			// failed is only set through onProgressUpdate. doInBackground returns null without
			// publishing, so when the request throws, the null result shows the server-error
			// message.
			if (!failed) {
				progressdialog.dismiss();
				try {
					if (result != null && result.getCode().equals("16001")) {
						Toast.makeText(ViewGrow.this,result.getMessage(), Toast.LENGTH_SHORT).show();
						dataForResult.putExtra("remove", true);
						dataForResult.putExtra("id", mDetail.getId());
						setResult(RESULT_OK, dataForResult);
						finish();
					} else {
						// On failure the server's message is shown, or a generic server-error text
						// when there is no result.
						Toast.makeText(ViewGrow.this,result != null ? result.getMessage() : "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0){
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(ViewGrow.this, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result;
			try {
				result = ApiClient.delGrow(getApp(),growId);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
				
			}

			return result;
		}
	}
	
	DeleteReplyTask mDeleteReplyTask;
	
	/**
	 * Deletes one of the user's own comments. Code "21002" counts as success.
	 */
	class DeleteReplyTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {
		
		GrowComment mComment;
		
		public DeleteReplyTask(GrowComment comment) {
			mComment = comment;
		}

		boolean failed;

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {

			if (!failed) {
				progressdialog.dismiss();
				try {
					if (result != null && result.getCode().equals("21002")) {
						Toast.makeText(ViewGrow.this, result.getMessage(), Toast.LENGTH_SHORT).show();
						// The comment object came from mDetail.getComments(), and comments holds
						// the same references, so remove finds it in both lists even with identity
						// equality.
						mDetail.getComments().remove(mComment);
						comments.remove(mComment);
						if (mDetail.getComments().size() > 0) {
							comment_line.setVisibility(View.VISIBLE);
							comment_count.setVisibility(View.VISIBLE);
							mLvReply.setVisibility(View.VISIBLE);
							// Counts only the loaded comments. With 3 of 25 loaded, deleting one
							// shows "评论2条" until the reload below rewrites it with the server's
							// total.
							comment_count.setText("评论" + mDetail.getComments().size() + "条");
						} else {
							comment_line.setVisibility(View.GONE);
							comment_count.setVisibility(View.GONE);
						}
						mReplyAdapter.notifyDataSetChanged();
						// A silent reload refreshes the replies and counts. Paging starts again at
						// page 2.
						refresh(false, false);
						mPage = 2;
					} else {
						Toast.makeText(ViewGrow.this, result != null ? result.getMessage() : "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0){
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(ViewGrow.this, "", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result;
			try {
				result = ApiClient.delGrowReply(getApp(),mComment.getReplyId());
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			return result;
		}
	}
	
	LikeTask mLikeTask;
	ReplyTask mReplyTask;
	DeleteTask mDeleteTask;
	
	/**
	 * Sends a like for the record captured at construction. On code "16004" it reads the "like"
	 * array and "count" from the entity, updates the icon, the avatars and the result extras, and
	 * plays a scale animation.
	 */
	class LikeTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {

		Context mContext;
		GrowDetail mDetail;
		boolean failed;
		SunnyApplication mApp;

		public LikeTask(Context context, GrowDetail detail) {
			this.mContext = context;
			this.mDetail = detail;
		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			progressdialog.dismiss();
			if (!failed) {
				try {
					if (result != null && result.getCode().equals("16004")) {
						try {
							JSONObject j=(JSONObject) result.entity;
							likeInfo = LikeInfo.parse((JSONArray) j.get("like"));
							mDetail.setmIsZan("1");
							// Stores the server's like count on the record.
							mDetail.setLike(j.getInt("count"));
							vg_like.setImageResource(R.drawable.like_detail);
							// 返回点赞信息，传递给上一个界面实时刷新
							dataForResult.putExtra("id", mDetail.getId());
							// The parsed like list goes to the caller, along with the id and the
							// isZan flag.
							dataForResult.putExtra("likeInfo", (Serializable) likeInfo);
							dataForResult.putExtra("isZan", true);// 是否点赞了
							setResult(RESULT_OK, dataForResult);
							if (likeInfo.size() > 0) {
								likeCount.setText(String.valueOf(likeInfo.size()));
							}

							if (likeInfo.size() > 0) {
								rl_like.setVisibility(View.VISIBLE);
								if (likeInfo.size() < 5) {
									headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
									likeUserGrid.setAdapter(new ChildAdapter(likeInfo,ViewGrow.this));
								} else {
									headerView.findViewById(R.id.below_line).setVisibility(View.VISIBLE);
									likeUserGrid.setAdapter(new ChildAdapter(likeInfo,ViewGrow.this));
									btnMore.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The animation runs even if parsing above failed, because that exception
						// is caught inside.
						Animation scalAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale_img);
						vg_like.startAnimation(scalAnim);

					} else {
						// Any other code is taken to mean the like was not added, and the user is
						// told it was already given.
						Toast.makeText(mContext, "您已赞过！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(this.mContext, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result;
			try {
				// params[0] is the like state chosen in onClick.
				result = ApiClient.likeGrows(getApp(), mDetail.getId(),params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
				publishProgress(ex);
				return null;
			}

			return result;
		}
	}
	
	/**
	 * 回复
	 * 
	 */
	private class ReplyTask extends AsyncTask<GrowComment, Object, com.elneto.sunny.api.Result> {

		/**
		 * Posts a reply. On code "14001" it reloads the record silently, scrolls to the top,
		 * clears the input and reports the new comment to the caller.
		 */
		GrowComment mComment;
		GrowDetail mDetail;
		Context mContext;
		boolean failed;

		public ReplyTask(Context context, GrowDetail detail) {
			mDetail = detail;
			mContext = context;
		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			progressdialog.dismiss();
			if (!failed) {
				if (result != null && result.getCode().equals("14001")) {
					String entity = (String) result.entity;
					Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
					// The reload is asynchronous, so the comment list and replyCount sent below
					// are the values from before the new reply comes back.
					refresh(false, false);
					mPage = 2;
					mLvReply.getRefreshableView().smoothScrollToPosition(0);
					hiddenSendView();
					
					KeyboardUtils.hideKeyboard(ViewGrow.this);
					mLvReply.setVisibility(View.VISIBLE);
					
					//返回评论信息，传递给上一个界面实时刷新
					dataForResult.putExtra("newComment", true);
					dataForResult.putExtra("id", mDetail.getId());
					// Sends the comment list of the record captured when this task was made.
					dataForResult.putExtra("comments", (Serializable) mDetail.getComments());
					dataForResult.putExtra("replyCount", replyCount);
					setResult(RESULT_OK,dataForResult);
					
					mReplyAdapter.notifyDataSetChanged();
				} else {
					// The input was cleared when sending, so the unsent text goes back into it.
					Toast.makeText(mContext, result != null ? result.getMessage() : "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
					// Puts the unsent text back so the user can retry.
					etInput.setText(mComment.getContent());
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(ViewGrow.this, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
					etInput.setText(mComment.getContent());
				}
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(GrowComment... params) {
			com.elneto.sunny.api.Result result;
			try {
				// Stored in the task so both failure paths can restore its content into the input.
				mComment = params[0];
				result = ApiClient.replyGrow(getApp(), mComment, mDetail);
			} catch (Exception ex) {
				ex.printStackTrace();
				publishProgress(ex);
				return null;
			}

			return result;
		}
	}
		
	
	/**
	 * Audio grid adapter that reads mDetail.getAudios() directly. A tapped clip plays from the
	 * local cache, after downloading it there first if needed.
	 */
	class AudiosAdapter extends BaseAdapter {
		
		Context mContext;
		
		
		public AudiosAdapter(Context context) {
			mContext = context;
		}
		
		class Holder {
			ImageView iv;
			TextView tvLength;
			int pos;
		}
		
		@Override
		public int getCount() {
			return mDetail.getAudios().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Holder h;
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
				ImageView iv = (ImageView) v.findViewById(R.id.iv_voice);
				TextView tvLength = (TextView) v.findViewById(R.id.tv_length);
				h = new Holder();
				h.iv = iv;
				h.tvLength = tvLength;
				convertView = v;
				convertView.setTag(h);
				
				v.setOnClickListener(new OnClickListener() {
					
					// Each inflated row gets its own listener with its own player and animation
					// state.
					ImageView voiceIconView;
					AnimationDrawable voiceAnimation;
					MediaPlayer mediaPlayer;
					boolean isPlaying = false;
					
					@Override
					public void onClick(View v) {
						voiceIconView = (ImageView) v.findViewById(R.id.iv_voice);
						
						Holder h = (Holder) v.getTag();
						
						// h.pos is rewritten on every bind, so a recycled row plays the clip it
						// currently shows.
						final String filePath = mDetail.getAudios().get(h.pos).getFile();
						
						// The local copy lives in the audio folder under a hash of the remote
						// path, so later taps skip the download.
						String hashName = ImageCache.hashKeyForDisk(filePath);
						
						final File hashFile = new File(SunnyApplication.AUDIO_DIR, hashName);
						if (hashFile.exists()) {
							playVoice(hashFile.getAbsolutePath());
						} else {
							new AsyncTask<Void, Object, File>() {
								@Override
								protected void onProgressUpdate(Object... values) {
									if (values != null) {
										if (values[0] instanceof Exception) {
											Toast.makeText(mContext, "err", Toast.LENGTH_SHORT).show();
										}
									}
								}

								@Override
								protected void onPostExecute(File file) {
									if (file != null) {
										playVoice(file.getAbsolutePath());
									}
								}

								@Override
								protected File doInBackground(Void... params) {
									File file = null;

									try {
										file = hashFile;
										ApiClient.download(filePath, file.getAbsolutePath());
									} catch (Exception e) {
										e.printStackTrace();
										publishProgress(e);
										return null;
									}
									return file;
								}

							}.execute();
						}

					}

					// show the voice playing animation
					private void showAnimation() {
						voiceIconView.setImageResource(R.drawable.voice_from_icon);
						voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
						voiceAnimation.start();
					}
					
					// stop playing voice
					public void stopPlayVoice() {
						voiceAnimation.stop();
						voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
						}
						isPlaying = false;
						notifyDataSetChanged();
					}

					// play local voice
					public void playVoice(String filePath) {
						// A missing file, such as after a failed download, plays nothing.
						if (!(new File(filePath).exists())) {
							return;
						}
						AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						
						mediaPlayer = new MediaPlayer();
						// Follows the chat SDK's speaker setting. With the speaker on, the clip
						// plays on the ring stream in normal mode. Otherwise the speaker is turned
						// off and the clip plays on the voice-call stream in in-call mode.
						if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
							audioManager.setMode(AudioManager.MODE_NORMAL);
							audioManager.setSpeakerphoneOn(true);
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						} else {
							audioManager.setSpeakerphoneOn(false);// 关闭扬声器
							audioManager.setMode(AudioManager.MODE_IN_CALL);
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						}
						try {
							mediaPlayer.setDataSource(filePath);
							mediaPlayer.prepare();
							// On completion the player is released and set to null before
							// stopPlayVoice runs, so stopPlayVoice's null check skips a second
							// stop and release.
							mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mediaPlayer.release();
									mediaPlayer = null;
									stopPlayVoice(); // stop animation
								}
							});
							isPlaying = true;
							mediaPlayer.start();
							showAnimation();
						} catch (Exception e) {
						}
					}
				});
			} else {
				h = (Holder) convertView.getTag();
			}
			h.pos = position;
			h.iv.setImageResource(R.drawable.post_voice_3);
			
			AudioInfo audio = mDetail.getAudios().get(position);
			// A positive length shows as seconds followed by a double quote, for example 12". Zero
			// or less hides the label.
			if (audio.getLength() > 0) {
				h.tvLength.setVisibility(View.VISIBLE);
				h.tvLength.setText(audio.getLength() + "\"");
			} else {
				h.tvLength.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	  }
	
	/**
	 * Draws image thumbnails from mDetail.getImgs() on each call. A tap opens the viewer with the
	 * full list and the tapped index.
	 */
	class ImagesAdapter extends BaseAdapter {

		Context mContext;
		
		class Holder {
			ImageView iv;
			int pos;
		}
		
		public ImagesAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mDetail.getImgs().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Holder h;
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
				h = new Holder();
				
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				h.iv = iv;
				convertView = v;
				
				convertView.setTag(h);
				
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Holder h = (Holder) v.getTag();
						
						Intent intent = new Intent(mContext, ShowImage3.class);
						
						intent.putParcelableArrayListExtra("com.elneto.sunny.IMAGES", mDetail.getImgs());
						intent.putExtra("com.elneto.sunny.IMAGE_POSITION", h.pos);
						
						((Activity) mContext).startActivity(intent);
					}
				});
			} else {
				h = (Holder) convertView.getTag();
			}
			// Refreshed on every bind, so the click listener set at inflation opens the index that
			// is currently shown.
			h.pos = position;
			
			String thumbUrl = mDetail.getImgs().get(position).getThumbUrl();
			
			ImageLoader.getInstance().displayImage(thumbUrl, h.iv, SunnyApplication.defaultOptions);
						
			return convertView;
		}

	}
	
	/**
	 * Draws comment rows from the list it was given. A non-null mState hides every newly inflated
	 * row. This screen passes null.
	 */
	class ReplysAdapter extends BaseAdapter{

		Context mContext;
		String mState;
		GrowDetail.GrowComment c;
		List<GrowDetail.GrowComment> commentList;
		class Holder {
			
			TextView tvSender;
			TextView tvTime;
			TextView tvTarget;
			TextView tvContent;
			TextView tvTitle;
			ImageView replyImg;
		
			GrowDetail.GrowComment reply;
		}
		
		public ReplysAdapter(Context context, List<GrowDetail.GrowComment> mCommentList,String state) {
			this.mContext = context;
			this.mState = state;
			this.commentList = mCommentList;
		}

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			
			if (convertView == null) {
				View v = LayoutInflater.from(mContext).inflate(R.layout.grow_comment, null);
				TextView tvTime = (TextView) v.findViewById(R.id.tvGrow_comment_time);
				TextView tvSender = (TextView) v.findViewById(R.id.tvReply_sender);
				TextView tvTarget = (TextView) v.findViewById(R.id.tvReplyTarget);
				TextView tvTitle = (TextView) v.findViewById(R.id.tv_adress);
				TextView tvContent = (TextView) v.findViewById(R.id.tvGrow_comment_content);
				ImageView replyImg = (ImageView) v.findViewById(R.id.reply_photo);
				
				holder = new Holder();
				
				holder.tvContent = tvContent;
				holder.tvTime = tvTime;
				holder.tvSender = tvSender;
				holder.tvTarget = tvTarget;
				holder.tvTitle = tvTitle;
				holder.replyImg = replyImg;
				// The holder is also tagged on the sender and target views, so a handler on either
				// can reach the row's comment.
				tvSender.setTag(holder);
				tvTarget.setTag(holder);
				
				convertView = v;
				convertView.setTag(holder);
				if(mState != null){
					v.setVisibility(View.GONE);
				}else
					v.setVisibility(View.VISIBLE);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// One adapter field, overwritten on every bind. The holder keeps its own reference for
			// its row.
			c = commentList.get(position); 
			
			Spannable span = SmileUtils.getSmiledText(mContext, c.getContent());
			holder.tvContent.setText(span, BufferType.SPANNABLE);
			holder.tvTime.setText(StringUtils.friendly_time(c.getTime()));
			holder.tvSender.setText(c.getSenderName());
			holder.tvTarget.setText(c.getTargetName());
			holder.reply = c;
			// The target label and its title are shown or hidden only inside this block, so a row
			// whose comment has no reply image keeps the visibility it had before.
			if (c != null && c.getReplyImg() != null) {
				String url = c.getReplyImg().getUrl();
				ImageLoader.getInstance().displayImage(url, holder.replyImg, SunnyApplication.defaultUserOptions);
				String tarId = c.getTarget();
				String sendName = c.getSenderName();
				String tarName = c.getTargetName();
				// Hides the target when its name is null, "0", a single space, or the same as the
				// sender's name. With sender "Ann" and target "Ann", both labels are hidden.
				if (tarName == null) {
					holder.tvTitle.setVisibility(View.GONE);
					holder.tvTarget.setVisibility(View.GONE);
				} else if (tarName.equals("0") || tarName.equals(" ")) {
					holder.tvTitle.setVisibility(View.GONE);
					holder.tvTarget.setVisibility(View.GONE);
				} else if(sendName.equals(tarName)){
					holder.tvTitle.setVisibility(View.GONE);
					holder.tvTarget.setVisibility(View.GONE);
				}else {
					holder.tvTarget.setVisibility(View.VISIBLE);
					holder.tvTitle.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

	}
	/**
	 * Avatar grid for users who liked the record.
	 */
	class ChildAdapter extends BaseAdapter {
		List<LikeInfo> likeInfo;
		Context mContext;
		
		
		public ChildAdapter(List<LikeInfo> likeInfo, Context context) {
			this.likeInfo = likeInfo;
			this.mContext = context;
		}
		
		class Holder{
			CircularImage imageView; 
			TextView textView;
		}
		
		@Override
		public int getCount() {
			// Caps the grid at 5 avatars. With 7 likes, 5 are drawn and the caller shows the more
			// button.
			return likeInfo.size() <= 5 ? likeInfo.size(): 5;
		}

		@Override
		public Object getItem(int position) {
			return likeInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_avatar, null);
				holder = new Holder();
				holder.imageView = (CircularImage) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Loads each avatar with the default user placeholder options.
			ImageLoader.getInstance().displayImage(likeInfo.get(position).getImgUrl(), holder.imageView, SunnyApplication.defaultUserOptions);
			return convertView;
		}
	}
}
