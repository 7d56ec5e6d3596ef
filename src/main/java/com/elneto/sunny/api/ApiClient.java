/*
 * Wraps each server call of the app as a static method that fills a map of form fields and, where
 * needed, a map of files, then hands both to http_post. http_post passes them to _post_string,
 * which builds a multipart POST carrying the cached cookie and user agent, adds the session id
 * when the user is logged in, saves any cookies the server sets, and returns the body with control
 * characters removed. When the parsed Result carries code 10031, http_post logs in again with the
 * saved credentials and repeats the request once. getNetBitmap and download fetch by GET and send
 * no cookie or user agent.
 */
package com.elneto.sunny.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.FeedBack;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.bean.VideoInfo;
import com.elneto.sunny.utils.CryptoUtils;
import com.elneto.sunny.utils.FileUtils;
import com.elneto.sunny.utils.GetEinfo;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.StringUtils;
import com.elneto.sunny.wxapi.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络接口访问
 */
public class ApiClient {

	/**
	 * Used both as the client's content charset and as the charset of every multipart string
	 * field, so non-ASCII text such as names and comments goes out as UTF-8.
	 */
	public static final String UTF_8 = "UTF-8";// 统一UTF-8编码
	public static final String DESC = "descend";
	public static final String ASC = "ascend";

	/**
	 * Connect timeout in milliseconds (5 s), set on the connection manager; TIMEOUT_SOCKET (50 s)
	 * limits waiting for data and is set on the client, its connection manager and each request.
	 */
	private final static int TIMEOUT_CONNECTION = 5000;
	private final static int TIMEOUT_SOCKET = 50000;
	/**
	 * Counts attempts, not extra retries. The loops stop once time reaches this value, so with 1
	 * the first failure is rethrown without a second try.
	 */
	public final static int RETRY_TIME = 1;// 请求失败,重连的次数

	/**
	 * Process-wide cookie cache shared by every POST. It is filled lazily from the app's stored
	 * "cookie" property and replaced after any successful POST that returns cookies.
	 */
	private static String appCookie;
	/**
	 * Built once by getUserAgent and reused for the life of the process.
	 */
	private static String appUserAgent;

	/**
	 * Sent as login_app by the automatic re-login. String.valueOf turns it into "2", the same text
	 * that login sends as a literal string.
	 */
	private final static int LOGIN_APP = 2;

	/**
	 * Empties only the in-memory cache. The stored "cookie" property is untouched, so the next
	 * getCookie call reads it back from the application.
	 */
	public static void cleanCookie() {
		appCookie = "";
	}

