/*
 * Sets up process-wide state at startup and drives login and logout for every screen. onCreate
 * builds the shared image-loader options and media folders, restores the last active user from the
 * database into SunnyManager, then starts SyncManager and a connectivity receiver. login runs the
 * server call on a worker thread and hands the Result back through a main-looper Handler to
 * onLoginResult, which stores the user, the account in private preferences and the session in the
 * database before notifying the listener. logout clears the saved password at once, tells the
 * server in the background, then on the main thread drops the session and cookie and restarts at
 * LoginActivity. Most other methods delegate to SunnyManager or to the two SharedPreferences
 * files.
 */
package com.elneto.sunny;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elneto.sunny.activity.LoginActivity;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.db.DatabaseManager;
import com.elneto.sunny.db.SunnyDbOpenHelper;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.db.SystemUserDao;
import com.elneto.sunny.receiver.ConnectionChangeReceiver;
import com.elneto.sunny.utils.ActivityCollector;
import com.elneto.sunny.utils.CryptoUtils;
import com.elneto.sunny.utils.GetEinfo;
import com.elneto.sunny.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 全局应用程序类: 登录、退出和全局设置; 用户、会话和当前宝宝保存在 SunnyManager
 */
public class SunnyApplication extends Application {

	/**
	 * Absolute paths of the audio and image folders, assigned in onCreate and null before it runs.
	 */
	public static String AUDIO_DIR;
	public static String IMAGE_DIR;
	// Wi-Fi 下自动上传的设置文件, 以用户为键
	public static final String WIFI_UPLOAD = "wifi_upload";

	/**
	 * Display options for ImageLoader, built once in initImageLoader; they differ only in the
	 * placeholder drawable shown while loading, for an empty URI and on failure.
	 */
	public static DisplayImageOptions defaultOptions;
	public static DisplayImageOptions defaultUserOptions;
	public static DisplayImageOptions defaultDadOptions;
	public static DisplayImageOptions defaultMomOptions;
	public static DisplayImageOptions defaultDadOptions_gray;
	public static DisplayImageOptions defaultMomOptions_gray;
	public static DisplayImageOptions defaultBureauOptions;
	public static DisplayImageOptions defaultChildOptions;
	public static DisplayImageOptions defaultChildGirlOptions;
	public static DisplayImageOptions defaultChildBgOptions;
	public static DisplayImageOptions defaultVideoOptions;

	// 保存的登录账号和密码
	private static final String PRIVATE_PREFS = "sunny_private";
	/**
	 * Key passed to CryptoUtils.encode when the password is stored.
	 */
	private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
	// 应用属性(cookie, 客户端标识, 默认宝宝)
	private static final String CONFIG_PREFS = "sunny_config";

	/**
	 * Codes compared in onLoginResult: the first leads to storing the user and onLoginSuccess, the
	 * second to onFirstLogin, and any other code goes to onLoginAppServerFailed.
	 */
	private static final String CODE_LOGIN_SUCCESS = "10018";
	private static final String CODE_FIRST_LOGIN = "10019";

	/**
	 * Bound to the main looper so the worker threads in login and logout can deliver their outcome
	 * on the UI thread.
	 */
	private Handler mHandler;
	private ConnectionChangeReceiver mReceiver;
	/**
	 * Shared list handed out as is by getGrows and patched in place by setGrow; nothing here
	 * synchronizes access to it.
	 */
	private List<GrowDetail> mGrows = new ArrayList<GrowDetail>();

	/**
	 * For one login call, onLoginResult invokes exactly one of these callbacks, always on the main
	 * thread.
	 */
	public interface LoginCompletedListener {
		void onLoginSuccess(String uid);

		/**
		 * The server answered with a code other than success or first login; code and message are
		 * taken from the Result.
		 */
		void onLoginAppServerFailed(String uid, String code, String message);

