/*
 * Runs the launch screen. On start it fetches app version info from the server in a background
 * task and compares the server version code with the installed one. It then offers an optional
 * update, forces one, or moves on. Moving on sends a first launch to the guide pages; otherwise it
 * tries an automatic login with saved credentials and falls back to the login screen. A forced
 * update downloads the package on a separate thread that shares the progress value and stop flag
 * with the activity and reports to the main thread through mHandler messages.
 */
package com.elneto.sunny.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.AppInfo;
import com.elneto.sunny.update.Config;
import com.elneto.sunny.update.UpdateService;
import com.elneto.sunny.utils.CryptoUtils;
import com.elneto.sunny.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/**
	 * Delay in milliseconds, here 2 seconds, before opening the main screen after an automatic
	 * login succeeds.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Message codes sent from DownloadTask to mHandler: 1 updates the progress bar, 2 starts
	 * installation and 3 reports failure.
	 */
	private final static int DOWN_UPDATE = 1;
	private final static int DOWN_OVER = 2;
	private final static int DOWN_FAIL = 3;
	private SharedPreferences preferences;
	private View view;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private TextView percentage;
	private TextView text;
	private TextView text2;
	/**
	 * Last computed download percentage, written by the download thread and read by mHandler when
	 * it handles DOWN_UPDATE.
	 */
	private int progress;
	/**
	 * Keeps the download loop running; the mandatory-update button sets it true before a download,
	 * and the Close button of the progress dialog sets it false.
	 */
	private boolean interceptFlag = true;
	GetAppInfoTask mGetAppInfoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Update dialog body inflated once here and used as the view of whichever update dialog
		// checkVersion builds.
		view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);

		// Without a connection the version check is skipped and the user goes straight to the
		// login screen.
		if (getApp().isNetworkConnected()) { // 网络可用
			mGetAppInfoTask = new GetAppInfoTask();
			mGetAppInfoTask.execute();
		} else {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
			jumpToLogin();
		}

	}

	private void checkVersion(AppInfo appInfo) {

		// Both version codes are stored in static Config fields, so they stay readable outside
		// this activity after the check.
		try {
			Config.localVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			Config.serverVersion = appInfo.getVersionCode();
		} catch (Exception ex) {
			ex.printStackTrace();

			jumpToLogin();
		}

		// Only an installed version code lower than the server's triggers an update prompt; equal
		// or higher continues startup.
		if (Config.localVersion < Config.serverVersion) {
			// A remark of "0" marks an optional update: the positive button just continues
			// startup, while the negative button hands the download URL to UpdateService and also
			// continues, so that download runs in the service rather than here.
			if (appInfo.getRemark().equals("0")) { // 显示稍后，下载对话框
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级").setCancelable(false)
						.setView(view)
						.setPositiveButton("稍后", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								toNextPage();
							}
						})
						.setNegativeButton("升级",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent updateIntent = new Intent(SplashActivity.this, UpdateService.class);
										updateIntent.putExtra("titleId", R.string.app_name);
										updateIntent.putExtra("download", appInfo.getDownload());
		                                startService(updateIntent);
										toNextPage();
									}
								});
				AlertDialog ad = alert.create();
				ad.show();
				// The dialog views are looked up after show(), when the dialog content has been
				// installed.
				text = (TextView) ad.findViewById(R.id.message);
				text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				// Bytes per megabyte for the size label; for example 5242880 bytes divided by
				// 1048576 gives 5, shown as "5.0" by the "#.0" pattern.
				int s = 1024 * 1024;
				text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小"
						+ new DecimalFormat("#.0").format((appInfo.getSize() / s))
						+ "M,是否现在升级?");

			} else if (appInfo.getRemark().equals("1")) { // 强制升级，显示对话框不升级，关闭程序
				// A remark of "1" marks a mandatory update: the only choices are closing the
				// activity or downloading inside it through showDownloadDialog. With any other
				// remark value neither dialog appears and toNextPage is not called.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("版本升级").setCancelable(false).setView(view)
						.setCancelable(false)
						.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton("升级",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										interceptFlag = true;
										showDownloadDialog(appInfo);
									}
								});

				AlertDialog ad = alert.create();
				ad.show();
				text = (TextView) ad.findViewById(R.id.message);
				text2 = (TextView) ad.findViewById(R.id.update_version);
				text.setMovementMethod(ScrollingMovementMethod.getInstance());
				text.setText(Html.fromHtml(appInfo.getInfo()));
				int s = 1024 * 1024;
				text2.setText("发现新版本" + appInfo.getVersion() + ",安装包大小"
						+ new DecimalFormat("#.0").format((appInfo.getSize() / s))
						+ "M,是否现在升级?");
			}
		} else {
			toNextPage();

		}
	}

	/**
	 * Chooses the screen after the version check from a launch counter in the "count" preferences;
	 * the counter is incremented and committed after either branch, so later calls read at least
	 * 1.
	 */
	private void toNextPage() {
		/**
		 *第一次安装启动， 给出引导页面
		 */
		preferences = getSharedPreferences("count", MODE_PRIVATE);
		int count = preferences.getInt("count", 0);
		if (count == 0) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), GuideViewPage.class);
			startActivity(intent);
			finish();
		} else {
            /**
             * 非第一次安装启动
             */
            SharedPreferences prefer = getSharedPreferences("sunny_private", MODE_PRIVATE);
            // Saved credentials live in "sunny_private"; a missing entry reads as an empty string,
            // which skips decoding and leads to the login screen.
            String uid = prefer.getString("uid", "");
            String pwd = prefer.getString("pwd", "");
            if(pwd!=null &&!pwd.equals("")){
                // The stored password is kept encoded and is decoded with CryptoUtils before it is
                // passed to login.
                pwd = CryptoUtils.decode("CRYPTO_KEY_PLACEHOLDER", pwd);
			}
            if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(pwd)) {
                try {
                    // Every callback leaves this activity: both failure callbacks show the message
                    // and go to login, onFirstLogin opens LoginActivity, and success opens
                    // MainActivity after a delay.
                    getApp().login(uid, pwd, new SunnyApplication.LoginCompletedListener() {
                        @Override
                        public void onFailed(String uid, String code, String message) {
                            Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                            jumpToLogin();
                        }

                        @Override
                        public void onLoginSuccess(String uid) {
                            // Uses the plain handler, not mHandler, to wait SPLASH_DISPLAY_LENGHT
                            // before switching to MainActivity.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent mainIntent = new Intent();
                                    mainIntent.setClass(SplashActivity.this, MainActivity.class);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            }, SPLASH_DISPLAY_LENGHT);
                        }

                        @Override
                        public void onLoginAppServerFailed(String uid, String code, String message) {
                            Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                            jumpToLogin();
                        }

                        @Override
                        public void onFirstLogin() {
                            Intent intent = new Intent();
                            intent.setClass(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                jumpToLogin();
            }
        }

		SharedPreferences.Editor editor = preferences.edit();
		// 存入数据
		editor.putInt("count", ++count);
		// 提交修改
		editor.commit();
	}

    /**
     * Shows a non-cancelable progress dialog and then starts the download; mProgress and
     * percentage are assigned before downloadApk, so mHandler has views to update when the first
     * DOWN_UPDATE arrives.
     */
    @SuppressLint("InflateParams")
    public void showDownloadDialog(final AppInfo appInfo) {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在下载中...");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Closing ends the activity and clears interceptFlag, so the download
                        // thread leaves its loop after the chunk it is currently writing.
                        finish();
                        interceptFlag = false;

                    }
                });
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.update_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        // 显示下载对话框
        downloadDialog = builder.create();
        downloadDialog.show();

        percentage = (TextView) downloadDialog.findViewById(R.id.percentage);

        // 下载文件
        downloadApk(appInfo);
    }

    /**
     * 下载apk
     *
     */
    private void downloadApk(AppInfo appInfo) {
        DownloadTask task = new DownloadTask(appInfo);
        task.start();
    }

	/**
	 * 下载apk线程
	 *
	 */
	class DownloadTask extends Thread {
        private AppInfo mApp;

        public DownloadTask(AppInfo app){
            mApp = app;
        }

		/**
		 * Streams the package from the AppInfo download URL into Config.saveFileName in 200 KB
		 * chunks. It sends DOWN_UPDATE after every read, DOWN_OVER when a read returns no data,
		 * and DOWN_FAIL on a malformed URL or an I/O error.
		 */
		public void run() {

			InputStream is = null;
			FileOutputStream fos = null;
			try {
                URL url = new URL(mApp.getDownload());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Total size reported by the server, used as the denominator of the percentage.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                File file = new File(Config.savePath);
                if (!file.exists()) {
                    // mkdir creates only the last directory of Config.savePath, not any missing
                    // parents.
                    file.mkdir();
                }

                String apkFile = Config.saveFileName;
                File ApkFile = new File(apkFile);
                fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte[] buf = new byte[1024 * 200];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // For example, 409600 of 1024000 bytes gives 0.4 * 100 = 40 percent; the float
                    // cast keeps integer division from truncating the ratio to 0.
                    progress = (int) (((float) count / length) * 100);
                    // 更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // A read of zero or fewer bytes is treated as the end of the stream and
                    // triggers installation instead of a write.
                    if (numread <= 0) {
                        // 下载完成通知安装
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (interceptFlag); // 点击关闭就停止下载.

                // Streams are closed here on a normal exit; the IOException branch closes them
                // itself.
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
	 * Opens the system package installer for the downloaded file, or deletes the file and returns
	 * when isSignedLikeThisApp rejects it.
	 */
	private void installApk() {
        File file = new File(Config.saveFileName);
        Log.e("OpenFile", file.getName());
        if (!isSignedLikeThisApp(this, file)) {
            file.delete();
            return;
        }
        Intent intent = new Intent();
        // The installer is started as a new task with ACTION_VIEW on the file URI and the Android
        // package MIME type.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
	}

	/**
	 * Returns false when the archive cannot be parsed, when either side has no signatures, when
	 * the package names differ, or when this app's own package is not found. Otherwise it returns
	 * true only when both signature sets are equal; comparing as sets ignores order and repeated
	 * entries.
	 */
	public static boolean isSignedLikeThisApp(Context context, File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<>(Arrays.asList(archive.signatures))
					.equals(new HashSet<>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Handles messages on the thread that created the activity, so the download thread never
	 * touches the dialog views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				percentage.setText(progress + "%");
				break;
			// 下载完毕
			case DOWN_OVER:
				// The activity is finished before installApk launches the installer.
				finish();
				installApk();
				break;
			// 下载失败
			case DOWN_FAIL:
				// On failure the progress dialog is dismissed and the activity closes after a
				// network error toast.
				downloadDialog.dismiss();
				Toast.makeText(SplashActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		};
	};

    /**
     * Plain handler used only for the delayed move to MainActivity.
     */
    Handler handler = new Handler();

    /**
     * Replaces the splash with LoginActivity; finish() removes the splash from the back stack.
     */
    private void jumpToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

	/**
	 * Fetches update info through ApiClient.updateApp off the main thread. An exception is routed
	 * through publishProgress, so the toast and the jump to login happen on the main thread, and
	 * failed records it for onPostExecute.
	 */
	class GetAppInfoTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				result = ApiClient.updateApp(getApp());
			} catch (Exception e) {
				e.printStackTrace();

                publishProgress(e);
			}
			return result;
		}

        @Override
        protected void onProgressUpdate(Object... values) {
            if(values!=null && values.length>0 && (values[0] instanceof Exception)){
                failed =true;

                Toast.makeText(SplashActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                jumpToLogin();
            }
        }

        @Override
		protected void onPostExecute(Result result) {
			try {
                // Only result code "10000" counts as success; its entity is parsed into AppInfo
                // and passed to checkVersion.
                if(!failed && result!=null && result.getCode().equals("10000")) {
                    Log.i("splashActivity", result.toString());
                    JSONObject info = (JSONObject) result.entity;
                    AppInfo appInfo = AppInfo.parse(info);
                    checkVersion(appInfo);
                }else{
                    Toast.makeText(SplashActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    jumpToLogin();
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