	/**
	 * Returns the cached cookie, loading the application's "cookie" property first when the cache
	 * is null or empty.
	 */
	private static String getCookie(SunnyApplication appContext) {
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getProperty("cookie");
		}
		return appCookie;
	}

	/**
	 * Produces sunny/<versionName>_<versionCode>/Android/<release>/<model>/<appId> and caches it,
	 * so the package info and app id are read only on the first call.
	 */
	private static String getUserAgent(SunnyApplication appContext) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("sunny");
			ua.append('/' + appContext.getPackageInfo().versionName + '_'
					+ appContext.getPackageInfo().versionCode);// app版本信息
			ua.append("/Android");// 手机系统平台
			ua.append('/' + android.os.Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + android.os.Build.MODEL); // 手机型号
			ua.append("/" + appContext.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * A fresh client is created for every attempt. The browser-compatible cookie policy lets the
	 * server's cookies collect in the client state, where _post_string reads them after a 200
	 * response.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		// The socket timeout is set here on the client params too, besides the connection manager
		// and the per-request setting, so every layer uses the same 50 s limit.
		httpClient.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}

	/**
	 * Builds a GET with a fixed Host header and keep-alive. getNetBitmap and download pass null
	 * for both the cookie and the user agent.
	 */
	public static GetMethod getHttpGet(String url, String cookie, String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		// 设置 请求超时时间
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Host", "api.sprouthub.example");
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);
		return httpGet;
	}

	/**
	 * Sets the same headers as getHttpGet; the caller attaches the multipart body afterwards.
	 */
	public static PostMethod getHttpPost(String url, String cookie, String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		// 设置 请求超时时间
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpPost.setRequestHeader("Host", "api.sprouthub.example");
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}

	/**
	 * Sends one multipart POST and returns the raw body. It throws a network AppException before
	 * any work when the device reports no connection, and an http AppException for any status
	 * other than 200. HttpException and IOException are wrapped once the attempts run out. An
	 * unopenable file throws FileNotFoundException while the parts are being built, before
	 * anything is sent.
	 */
	private static String _post_string(SunnyApplication appContext, String url, Map<String, Object> params, Map<String, File> files) throws Exception {

		if (!appContext.isNetworkConnected()) {
            Exception ex = new Exception("没有可用的网络.");
            throw AppException.network(ex);
		}

		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		HttpClient httpClient = null;
		PostMethod httpPost = null;

		// post表单参数处理
		int length = (params == null ? 0 : params.size()) + (files == null ? 0 : files.size());
		// The extra slot is for the sid part appended after the fields and files.
		if (appContext.isLogined()) {
			length++;
		}
		// The array is sized exactly. For example, three fields, one file and a logged-in user
		// give five parts: the three fields, then the file, then sid last.
		Part[] parts = new Part[length];
		int i = 0;
		if (params != null)
			for (String name : params.keySet()) {
				// Each value goes through String.valueOf, so an int page such as 2 is sent as "2"
				// and a null value is sent as the text "null".
				parts[i++] = new StringPart(name, String.valueOf(params.get(name)), UTF_8);
			}
		if (files != null)
			for (String file : files.keySet()) {
				try {
					// FilePart opens the file when it is constructed, so a missing path aborts the
					// request here, outside the retry loop, and the exception is rethrown
					// unchanged.
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw e;
				}
			}
		// isLogined must give the same answer it gave when length was counted. Otherwise the sid
		// part and the array size no longer match.
		if (appContext.isLogined()) {
			parts[i++] = new StringPart("sid", appContext.getSid());
		}

		String responseBody = "";
		int time = 0;
		// Each attempt gets a new client and request, but all attempts share the same parts array
		// built above.
		do {
			try {
				httpClient = getHttpClient();
				httpPost = getHttpPost(url, cookie, userAgent);
				httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
				int statusCode = httpClient.executeMethod(httpPost);
				// Any non-200 status throws before the body is read, and cookies from that
				// response are not saved.
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				} else if (statusCode == HttpStatus.SC_OK) {
					// Joins the toString text of each cookie the client holds, followed by a
					// semicolon. For example, two cookies a and b give "a;b;" in that shape, and
					// the result is sent on later calls.
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						tmpcookies += ck.toString() + ";";
					}
					// 保存cookie
					if (appContext != null && tmpcookies != "") {
						appContext.setProperty("cookie", tmpcookies);
						appCookie = tmpcookies;
					}
				}
				// The body is read inside the try so that it happens before the finally block
				// releases the connection.
				responseBody = httpPost.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				// time counts failed attempts; the IOException branch below follows the same
				// pattern but wraps the error as a network failure.
				time++;
				// With RETRY_TIME at 1, the first failure sets time to 1, the test 1 < 1 fails,
				// and the exception is thrown. Raising RETRY_TIME would add further attempts, each
				// after a 100 ms pause.
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpPost.releaseConnection();
			}
		} while (time < RETRY_TIME);
		// \p{Cntrl} matches ASCII 0–31 and 127, so tabs and line breaks are stripped too,
		// including any inside JSON string values, before Result.parse sees the text.
		return responseBody.replaceAll("\\p{Cntrl}", ""); // 去除控制字符
	}

	/**
	 * Posts once and parses the reply into a Result. Code 10031 starts a single silent re-login
	 * using the phone number and encoded password saved in the "sunny_private" preferences. If the
	 * login returns 10018, the user is installed and the original request is sent once more, and
	 * that second result is returned. Otherwise a toast is shown, app state is cleared, and the
	 * failed result is returned.
	 */
	private static Result http_post(SunnyApplication app, String url, Map<String, Object> params, Map<String, File> files) throws Exception {

		Result result = Result.parse(_post_string(app, url, params, files));
		if (result != null && "10031".equals(result.getCode())) {// 如果sid丢失
			SharedPreferences prefer = app.getSharedPreferences("sunny_private", Context.MODE_PRIVATE);

			String uid = prefer.getString("uid", "");
			String pwd = prefer.getString("pwd", "");

			if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(pwd)) {
				// The saved password is stored encoded and is decoded here before it is sent.
				// saveUserPerferences later receives this decoded value.
				pwd = CryptoUtils.decode("CRYPTO_KEY_PLACEHOLDER", pwd);
				String einfo = GetEinfo.getEinfo(app);

				Map<String, Object> loginParams = new HashMap<String, Object>();
				loginParams.put("phone_no", uid);
				loginParams.put("password", pwd);
				loginParams.put("einfo", einfo);
				loginParams.put("login_app", LOGIN_APP);

				result = Result.parse(_post_string(app, URLs.LOGIN, loginParams, null));
				// The retried request is parsed without checking for 10031 again, so a second lost
				// session is returned as is instead of looping.
				if (result != null && "10018".equals(result.getCode())) {// 登录成功
					UserInfo u = app.setUser((JSONObject) result.entity);

					app.saveUserPerferences(uid, pwd);
					app.saveSysData(u);

					// 再次发送
					result = Result.parse(_post_string(app, url, params, files));
				} else {
					Log.d("ApiClient http_post ", "无法自动登录，自动登录失败");
					// The toast is posted through a main-looper Handler because Toast must be
					// shown from the main thread, while this method may be called from any thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(app, "无法自动登录，请重新登录", Toast.LENGTH_LONG).show();
						}
					});
					// Clears app state after the toast is queued. The caller receives the login
					// response, not the original one.
					app.clear();
				}
			} else {
				Log.d("ApiClient http_post ", "无法自动登录，无法获取保存的用户名和密码");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(app, "无法自动登录，请重新登录", Toast.LENGTH_LONG).show();
					}
				});
				// Here no login was attempted, so the returned result is still the original 10031
				// response.
				app.clear();
			}

		}
		return result;
	}

	/**
	 * 下载网络图片
	 * 
	 * @return
	 * @throws AppException
	 */
	public static Bitmap getNetBitmap(String url) throws AppException {
		// Fetches an image by GET and decodes it. Attempt counting matches _post_string, but the
		// pause between attempts is 1 s.
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		Bitmap bitmap = null;
		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				// BitmapFactory returns null for bytes it cannot decode, so a 200 response that is
				// not an image yields a null return rather than an exception.
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpGet.releaseConnection();
			}
		} while (time < RETRY_TIME);
		return bitmap;
	}

	/**
	 * Streams the GET body into localPath in 1 KB chunks, creates missing parent directories, and
	 * returns the File. Non-200 statuses and I/O errors are handled as in getNetBitmap.
	 */
	public static File download(String url, String localPath) throws Exception {
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		File newFile = null;
		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				newFile = new File(localPath);
				// getParentFile is null when localPath has no directory part, so callers must pass
				// a path that includes one.
				newFile.getParentFile().mkdirs();
				FileOutputStream ofs = null;
				try {
					ofs = new FileOutputStream(newFile);
					byte[] buf = new byte[1024];
					int size;
					while (-1 != (size = inStream.read(buf))) {
						ofs.write(buf, 0, size);
					}
				} finally {
					if (inStream != null) {
						inStream.close();
					}

					if (ofs != null) {
						ofs.close();
					}
				}
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpGet.releaseConnection();
			}

		} while (time < RETRY_TIME);

		return newFile;
	}

	/**
	 * 版本更新
	 */
	public static Result updateApp(SunnyApplication app) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		// The update check sends only type as "0", plus sid when the user is logged in.
		params.put("type", "0");

		return http_post(app, URLs.UPDATEAPP, params, null);
	}

	/**
	 * 用户登录
	 * 
	 * @param app
	 *            AppContext
	 * @param uid
	 *            手机号/email
	 * @param password
	 * @param einfo
	 *            手机串号
	 * 
	 */
	public static Result login(SunnyApplication app, String uid, String password, String einfo) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", uid);
		params.put("password", password);
		params.put("einfo", einfo);
		// login_app is the string "2" here; the automatic re-login sends the same text through
		// LOGIN_APP.
		params.put("login_app", "2");

		// Any exception that is not already an AppException, such as a FileNotFoundException or a
		// parse failure, is wrapped as a network error. getChildren, getChild, getGrow and
		// getGrows do the same, so their callers catch a single type.
		try {
			return http_post(app, URLs.LOGIN, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	/**
	 * 验证手机号是否已存在
	 * 
	 * @param app
	 *            AppContext
	 * @param phone
	 *            手机号
	 */
	public static Result validatePhone(SunnyApplication app, String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);

		return http_post(app, URLs.VALIDATE_PHONE, params, null);
	}

	public static Result sendVerifyCode(SunnyApplication app, String phone) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);

		return http_post(app, URLs.VERIFY, params, null);
	}

	public static Result resetPwd(SunnyApplication app, String phone, String verifyCode, String pwd) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		params.put("verify_code", verifyCode);
		params.put("password", pwd);

		return http_post(app, URLs.RESETPWD, params, null);
	}

	/**
	 * 验证验证码
	 * 
	 * @param app
	 *            AppContext
	 * @param phone
	 *            手机号
	 * @param verifyCode
	 *            验证码
	 */
	public static Result validateCaptcha(SunnyApplication app, String phone, String verifyCode) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("code", verifyCode);

		return http_post(app, URLs.VALIDATE_CAPTCHA, params, null);
	}

	/**
	 * 获取邀请码(绑定手机)
	 * 
	 * @param app
	 *            AppContext
	 * @param phone
	 *            手机号
	 */
	public static Result getCodeNum(SunnyApplication app, String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_no", phone);

		return http_post(app, URLs.GET_CODE_NUM, params, null);
	}

	/**
	 * 绑定手机
	 * 
	 * @param app
	 *            AppContext
	 * @param codeNum
	 *            邀请码
	 */
	public static Result bindingPhone(SunnyApplication app, String codeNum) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("verify", codeNum);

		return http_post(app, URLs.BINDING_PHONE, params, null);
	}

	/**
	 * 重设密码中发送验证码
	 * 
	 * @param app
	 *            AppContext
	 * @param phone
	 *            手机号
	 */
	public static Result resetPWDSendVerifyCode(SunnyApplication app, String phone) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		params.put("resetpwd", "1");

		// Uses the same endpoint and phone_no field as sendVerifyCode, adding resetpwd set to "1".
		return http_post(app, URLs.VERIFY, params, null);
	}

	/**
	 * 注册
	 * 
	 * @param app
	 *            AppContext
	 * @param phone
	 *            手机号
	 * @param password
	 *            密码
	 * @param verifyCode
	 *            验证码
	 * @param nick
	 *            昵称
	 */
	public static Result registerUser(SunnyApplication app, String phone, String password, String verifyCode, String nick) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone);
		params.put("password", password);
		params.put("verify_code", verifyCode);
		params.put("nick", nick);
		// einfo comes from GetEinfo, the same source the automatic re-login uses.
		params.put("einfo", GetEinfo.getEinfo(app));

		return http_post(app, URLs.REGISTER, params, null);
	}

	/**
	 * 重新获取宝宝列表
	 * 
	 * @param app
	 *            AppContext
	 */
	public static Result refreshChildlist(SunnyApplication app) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// sid is added as a field here. When the user is logged in, _post_string appends its own
		// sid part as well, so the request carries sid twice. createChild, updateUserName and
		// updatePassword do the same.
		params.put("sid", app.getSid());

		return http_post(app, URLs.GET_CHILDREN, params, null);
	}

	public static Result getChildren(SunnyApplication app) throws Exception {

		try {
			// Sends no fields. When logged in, the only part is the sid that _post_string appends.
			return http_post(app, URLs.GET_CHILDREN, null, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	public static Result getChild(SunnyApplication app) throws Exception {
		// Requires a current child on the application, since its id is read without a check.
		return getChild(app, app.getCurrentChild().getId());
	}

	public static Result getChild(SunnyApplication app, String childId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", childId);

		try {
			return http_post(app, URLs.GET_CHILD, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	/**
	 * 新建宝宝
	 * 
	 * @param app
	 *            AppContext
	 * @param childName
	 *            姓名
	 * @param childGender
	 *            性别
	 * @param childBirthday
	 *            生日
	 * @param path
	 *            头像路径
	 * @param relationship
	 *            与宝宝关系
	 * @param parent_no
	 *            对方号码
	 * @param parent_relation
	 *            对方与宝宝关系
	 */
	public static Result createChild(SunnyApplication app, String childName, String childGender, String childBirthday, String path, String relationship,
			String parent_no, String parent_relation) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", app.getSid());
		params.put("name", childName);
		params.put("birthday", childBirthday);
		params.put("gender", childGender);
		params.put("relationship", relationship);
		params.put("parent_phone", parent_no);
		params.put("parent_relation", parent_relation);

		Map<String, File> files = new HashMap<String, File>();
		// new File does not touch the disk. A bad path surfaces only when _post_string builds the
		// FilePart, as FileNotFoundException, which createChild passes on unwrapped.
		files.put("portrait", new File(path));

		return http_post(app, URLs.CREATE_CHILD, params, files);
	}

	public static Result getGrow(SunnyApplication app, String growId) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growId);

		try {
			return http_post(app, URLs.GET_GROW, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	// 获取当前宝宝 某一页的成长记录
	public static Result getGrows(SunnyApplication app, int page) throws Exception {

		return getGrows(app, app.getCurrentChild().getId(), page);
	}

	// 获取 特定宝宝 某一页的成长记录
	public static Result getGrows(SunnyApplication app, String childId, int page) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", childId);
		// page is an int and is sent as its decimal text, for example 3 becomes "3".
		params.put("page", page);

		try {
			return http_post(app, URLs.GET_GROWS, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	public static Result replyGrow(SunnyApplication app, GrowDetail.GrowComment comment, GrowDetail growDetail) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growDetail.getId());
		// The reply target and content come from the comment object, while growDetail supplies
		// only the growth id.
		params.put("user_id_reply", comment.getTarget());
		params.put("content", comment.getContent());

		return http_post(app, URLs.REPLY_GROW, params, null);
	}

	/**
	 * 点赞
	 * 
	 * @param app
	 *            AppContext对象
	 * @param growthId
	 *            成长记录Id
	 * @param i
	 *            点赞标识
	 * @return Result
	 * @throws Exception
	 */
	public static Result likeGrows(SunnyApplication app, String growthId, String i) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growthId);
		params.put("param", i);

		return http_post(app, URLs.LIKE_GROW, params, null);

	}

	public static Result delGrow(SunnyApplication app, String growId) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growId);

		return http_post(app, URLs.DEL_GROW, params, null);

	}

	public static Result delGrowReply(SunnyApplication app, String replyId) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reply_id", replyId);

		return http_post(app, URLs.DEL_GROW_REPLY, params, null);
	}

	public static Result deleteChildInfo(SunnyApplication app, String id) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", id);

		return http_post(app, URLs.DELETE_CHILD_INFO, params, null);
	}

	/**
	 * 修改用户头像
	 * 
	 * @param app
	 *            AppContext
	 * @param path
	 *            头像路径
	 */
	public static Result updateUserPortrait(SunnyApplication app, String path) throws Exception {

		Map<String, File> files = new HashMap<String, File>();
		files.put("portrait", new File(path));

		return http_post(app, URLs.UPDATE_USER_IMG, null, files);
	}

	/**
	 * 修改用户姓名
	 * 
	 * @param app
	 *            AppContext
	 * @param userName
	 *            用户名
	 */
	public static Result updateUserName(SunnyApplication app, String userName) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", app.getSid());
		// k names the field being changed and v carries its new value. updatePassword and the
		// child update methods use the same k/v shape.
		params.put("k", "name");
		params.put("v", userName);

		return http_post(app, URLs.UPDATE_USER_NAME, params, null);
	}

	public static Result updatePassword(SunnyApplication app, String pwd) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", app.getSid());
		params.put("k", "password");
		params.put("v", pwd);

		return http_post(app, URLs.UPDATE_PASSWORD, params, null);
	}

	/**
	 * 发送意见反馈
	 */
	public static Result sendFeedBack(SunnyApplication app, FeedBack feedBack) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contact", feedBack.getContact());
		params.put("content", feedBack.getContent());

		JSONArray fileJson = new JSONArray();
		// Names are 1-based and match the file keys below. For example, three images give
		// ["image1","image2","image3"]. An image whose scaled copy is missing or empty is still
		// listed here but has no file part.
		for (int i = 1; i <= feedBack.mImgs.size(); i++) {
			fileJson.put(i - 1, "image" + i);
		}
		params.put("images", fileJson.toString());

		Map<String, File> files = new HashMap<String, File>();
		ArrayList<File> zImgs = new ArrayList<File>();
		for (int i = 1; i <= feedBack.mImgs.size(); i++) {
			File file = new File(feedBack.mImgs.get(i - 1).getLocalPath());
			// getScaleImage may return the original file or a new scaled copy. Only copies that
			// differ from the original are remembered in zImgs for deletion.
			File zFile = ImageUtils.getScaleImage(app, file.getAbsolutePath());
			if (zFile != null && zFile.exists() && zFile.length() > 0) {
				files.put("image" + i, zFile);
				if (!file.equals(zFile))
					zImgs.add(zFile);
			} else
				Log.e("file-invalid", String.format("%s is invalid", (zFile == null ? file.getAbsoluteFile() : zFile.getAbsoluteFile())));
		}

		// The scaled copies are deleted only after http_post returns; if it throws, the loop below
		// is not reached.
		Result result = http_post(app, URLs.SEND_FEEDBACK, params, files);
		for (File f : zImgs)
			if (f != null)
				f.delete();

		return result;
	}

	/**
	 * 退出登录
	 */
	public static Result logout(SunnyApplication app) throws Exception {
		return http_post(app, URLs.LOGOUT, null, null);
	}

	/**
	 * 重新发送邀请
	 * 
	 * @param app
	 *            AppContext
	 * @param phone_no
	 *            重新发送邀请的 参与者电话号码
	 * @param child_id
	 *            宝宝id
	 */
	public static Result reinviteUser(SunnyApplication app, String phone_no, String child_id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone_no);
		params.put("child_id", child_id);

		return http_post(app, URLs.ReinviteUser, params, null);
	}

	public static Result isPhoneRegist(SunnyApplication app, String phone_no) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phone_no);

		return http_post(app, URLs.ISPHONEREGIST, params, null);
	}

	public static Result getDizigui(SunnyApplication app) throws Exception {
		return http_post(app, URLs.GET_DIZIGUI, null, null);
	}

	// 获取我的消息(赞和评论) 某一页
	public static Result getMessage(SunnyApplication app, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);

		return http_post(app, URLs.GET_MESSAGE, params, null);
	}

	/**
	 * Posts the metadata of an upload batch: scalar fields, an audios array with each audio file
	 * attached under the same name, and either an images array or a real videos record, chosen by
	 * isVideo. Images are described only by name, size, compressed MD5, client id and dimensions,
	 * with no image bytes attached. A videos array is always sent.
	 */
	public static Result postGrowNew(SunnyApplication app, UploadBatch uploadBatch) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, File> files = new HashMap<String, File>();

		params.put("children_ids", uploadBatch.getChildrenIds());
		// A null title is sent as an empty string instead of the text "null" that String.valueOf
		// would produce.
		if (uploadBatch.getTitle() == null) {
			Log.e("title", "1");
			params.put("title", "");
		} else {
			Log.e("title", "2");
			params.put("title", uploadBatch.getTitle());
		}
		Log.e("title", "3");
		params.put("height", uploadBatch.getHeight());
		params.put("weight", uploadBatch.getWeight());
		params.put("public_time", uploadBatch.getPublicTime());
		params.put("is_open", uploadBatch.getIsOpen());
		params.put("position", uploadBatch.getPosition());
		params.put("is_video", uploadBatch.getIsVideo());

		JSONArray radioJson = new JSONArray();
		// Each audio gets a 1-based name. For example, the second becomes
		// {"name":"audio2","length":…}, and the loop below attaches its file under the key
		// "audio2" so the entry and the part match.
		for (int i = 1; i <= uploadBatch.getAudioInfos().size(); i++) {
			AudioInfo audio = uploadBatch.getAudioInfos().get(i - 1);
			JSONObject json_audio = new JSONObject();
			json_audio.put("name", "audio" + i);
			json_audio.put("length", audio.getLength());

			radioJson.put(i - 1, json_audio);
		}
		params.put("audios", radioJson.toString());

		for (int i = 1; i <= uploadBatch.getAudioInfos().size(); i++) {
			files.put("audio" + i, new File(uploadBatch.getAudioInfos().get(i - 1).getFile()));
		}

		JSONArray imgJason = new JSONArray();

		// getIsVideo must not be null. "0" adds the images array, and any other value leaves
		// images out.
		if (uploadBatch.getIsVideo().equals("0")) {
			Log.e("new公告接口传入image数组", "" + uploadBatch.getNeedUploadImgs().size());
			for (int i = 0; i < uploadBatch.getNeedUploadImgs().size(); i++) {
				ImageInfo imageInfo = uploadBatch.getNeedUploadImgs().get(i);
				JSONObject json_img = new JSONObject();
				json_img.put("name", imageInfo.getName());
				json_img.put("size", imageInfo.getSize());
				json_img.put("md5", imageInfo.getCompressedMd5());
				json_img.put("client_image_id", imageInfo.getId());
				json_img.put("image_width", imageInfo.getWidth());
				json_img.put("image_height", imageInfo.getHeight());

				imgJason.put(i, json_img);
			}
			params.put("images", imgJason.toString());
		}

		VideoInfo videoInfo = new VideoInfo();
		JSONArray videoJason = new JSONArray();

		// A real video record is sent only when video info exists and isVideo is "1". Otherwise
		// the else branch sends one record with every field empty, so the videos field is always
		// present.
		if (uploadBatch.getVideoInfo() != null && uploadBatch.getIsVideo().equals("1")) {
			videoInfo = uploadBatch.getVideoInfo();
			for (int i = 0; i < 1; i++) {
				JSONObject json_video = new JSONObject();
				json_video.put("name", FileUtils.getFileName(videoInfo.getLocalPath()));
				json_video.put("size", videoInfo.getSize());
				// The MD5 of the whole video file is computed on the calling thread before the
				// request starts, so large videos delay the POST.
				json_video.put("md5", MD5.getFileMD5(videoInfo.getLocalPath()));
				json_video.put("client_video_id", videoInfo.getVideoId());
				json_video.put("length", videoInfo.getLength());
				videoJason.put(i, json_video);
			}
			params.put("videos", videoJason.toString());
			Log.e("videos", videoJason.toString());
		} else {
			// 非视频时上传一条空的视频记录
			for (int i = 0; i < 1; i++) {
				JSONObject json_video = new JSONObject();
				json_video.put("name", "");
				json_video.put("size", "");
				json_video.put("md5", "");
				json_video.put("client_video_id", "");
				json_video.put("length", "");
				videoJason.put(i, json_video);
			}
			params.put("videos", videoJason.toString());
		}

		Result result = http_post(app, URLs.POST_GROW_NEW, params, files);
		Log.e("发布new接口成长记返回", "" + result.getCode() + ":" + result.getMessage());
		return result;
	}

	public static Result postGrowEnd(SunnyApplication app, String childrenIds, String batchId, String itemId) throws Exception {
		Log.e("开始调用成长记end", "开始调用成长记end");
		// Sends the children, batch and item ids as plain fields and logs the field map and the
		// returned code around the call.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("children_ids", childrenIds);
		params.put("batch_id", batchId);
		params.put("item_id", itemId);

		Log.e("成长记end", params.toString());

		Result result = http_post(app, URLs.POST_GROW_END, params, null);
		Log.e("成长记end", "" + result.getCode());
		return result;
	}

	public static Result updateChildName(SunnyApplication app, String child_name) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Each child update targets the current child and sends a k/v pair naming the field. For
		// example, updateChildage sends k=birthday and v=age.
		params.put("child_id", app.getCurrentChild().getId());
		params.put("k", "name");
		params.put("v", child_name);
		return http_post(app, URLs.UPDATE_CHILD_NAME, params, null);
	}

	public static Result updateChildage(SunnyApplication app, String age) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", app.getCurrentChild().getId());
		params.put("k", "birthday");
		params.put("v", age);
		return http_post(app, URLs.UPDATE_CHILD_AGE, params, null);
	}

	public static Result updateChildGender(SunnyApplication app, String gender) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", app.getCurrentChild().getId());
		params.put("k", "gender");
		params.put("v", gender);
		return http_post(app, URLs.UPDATE_CHILD_GENDER, params, null);
	}

	public static Result updateChildPortrait(SunnyApplication app, String path) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", app.getCurrentChild().getId());

		Map<String, File> files = new HashMap<String, File>();
		files.put("portrait", new File(path));

		return http_post(app, URLs.UPDATE_CHILD_PORTRAIT, params, files);
	}

	public static Result updateChildBgImage(SunnyApplication app, String path) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", app.getCurrentChild().getId());

		Map<String, File> files = new HashMap<String, File>();
		// Same as updateChildPortrait except that the file part is named background.
		files.put("background", new File(path));

		return http_post(app, URLs.UPDATE_CHILD_BACKGROUND, params, files);
	}

	public static Result growthGetReply(SunnyApplication app, String growthId, int page) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", growthId);
		params.put("page", page);

		return http_post(app, URLs.GROWTH_GETREPLY, params, null);
	}

	/**
	 * 成长记录分享
	 * 
	 * @param app
	 *            AppContext
	 * @param grow
	 *            GrowDetail
	 */
	public static Result shareGrow(SunnyApplication app, GrowDetail grow) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("growth_id", grow.getId());
		// is_sunny is an int and goes out as the text "1".
		params.put("is_sunny", 1);

		return http_post(app, URLs.GROW_SHARE, params, null);
	}

	/**
	 * 清除当前用户 或者 指定手机账号
	 * 
	 * @param app
	 *            清除当前用户
	 * @param name
	 *            清除指定手机账号用户
	 * @return
	 */
	public static Result clearUser(SunnyApplication app, String name, String password) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		// Posts a name and password pair; the session sid is appended only if the user is logged
		// in.
		params.put("password", password);
		params.put("name", name);

		return http_post(app, URLs.POST_Clear_User, params, null);
	}

	/**
	 * Holds one request's arguments plus a backup snapshot. setParamsBackup copies references, not
	 * map contents, so later edits to those maps show in both. isParamsNUll is true while the
	 * context, url or params backup is null; the files backup is not checked.
	 */
	public static class ParamsInfo {
		SunnyApplication appContext_backup;
		String url_backup;
		Map<String, Object> params_backup;
		Map<String, File> files_backup;

		SunnyApplication appContext = null;
		String url = "";
		/**
		 * The current fields start as an empty url and empty maps, while the backup fields start
		 * null, so isParamsNUll stays true until setParamsBackup copies non-null values.
		 */
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, File> files = new HashMap<String, File>();

		public boolean isParamsNUll() {
			return (appContext_backup == null || url_backup == null || params_backup == null);
		}

		public void setParams(SunnyApplication appContext, String url, Map<String, Object> params, Map<String, File> files) {
			this.appContext = appContext;
			this.url = url;
			this.params = params;
			this.files = files;
		}

		public void setParamsBackup() {
			this.appContext_backup = appContext;
			this.url_backup = url;
			this.params_backup = params;
			this.files_backup = files;
		}

		public SunnyApplication getAppContext() {
			return appContext;
		}

		public void setAppContext(SunnyApplication appContext) {
			this.appContext = appContext;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Map<String, Object> getParams() {
			return params;
		}

		public void setParams(Map<String, Object> params) {
			this.params = params;
		}

		public Map<String, File> getFiles() {
			return files;
		}

		public void setFiles(Map<String, File> files) {
			this.files = files;
		}

		public SunnyApplication getAppContext_backup() {
			return appContext_backup;
		}

		public void setAppContext_backup(SunnyApplication appContext_backup) {
			this.appContext_backup = appContext_backup;
		}

		public String getUrl_backup() {
			return url_backup;
		}

		public void setUrl_backup(String url_backup) {
			this.url_backup = url_backup;
		}

		public Map<String, Object> getParams_backup() {
			return params_backup;
		}

		public void setParams_backup(Map<String, Object> params_backup) {
			this.params_backup = params_backup;
		}

		public Map<String, File> getFiles_backup() {
			return files_backup;
		}

		public void setFiles_backup(Map<String, File> files_backup) {
			this.files_backup = files_backup;
		}
	}

	/**
	 * A single package-visible instance, created when the class loads with empty current maps and
	 * null backups.
	 */
	static ParamsInfo mParamsInfo = new ParamsInfo();

}