		/**
		 * Network or local failure: code is null when no Result arrived, or the success code when
		 * storing the user afterwards threw.
		 */
		void onFailed(String uid, String code, String message);

		void onFirstLogin();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		initImageLoader();

		// getExternalFilesDir returns null when external storage is unavailable, so internal
		// storage is used instead; mkdirs results are ignored, and it returns false for a folder
		// that already exists.
		File base = getExternalFilesDir(null);
		if (base == null) {
			base = getFilesDir();
		}
		File audioDir = new File(base, "audio");
		File imageDir = new File(base, "image");
		audioDir.mkdirs();
		imageDir.mkdirs();
		AUDIO_DIR = audioDir.getAbsolutePath();
		IMAGE_DIR = imageDir.getAbsolutePath();

		// 恢复上次登录的用户
		DatabaseManager.initializeInstance(SunnyDbOpenHelper.getInstance(this));
		// The open and close calls are counted by DatabaseManager; closing in finally keeps the
		// count balanced even if the DAO throws.
		DatabaseManager.getInstance().openDatabase();
		try {
			UserInfo user = new SystemUserDao(this).getActiveSystemUser(this);
			// Without a stored active user nothing is set in SunnyManager here.
			if (user != null) {
				SunnyManager.getInstance().setUser(user);
			}
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		// init must run before SyncManager.getInstance is used.
		SyncManager.init(this, this);
		SyncManager.getInstance().start();

		mReceiver = new ConnectionChangeReceiver();
		// The receiver stays registered for the life of the process; getMyReceiver exposes it.
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void initImageLoader() {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		defaultOptions = buildOptions(R.drawable.default_image);
		defaultUserOptions = buildOptions(R.drawable.default_user);
		defaultDadOptions = buildOptions(R.drawable.default_dad);
		defaultMomOptions = buildOptions(R.drawable.default_mom);
		defaultDadOptions_gray = buildOptions(R.drawable.default_dad_gray);
		defaultMomOptions_gray = buildOptions(R.drawable.default_mom_gray);
		defaultBureauOptions = buildOptions(R.drawable.default_bureau);
		defaultChildOptions = buildOptions(R.drawable.boy_df);
		defaultChildGirlOptions = buildOptions(R.drawable.girl_df);
		defaultChildBgOptions = buildOptions(R.drawable.default_child_bg);
		defaultVideoOptions = buildOptions(R.drawable.default_video);
	}

	/**
	 * Memory and disk caching are on, and EXIF data is honoured so photos are shown upright.
	 */
	private static DisplayImageOptions buildOptions(int placeholder) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	/**
	 * 在后台登录, 结果在主线程通知 listener
	 */
	public void login(final String uid, final String pwd, final LoginCompletedListener listener) {
		// Any exception from the request leaves result null and is kept only for logging in
		// onLoginResult.
		new Thread() {
			@Override
			public void run() {
				Result result = null;
				Exception error = null;
				try {
					result = ApiClient.login(SunnyApplication.this, uid, pwd,
							GetEinfo.getEinfo(SunnyApplication.this));
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
				}
				final Result r = result;
				final Exception ex = error;
				// Posting to mHandler runs the listener callbacks on the main thread, so listeners
				// may touch views.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onLoginResult(uid, pwd, r, ex, listener);
					}
				});
			}
		}.start();
	}

	private void onLoginResult(String uid, String pwd, Result result, Exception error,
			LoginCompletedListener listener) {
		// A null Result means the request threw or returned nothing; the user sees the generic
		// network warning and the exception is only logged.
		if (result == null) {
			listener.onFailed(uid, null, getString(R.string.net_warn));
			Log.e("SunnyApplication", "login failed: " + error);
			return;
		}
		if (CODE_LOGIN_SUCCESS.equals(result.getCode())) {
			// Order matters: setUser puts the parsed user into SunnyManager before saveSysData
			// stores it together with SunnyManager's session. If any step throws, onFailed is
			// reported and onLoginSuccess is skipped, but steps already done are not undone.
			try {
				UserInfo user = setUser((JSONObject) result.entity);
				saveUserPerferences(uid, pwd);
				saveSysData(user);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onFailed(uid, result.getCode(), getString(R.string.net_warn));
				return;
			}
			listener.onLoginSuccess(uid);
		} else if (CODE_FIRST_LOGIN.equals(result.getCode())) {
			listener.onFirstLogin();
		} else {
			listener.onLoginAppServerFailed(uid, result.getCode(), result.getMessage());
		}
	}

	/**
	 * Parses the login entity into a UserInfo and makes it SunnyManager's current user; parse
	 * errors propagate to the caller.
	 */
	public UserInfo setUser(JSONObject json) throws Exception {
		UserInfo user = UserInfo.parse(this, json);
		SunnyManager.getInstance().setUser(user);
		return user;
	}

	/**
	 * 保存登录账号和加密后的密码, 供自动登录使用
	 */
	public void saveUserPerferences(String uid, String pwd) throws Exception {
		// commit writes synchronously; only the password goes through CryptoUtils, the account is
		// stored as given.
		getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE).edit()
				.putString("uid", uid)
				.putString("pwd", CryptoUtils.encode(CRYPTO_KEY, pwd))
				.commit();
	}

	/**
	 * Stores whatever user SunnyManager currently holds.
	 */
	public void saveSysData() {
		saveSysData(getCurrentUser());
	}

	/**
	 * 把用户、会话和宝宝保存到数据库, 下次启动时恢复
	 */
	public void saveSysData(UserInfo user) {
		// SystemUserDao 直接使用同一个数据库, 打开计数防止其它线程此时关闭它
		DatabaseManager.getInstance().openDatabase();
		try {
			new SystemUserDao(this).setCurrentSystemUser(this, user,
					SunnyManager.getInstance().getSession());
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 自动登录失败后清除登录状态(在工作线程调用, 不操作界面)
	 */
	public void clear() {
		// Unlike logout, this keeps the saved account and removes only pwd, so getUid and the
		// per-account Wi-Fi setting still resolve.
		SunnyManager.getInstance().logout();
		getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE).edit().remove("pwd").commit();
		ApiClient.cleanCookie();
	}

	public void logout() {
		logout(null);
	}

	/**
	 * 退出登录: 通知服务器, 清除会话和保存的密码, 关闭所有界面并打开登录界面(带上手机号)
	 */
	public void logout(final String phone) {
		// The password is removed before the network call, so it is gone even if the server logout
		// never completes.
		getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE).edit().remove("pwd").commit();
		// Background sync tasks are stopped before the session is cleared.
		SyncManager.getInstance().stopAllTask();
		new Thread() {
			@Override
			public void run() {
				// A failed server logout is only logged; the local sign-out below runs either way.
				try {
					ApiClient.logout(SunnyApplication.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SunnyManager.getInstance().logout();
						ApiClient.cleanCookie();
						// finishAll closes every registered BaseActivity; NEW_TASK is needed to
						// start an activity from the Application context, and CLEAR_TASK leaves
						// LoginActivity as the only screen in its task.
						ActivityCollector.finishAll();
						Intent intent = new Intent(SunnyApplication.this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// newPhone is set only through logout(String) with a non-null phone.
						if (phone != null) {
							intent.putExtra("newPhone", phone);
						}
						startActivity(intent);
					}
				});
			}
		}.start();
	}

	public UserInfo getCurrentUser() {
		return SunnyManager.getInstance().getUser();
	}

	public String getSid() {
		// Reads the sid from SunnyManager's session, so a session object must exist there.
		return SunnyManager.getInstance().getSession().getSid();
	}

	public void setSid(String sid) {
		SunnyManager.getInstance().getSession().setSid(sid);
	}

	/**
	 * Logged in means a non-empty session id, not merely a restored user.
	 */
	public boolean isLogined() {
		return !StringUtils.isEmpty(getSid());
	}

	public ChildInfo getCurrentChild() {
		return SunnyManager.getInstance().getCurrentChild();
	}

	public void setCurrentChild(ChildInfo child) {
		SunnyManager.getInstance().setCurrentChild(child);
	}

	/**
	 * 上次选择的宝宝id, 登录时 UserInfo.parse 用它选出当前宝宝
	 */
	public String getDefaultChild() {
		return getProperty("default_child");
	}

	public void saveDefaultChild(String childId) {
		setProperty("default_child", childId);
	}

	/**
	 * These user-based helpers read from the current user, so they need one to be set.
	 */
	public ChildInfo getMyDefaultChild() {
		return getCurrentUser().getMyDefaultChild();
	}

	public void setMyDefaultChild() {
		SunnyManager.getInstance().setMyDefaultChild();
	}

	public boolean isMyChild() {
		return SunnyManager.getInstance().isMyChild();
	}

	public void setMyChild(int position) {
		SunnyManager.getInstance().setMyChild(position);
	}

	public void resetMyChild() {
		SunnyManager.getInstance().resetMyChild();
	}

	public List<ChildInfo> getChildren() {
		return getCurrentUser().getChildren();
	}

	public boolean hasChild() {
		return getCurrentUser().hasChild();
	}

	public boolean couldJumpMainPage() {
		return getCurrentUser().couldJumpMainPage();
	}

	/**
	 * 成长记录列表, 全局共用
	 */
	public List<GrowDetail> getGrows() {
		return mGrows;
	}

	/**
	 * 用刚加载的详情替换列表里同一条记录
	 */
	public void setGrow(GrowDetail grow) {
		// Replaces every entry whose id matches; when none matches the list is unchanged, so this
		// never adds a record. Ids of listed entries must be non-null.
		for (int i = 0; i < mGrows.size(); i++) {
			if (mGrows.get(i).getId().equals(grow.getId())) {
				mGrows.set(i, grow);
			}
		}
	}

	public boolean isNetworkConnected() {
		return getNetworkType() != 0;
	}

	/**
	 * 0 没有网络, 1 WIFI, 2 移动网络
	 */
	public int getNetworkType() {
		// A network that is still connecting counts as connected, and every non-Wi-Fi type, not
		// only mobile, maps to 2.
		NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni == null || !ni.isConnectedOrConnecting()) {
			return 0;
		}
		return ni.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public boolean getWifiUpload() {
		// Keyed by the saved login account from getUid; defaults to true when that account has no
		// entry.
		return getSharedPreferences(WIFI_UPLOAD, Context.MODE_PRIVATE).getBoolean(getUid(), true);
	}

	public void setWifiUpload(boolean wifiUpload) {
		getSharedPreferences(WIFI_UPLOAD, Context.MODE_PRIVATE).edit().putBoolean(getUid(), wifiUpload).commit();
	}

	/**
	 * 登录账号
	 */
	public String getUid() {
		// Returns an empty string when no account has been saved.
		return getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE).getString("uid", "");
	}

	public ConnectionChangeReceiver getMyReceiver() {
		return mReceiver;
	}

	public String getProperty(String key) {
		// Returns null for a missing key.
		return getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	public void setProperty(String key, String value) {
		getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Never returns null: when the package lookup fails, a new PackageInfo with unset fields is
	 * returned.
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info == null) {
			info = new PackageInfo();
		}
		return info;
	}

	/**
	 * 客户端唯一标识, 第一次使用时生成
	 */
	public String getAppId() {
		// A null or empty stored value counts as missing, so the first call generates a random
		// UUID and stores it, and later calls return that same value.
		String uniqueID = getProperty("app_unique_id");
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			setProperty("app_unique_id", uniqueID);
		}
		return uniqueID;
	}
}
