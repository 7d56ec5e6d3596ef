/*
 * Shows the signed-in user's name and avatar and the size of the image and app file caches, and
 * holds the click handlers that open other screens, clear the cache, log out and share the app.
 * For updates, onClick starts GetAppInfoTask, which calls ApiClient.updateApp off the main thread
 * and passes the parsed AppInfo to checkVersion. checkVersion compares version codes through
 * static Config fields and shows one of two update dialogs. Remark "0" hands the download to
 * UpdateService; remark "1" downloads here on a DownloadTask thread. That thread reports to
 * mHandler on the UI thread through the shared progress field, and installApk checks the file's
 * signature before opening the installer.
 */
package com.elneto.sunny.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.cn.sharesdk.onekeyshare.OnekeyShare;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.AppInfo;
import com.elneto.sunny.update.Config;
import com.elneto.sunny.update.UpdateService;
import com.elneto.sunny.utils.FileUtils;
import com.elneto.sunny.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/** 个人中心进入的界面  
 * 
 * */
public class MeActivity extends BaseActivity {
	private RelativeLayout me_baby;
	private TextView userName;
	private ImageView userImg;
	private ImageLoader imageLoader;
	private String name;
	private ImageView message;// 进入消息列表
	private TextView tvCache;
	private int gender;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_me);

		message = (ImageView) findViewById(R.id.me_message);
		
		//当前缓存的大小
		tvCache = (TextView) findViewById(R.id.tvCache);

		// 获取版本升级的提示布局，并放入dialog中
		view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
		// 初始化ProgressDialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");

		String isFrom = getIntent().getStringExtra("isFrom");
		me_baby = (RelativeLayout) findViewById(R.id.me_baby);

		userName = (TextView) findViewById(R.id.me_user_name);
		userImg = (ImageView) findViewById(R.id.me_user_img);

		imageLoader = ImageLoader.getInstance();

		// 当前缓存的大小
		long zsize1 = FileUtils.getDirSize(imageLoader.getDiskCache()
				.getDirectory());
		
		// The shown cache size is the image loader's disk cache plus the app's external files
		// directory, summed and formatted as one label.
		long zsize2 = FileUtils.getDirSize(getExternalFilesDir("")); 
		
		tvCache.setText(FileUtils.formatFileSize(zsize1+zsize2));
		// If the current user or the avatar lookup throws, the error is only logged and the screen
		// stays up without a name or avatar.
		try {
			name = getApp().getCurrentUser().getName();
			userName.setText(name);
			
			initAvatar();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * Runs again after returning from other screens such as UserInfoActivity, so name, avatar and
	 * cache size show fresh values. The label is made visible again because toClean hides it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		imageLoader = ImageLoader.getInstance();
		String name = getApp().getCurrentUser().getName();
		userName.setText(name);
		// Unlike onCreate, there is no try here, so the avatar is only loaded when a portrait
		// exists; initAvatar dereferences it.
		if (getApp().getCurrentUser().getPortrait() != null) {
			initAvatar();

		}
		// 当前缓存的大小
		long zsize1 = FileUtils.getDirSize(imageLoader.getDiskCache()
				.getDirectory());
		
		long zsize2 = FileUtils.getDirSize(getExternalFilesDir("")); 

		tvCache.setText(FileUtils.formatFileSize(zsize1+zsize2));
		tvCache.setVisibility(View.VISIBLE);

	}

	// 修改我的资料
	public void myInfo(View view) {
		Intent intent = new Intent();
		intent.setClass(this, UserInfoActivity.class);
		startActivity(intent);
	}

	// 清除缓存
	public void toClean(View view) {
		// Empties both sources counted in the cache label. The label is hidden instead of being
		// recomputed, and onResume shows it again with a new size.
		imageLoader.clearDiskCache();
		long zsize1 = FileUtils.getDirSize(imageLoader.getDiskCache()
				.getDirectory());
		FileUtils.deleteAllFiles(getExternalFilesDir("")); 
		
		tvCache.setVisibility(View.GONE);
		Toast.makeText(this, "缓存已清空", Toast.LENGTH_SHORT).show();
	}

	// 进入消息列表界面
	public void getMessage(View view) {
		Intent intent = new Intent();
		intent.setClass(this, MessageActivity.class);
		startActivity(intent);
	}

	// 切换宝贝
	public void toChildList(View view) {
		Intent intent = new Intent();
		intent.setClass(this, MiChildList.class);
		intent.putExtra("MeActivity", "MeActivity");
		startActivity(intent);
	}

	// 传输
	public void startUpLoadActivity(View v) {
		Intent intent = new Intent(this, TransmissionActivity.class);
		startActivity(intent);
	}

	// 传输设置
	public void uploadSet(View v) {
		Intent intent = new Intent(this, TransmissionSetting.class);
		startActivity(intent);
	}

	// 关于我们
	public void toAbout(View view) {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	// 退出当前账号
	public void logout(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出此账号?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getApp().logout();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Time in milliseconds of the last accepted share tap, used to debounce toShare.
	 */
	long lastClick;

	// 分享
	public void toShare(View v) {
		// Taps within 1000 ms of the last accepted one are ignored. For example, taps at 5000,
		// 5600 and 6100 ms open the share sheet at 5000 and 6100 only.
		if ((System.currentTimeMillis() - lastClick) > 1000) {
			lastClick = System.currentTimeMillis();
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();

			String url = "www.app-download.example/index.php/home/DownloadSunny";

			String title = "成长记";
			String note = "将宝贝成长的荏苒时光，记录在成长记";

			oks.disableSSOWhenAuthorize();
			oks.setDialogMode();
			// 设置分享标题
			oks.setTitle(title);
			// 设置跳转链接
			oks.setTitleUrl(url);
			// 设置分享内容
			oks.setText(note);
			// 将资源文件复制到SD卡
			ImageUtils.copySDcardLogo(this);
			// copySDcardLogo runs first so that logo.png exists in IMAGE_DIR before its absolute
			// path is given to the share dialog.
			File file = new File(SunnyApplication.IMAGE_DIR, "logo.png");
			// 设置图片路径
			oks.setImagePath(file.getAbsolutePath());
			// 设置点击之后的跳转
			oks.setUrl(url);
			// 启动分享GUI
			oks.show(this);

		}
	}

	// 意见反馈
	public void toFeedBack(View view) {
		Intent intent = new Intent(this, FeedBackActivity.class);
		startActivity(intent);
	}

	/**
	 * The "checking" dialog is shared between onClick and GetAppInfoTask's callbacks, which each
	 * dismiss it on their own path.
	 */
	ProgressDialog progressdialog;

	/**
	 * Each tap builds a new progress dialog and a new GetAppInfoTask, and runs the task on the
	 * thread pool executor rather than the serial default.
	 */
	public void onClick(View v) {
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("检查中...");
		progressdialog.show();
		mGetAppInfoTask = new GetAppInfoTask();
		mGetAppInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	GetAppInfoTask mGetAppInfoTask;

	class GetAppInfoTask extends AsyncTask<String, Object, Result> {

		@Override
		protected Result doInBackground(String... params) {
			Result re = null;
			try {

				re = ApiClient.updateApp(getApp());
			} catch (Exception e) {
				e.printStackTrace();
				// Sends the exception to onProgressUpdate on the UI thread so the dialog can be
				// closed. doInBackground then returns null, and onPostExecute does nothing for a
				// null result.
				publishProgress(e);
			}
			return re;
		}

		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length > 0) {
				// 查询出错了
				Object obj = values[0];
				if (obj instanceof Exception) {
					if (progressdialog != null) {
						progressdialog.dismiss();
					}
				}
			}
		};

		/**
		 * A non-null result dismisses the dialog whether or not the code is "10000", but only
		 * "10000" goes on to parse the entity and check the version. A parse failure is caught and
		 * also dismisses the dialog.
		 */
		protected void onPostExecute(Result result) {
			try {
				if (result != null) {
					if (result.getCode().equals("10000")) {
						if (progressdialog != null) {
							progressdialog.dismiss();
						}
						Log.i("meactivity--", result.toString());
						JSONObject info = (JSONObject) result.entity;
						AppInfo appInfo = AppInfo.parse(info);
						String parturl = appInfo.getDownload();
						checkVersion(appInfo);

					} else if (progressdialog != null) {
						progressdialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (progressdialog != null) {
					progressdialog.dismiss();
				}

			}

		};

	}

	// 更新系统
	View view;
	/**
	 * Built from the shared update_dialog view the first time an update dialog is needed, then
	 * reused by later checkVersion calls.
	 */
	AlertDialog ad;

	/**
	 * Shows a non-cancelable dialog whose progress bar becomes mProgress, which mHandler updates.
	 * The download starts right after, so mProgress is set before the first DOWN_UPDATE message
	 * arrives.
	 */
	public void showDownloadDialog(AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_6);
		builder.setMessage("版本更新...");
		builder.setCancelable(false);
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk(appInfo);
	}

	/**
	 * The installed versionCode and the server's versionCode are stored in Config's static fields
	 * before they are compared. If either lookup throws, the comparison uses whatever those fields
	 * already held. Example: local 12 and server 13 show an update dialog, 13 against 12 shows the
	 * "server is older" toast, and equal codes show "already latest".
	 */
	public void checkVersion(final AppInfo appInfo) {
		try {
			// 获取当前软件版本
			Config.localVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			Config.serverVersion = appInfo.getVersionCode();

		} catch (Exception e) {
			e.printStackTrace();

		}
		// 版本判断
		if (Config.localVersion < Config.serverVersion) {

			// 更新更新界面
			if (appInfo.getRemark().equals("0")) {
				// Remark "0": "稍后" only dismisses the dialog, and "升级" starts UpdateService with
				// the app name resource and the download URL, so the download runs outside this
				// screen.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级").setIcon(R.drawable.icon_6)
						.setCancelable(false).setView(view)
						.setPositiveButton("稍后", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setNegativeButton("升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent updateIntent = new Intent(
										MeActivity.this, UpdateService.class);
								updateIntent.putExtra("titleId",
										R.string.app_name);
								updateIntent.putExtra("download",
										appInfo.getDownload());
								startService(updateIntent);
							}
						});
				// ad is created only on the first call; later calls show that same dialog, whose
				// button listeners keep the AppInfo captured when it was created.
				if (ad == null) {
					ad = alert.create();
				}
				ad.show();
				// These views come from the custom update_dialog layout, and they are looked up
				// after show() because the dialog's content is built then.
				TextView text = (TextView) ad.findViewById(R.id.message);
				TextView text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				// s is the number of bytes in one MiB. For example, a size of 5242880 divides to
				// 5, and the "#.0" pattern prints it as "5.0".
				int s = 1024 * 1024;
				text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小"
						+ new DecimalFormat("#.0").format(appInfo.getSize() / s)
						+ "M,是否现在升级?");

			} else if (appInfo.getRemark().equals("1")) {

				// Remark "1" builds the same dialog, but "升级" calls showDownloadDialog, which
				// downloads inside this screen instead of through UpdateService.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级").setIcon(R.drawable.icon_6)
						.setCancelable(false).setView(view)
						.setCancelable(false).setPositiveButton("关闭", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setNegativeButton("升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDownloadDialog(appInfo);
							}
						});
				if (ad == null) {
					ad = alert.create();
				}
				ad.show();
				TextView text = (TextView) ad.findViewById(R.id.message);
				TextView text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				int s = 1024 * 1024;
				text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小"
						+ new DecimalFormat("#.0").format(appInfo.getSize() / s)
						+ "M,是否现在升级?");
			}

		} else if (Config.localVersion > Config.serverVersion) {
			Toast.makeText(this, "服务器版本小于当前版本,无需更新", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 
	 * 下载更新
	 * 
	 */

	private static final int DOWN_UPDATE = 1;

	/**
	 * DOWN_UPDATE, DOWN_OVER and DOWN_FAIL are the message codes the download thread sends to
	 * mHandler.
	 */
	private static final int DOWN_OVER = 2;

	private static final int DOWN_FAIL = 3;

	private Dialog downloadDialog;

	private ProgressBar mProgress;

	/**
	 * Percentage written by the download thread and read by mHandler when DOWN_UPDATE arrives.
	 */
	private int progress;

	/**
	 * Checked after each chunk is written; when set, the loop stops before reaching the end of the
	 * stream.
	 */
	private boolean interceptFlag = false;

	private void downloadApk(AppInfo appInfo) {
		new DownloadTask(appInfo).start();
	}

	/**
	 * Streams the APK from AppInfo's download URL into Config.saveFileName in 1024-byte chunks,
	 * creating Config.savePath first if it is missing.
	 */
	class DownloadTask extends Thread {
		private AppInfo mApp;

		public DownloadTask(AppInfo app) {
			mApp = app;
		}

		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(mApp.getDownload());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// The content length is the denominator of the progress percentage.
				int length = conn.getContentLength();
				is = conn.getInputStream();

				File file = new File(Config.savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(Config.saveFileName);
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				for (;;) {
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度条
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at the end of the stream, so DOWN_OVER is sent and the loop
					// exits; mHandler then closes the dialog and installs the file.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
					// 设置了中断标志就停止下载
					if (interceptFlag) {
						break;
					}
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and can update the progress bar and dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(MeActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	// 安装下载后的apk文件
	private void installApk() {
		File file = new File(Config.saveFileName);
		Log.e("OpenFile", file.getName());
		// The downloaded file is opened only if SplashActivity.isSignedLikeThisApp accepts it;
		// otherwise it is deleted and nothing is installed.
		if (!SplashActivity.isSignedLikeThisApp(this, file)) {
			file.delete();
			return;
		}
		Intent intent = new Intent();
		// NEW_TASK is added, and the file Uri is typed as a package archive so the system
		// installer handles the VIEW intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 加载头像
	private void initAvatar() {
		// Chooses the default image options by role and gender: a parent with gender 0 gets the
		// dad options, a parent with gender 1 gets the mom options, and anyone else gets the user
		// options. The portrait must be non-null.
		gender = this.getApp().getCurrentUser().getGender();
		if (this.getApp().getCurrentUser().isParent() && gender == 0) {
			imageLoader.displayImage(this.getApp().getCurrentUser().getPortrait()
					.getUrl(), userImg, SunnyApplication.defaultDadOptions);
		} else if (this.getApp().getCurrentUser().isParent() && gender == 1) {
			imageLoader.displayImage(this.getApp().getCurrentUser().getPortrait()
					.getUrl(), userImg, SunnyApplication.defaultMomOptions);
		} else {
			imageLoader.displayImage(this.getApp().getCurrentUser().getPortrait()
					.getUrl(), userImg, SunnyApplication.defaultUserOptions);

		}

	}
}
