/*
 * Runs growth, notice and album batch uploads on a three-thread pool, keeping progress in DAO
 * tables so stopped batches can resume. postGrow stores the batch, images, audios and video and
 * queues an AlterAlbumTask, which calls the publish API, moves local rows to the server batch id
 * and queues per-image UpLoadTasks or one UpLoadVideoTask. The upload that completes a batch
 * queues PostEnd, which calls the end API; recoverUpLoad restarts this chain from the stored post
 * state. A monitor thread feeds taskQ into the pool, and taskMap and futureMap, keyed by task id,
 * let stopTask and stopAllTask pause them.
 */
package com.elneto.sunny.db;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.api.URLs;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.bean.VideoInfo;
import com.elneto.sunny.fragment.UpFinishFragment;
import com.elneto.sunny.fragment.UpLoadingFragment;
import com.elneto.sunny.interfacepackage.OnNetStateListener;
import com.elneto.sunny.interfacepackage.OnUploadListener;
import com.elneto.sunny.utils.FileUtils;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.PinYinUtil;
import com.elneto.sunny.wxapi.MD5;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理上传任务队列,按优先级提交到线程池执行
 */
public class SyncManager {

	/**
	 * Background loop started by startMonitor. Each round takes at most one task from taskQ,
	 * submits it to exes, records its Future under the task id, then sleeps one second. Ten queued
	 * tasks therefore need about ten seconds to all reach the pool, and the pool itself runs no
	 * more than three at once.
	 */
	class MonitorRunnable implements Runnable {

		/**
		 * Read by the loop at each round. stopMonitor sets it, and the thread exits after its
		 * current sleep ends, so up to about a second later.
		 */
		boolean stop;

		@Override
		public void run() {
			while (!stop) {
				// poll does not block and returns null when the queue is empty. The head is the
				// task that compareTo ranks lowest, so a smaller mPriority value leaves the queue
				// first.
				Task<?> task = taskQ.poll();
				if (null != task) {
					if (taskIsGood(task) && exeIsGood()) {
						try {
							// submit wraps the task in a Future. An exception thrown from call is
							// kept inside that Future and never reaches this loop.
							Future<?> f = exes.submit(task);
							Log.e("添加任务时的taskiID", task.mId);
							// stopTask and stopAllTask use futureMap to cancel work already in the
							// pool. Entries are removed only by those two methods.
							futureMap.put(task.mId, f);
							Log.e("futureMap中有几个task",
									futureMap.size() + "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
				checkTimeout();

				try {
					// Any exception from sleep, including an interrupt, is swallowed, so only the
					// stop flag ends the loop.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}

		private boolean taskIsGood(Task<?> t) {
			return true;
		}

		private boolean exeIsGood() {
			return true;

		}

		private void checkTimeout() {
			BlockingQueue<Runnable> runs = exes.getQueue();
			for (Runnable runnable : runs) {
				Log.d("exes runnables", runnable.toString());
			}
		}
	}

	private static Context mContext;// 上下文,全局只设定一次
	private static SyncManager instance;
	Thread mMonitorThread;
	/**
	 * Every DAO, every API call and the sid field read this Application. init must set it before
	 * the first getInstance, because the constructor passes it to each DAO.
	 */
	private static SunnyApplication mApp;
	/**
	 * Created in the constructor with new Handler(), so it posts to the Looper of the thread that
	 * first calls getInstance. That thread must have a Looper, and every toast in this class is
	 * shown on it.
	 */
	Handler mHandler;
	/**
	 * Maps a task id to the Future of a task that the monitor has already handed to the pool.
	 */
	private Map<String, Future<?>> futureMap = new ConcurrentHashMap<String, Future<?>>();
	/**
	 * Maps a task id to its task and is filled by addTask. stopTask uses it to set the exit flag
	 * and to find the queued object to remove. A second task added with the same id replaces the
	 * first entry.
	 */
	private Map<String, Task<?>> taskMap = new ConcurrentHashMap<String, Task<?>>();
	/**
	 * Weak references let the fragments be collected while uploads run. Every call site checks
	 * both the reference and get() for null, so a collected listener simply receives nothing.
	 */
	public WeakReference<OnUploadListener> listener;
	public WeakReference<OnUploadListener> finishListener;
	/**
	 * Gets onBadNetState each time a failed request or a rejected answer sets a batch to
	 * UPLOAD_STATE_PAUSE.
	 */
	public WeakReference<OnNetStateListener> netStateListener;
	private WeakReference<UpLoadingFragment> uploadingFragment;
	/**
	 * Notified by PostEnd, after finishListener, with no arguments.
	 */
	public WeakReference<OnUpFinished> upFinished;
	/**
	 * 数据操作类
	 */

	private UploadImageDao upLoadImageDao;
	private UploadBatchDao uploadBatchDao;
	private UploadAudioDao uploadAudioDao;
	private UploadVideoDao uploadVideoDao;
	private DeleteDao deleteDao;

	/**
	 * Must run before the first getInstance, since the constructor hands mApp to every DAO.
	 * Calling it later has no effect on a singleton that already exists.
	 */
	public static void init(Context context,SunnyApplication app) {
		mContext = context;
		mApp = app;
	}

	/**
	 * Builds the single instance lazily on first use. The thread of that first call also becomes
	 * the Handler's thread.
	 */
	public static SyncManager getInstance() {
		if (null == instance) {
			instance = new SyncManager();
		}
		return instance;
	}

	MonitorRunnable mr;

	/**
	 * Holds tasks waiting for the monitor. Every task queued in this class keeps priority Normal,
	 * and PriorityBlockingQueue gives no first-in-first-out promise among equal elements, so tasks
	 * of one batch may leave in any order.
	 */
	PriorityBlockingQueue<Task<?>> taskQ = new PriorityBlockingQueue<Task<?>>();

	/**
	 * Three core and three maximum threads with an unbounded LinkedBlockingQueue. No more than
	 * three tasks run at once, further submissions wait in the pool's own queue, and the zero
	 * keep-alive has no effect because the pool never grows past its core size.
	 */
	ThreadPoolExecutor exes = new ThreadPoolExecutor(3, 3, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	public SyncManager() {
		mHandler = new Handler();
		upLoadImageDao = new UploadImageDao(mApp);
		uploadBatchDao = new UploadBatchDao(mApp);
		uploadAudioDao = new UploadAudioDao(mApp);
		uploadVideoDao = new UploadVideoDao(mApp);
		deleteDao = new DeleteDao(mApp);

	}

	/**
	 * loadingFragment serves as both the progress listener and the network-state listener, while
	 * finishFragment only receives finished calls. If a fragment has already been collected, get()
	 * returns null, the new reference holds null, and the call sites skip it.
	 */
	public void setListener(WeakReference<UpLoadingFragment> loadingFragment,
			WeakReference<UpFinishFragment> finishFragment) {

		listener = new WeakReference<OnUploadListener>(loadingFragment.get());
		finishListener = new WeakReference<OnUploadListener>(finishFragment.get());
		netStateListener = new WeakReference<OnNetStateListener>(
				loadingFragment.get());

	}

	/**
	 * 记录上传记录，发起队列上传
	 * 
	 * @param mDetail
	 *            主类
	 * @param UserId
	 *            用户ID
	 * @param ClassId
	 *            班级ID
	 * @param batchId
	 *            编辑时使用的批次ID
	 * @param flag
	 *            1正常上传成长记录,2编辑成长记录
	 * @param deleteAudios
	 *            待删除的语音文件
	 * @param deleteImgs
	 *            待删除的图片文件
	 * @param isVideo
	 *            是否开始视频上传 1上传视频0不上传视频
	 */
	public synchronized void postGrow(GrowDetail mDetail, String UserId,
			String ClassId, String batchId, int flag,
			List<AudioInfo> deleteAudios, List<ImageInfo> deleteImgs,
			String isVideo) {

		// Each image is marked with upload type 2, and its original MD5 is read from the file
		// before any record is built. getImgByMd5 below receives this list with the same type 2.
		for (int i = 0; i < mDetail.getImgs().size(); i++) {
			ImageInfo img = mDetail.getImgs().get(i);
			img.setUploadType(2);
			String md5 = MD5.getFileMD5(img.getLocalPath());
			img.setOriginalMd5(md5);
		}
		// temporaryId is the current time in milliseconds as text. It serves as the local batch
		// id, entity id and image batch id until the server returns real ids. taskId is a random
		// UUID stored in the batch, so recoverUpLoad can queue the recovery task under the same
		// id.
		String temporaryId = System.currentTimeMillis() + "";
		String taskId = UUID.randomUUID().toString();
		// 1.生成uploadBatch
		UploadBatch uploadBatch = null;
		// flag must equal UPLOAD_POST or UPLOAD_EDIT. Any other value leaves uploadBatch null, and
		// setTitle below then throws a NullPointerException. A new post uses the temporary id as
		// both batch and entity id; an edit uses the caller's batchId and the detail's id.
		if (flag == UploadBatch.UPLOAD_POST)
			uploadBatch = new UploadBatch(temporaryId + "",
					UploadBatch.GROWTH, temporaryId + "",
					System.currentTimeMillis() + "", UserId, ClassId, flag,
					taskId);
		else if (flag == UploadBatch.UPLOAD_EDIT) {
			uploadBatch = new UploadBatch(batchId, UploadBatch.GROWTH,
					mDetail.getId(), System.currentTimeMillis() + "", UserId,
					ClassId, flag, taskId);
			// 编辑的时候记录需要删除的图片音频
			for (int i = 0; i < deleteAudios.size(); i++) {
				// Every item to delete is tagged with the batch id so its DeleteDao row can be
				// found by batch. On an edit, deleteAudios and deleteImgs must be non-null, even
				// when empty.
				deleteAudios.get(i).setBatchId(uploadBatch.getId());
			}
			for (int i = 0; i < deleteImgs.size(); i++) {
				deleteImgs.get(i).setBatchId(uploadBatch.getId());
			}
			deleteDao.addAudios(deleteAudios);
			deleteDao.addImgs(deleteImgs);

		}
		uploadBatch.setTitle(mDetail.getNote());
		JSONArray json = new JSONArray();
		// The array is filled by index and stored after every element, so it ends as the full
		// list: children with ids "a" and "b" give ["a","b"]. With no children, setChildrenIds is
		// never called.
		for (int i = 0; i < mDetail.getChildren().size(); i++) {
			try {
				json.put(i, mDetail.getChildren().get(i).getId());
				uploadBatch.setChildrenIds(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		uploadBatch.setHeight(mDetail.getHeight());
		uploadBatch.setWeight(mDetail.getWeight());
		uploadBatch.setPublicTime(mDetail.getPublicTime());
		uploadBatch.setPosition(mDetail.getPosition());
		uploadBatch.setIsOpen(mDetail.isPublic() ? "1" : "0");
		uploadBatch.setIsVideo(isVideo);
		// 没有图片且不上传视频时不显示
		if (mDetail.getImgs().size() == 0 && isVideo.equals("0")) {
			uploadBatch.setIsShow(0);
		} else {
			uploadBatch.setIsShow(1);
		}
		// NOTREADY tells RecoverAlterAlbumTask that the publish call has not yet succeeded, so
		// recovery repeats that call instead of going straight to the uploads.
		uploadBatch.setPostState(UploadBatch.UPLOAD_POST_STATE_NOTREADY);
		uploadBatch.setImages(upLoadImageDao.getImgByMd5(mDetail.getImgs(),
				2));
		// 用临时id标记待上传的图片
		if (temporaryId != null) {
			// Images are stamped with the temporary id as both entity and batch id, with
			// upLoadState 0. AlterAlbumTask later clears rows through deleteByTemporaryId using
			// the batch id, which on a new post is this same value.
			for (int i = 0; i < mDetail.getImgs().size(); i++) {
				mDetail.getImgs().get(i).setEntityId(temporaryId);
				mDetail.getImgs().get(i).setBatchId(temporaryId);
				mDetail.getImgs().get(i).setUploadType(2);
				mDetail.getImgs().get(i).setUpLoadState(0);
			}
		}
		uploadBatch.setNeedUploadImgs(mDetail.getImgs());
		// 3.生成需要上传图片的记录
		upLoadImageDao.addImages(uploadBatch.getNeedUploadImgs());

		// 生成上传音频记录
		if (temporaryId != null) {
			for (int i = 0; i < mDetail.getAudios().size(); i++) {
				mDetail.getAudios().get(i).setBatchId(uploadBatch.getId());
				mDetail.getAudios().get(i).setEntityId(temporaryId);
				mDetail.getAudios().get(i).setUploadType(2);
			}
		}

		// Audio rows are stored under the batch id, so a later recovery can load them by batch id.
		uploadAudioDao.addAudios(mDetail.getAudios());
		uploadBatch.setAudioInfos(mDetail.getAudios());

		// 生成上传视频记录
		if (mDetail.getVideoInfo() != null) {
			// The video row is keyed by the batch id. AlterAlbumTask changes it to the server
			// batch id through uploadVideoDao.changeBatchId.
			mDetail.getVideoInfo().setBatchId(uploadBatch.getId());
			uploadVideoDao.addVideo(mDetail.getVideoInfo());
			uploadBatch.setVideoInfo(mDetail.getVideoInfo());
		}
		// 4.生成上传记录
		uploadBatchDao.addBatch(uploadBatch);
		// 5.投递修改记录相册的任务
		AlterAlbumTask task = new AlterAlbumTask(uploadBatch);
		// The task id is the UUID stored in the batch. This lets stopTask reach this first step,
		// and recoverUpLoad reuses the same key.
		task.setPriority(Task.Normal);
		task.setTaskId(taskId);
		addTask(task);

	}

	/**
	 * Rebuilds a batch's work from stored rows. The batch passed in must carry its taskId, id and
	 * post state, because RecoverAlterAlbumTask loads the images, audios and video by that id and
	 * branches on the post state.
	 */
	public synchronized void recoverUpLoad(UploadBatch uploadBatch) {
		RecoverAlterAlbumTask task = new RecoverAlterAlbumTask(uploadBatch);
		task.setPriority(Task.Normal);
		task.setTaskId(uploadBatch.getTaskId());
		addTask(task);
	}

	/**
	 * Prepares each image in place and returns the same list it was given. An image not yet
	 * compressed gets a pinyin name, a fresh temporary id, the scaled file path, and the MD5,
	 * width, height and size of that file. An interrupt skips the remaining images without error,
	 * leaving them unprocessed in the returned list.
	 */
	private ArrayList<ImageInfo> compressImgs(ArrayList<ImageInfo> imageInfos) {
		Log.d("thp", "共" + imageInfos.size());
		for (int i = 0; i < imageInfos.size(); i++) {
			if (!Thread.currentThread().isInterrupted()) {
				ImageInfo img = imageInfos.get(i);
				Log.d("thp", "开始压缩图片" + img.getOriginalMd5());
				if (!img.isCompressed()) {
					// 原始名称
					String name = FileUtils.getFileNameNoFormat(img
							.getLocalPath());
					// 名字转化成拼音
					name = PinYinUtil.converterToSpell(name);
					img.setName(name);
					// 设置id
					img.setId(ImageUtils.getTempFileName());
					// 开始压缩
					String orig = img.getLocalPath();
					// compressPath is set even when no scaling happened, so UpLoadTask always
					// sends compressPath. When getScaledImage returns the original path,
					// isCompressed stays false, and a later call processes the image again and
					// gives it a new id.
					String after = ImageUtils.getScaledImage(mApp, orig);

					img.setCompressPath(after);
					if (!orig.equals(after)) {
						img.setCompressed(true);
						Log.d("thp", img.getOriginalMd5() + "压缩成功");
					}
					// 压缩过md5改变
					img.setCompressedMd5(MD5.getFileMD5(after));
					// 压缩过宽高、大小也变了
					img.setWidth(ImageUtils.getImageWidth(after));
					img.setHeight(ImageUtils.getImageHigh(after));
					img.setSize(FileUtils.getFileSizeK(after));
				} else {
					Log.d("thp", img.getOriginalMd5() + "已经压缩过");
				}
			}
		}
		Log.d("thp", "所有压缩完成");
		return imageInfos;
	}

	/**
	 * Called by PostEnd, with no batch id, when a batch ends with one of the accepted end codes.
	 */
	public interface OnUpFinished {
		void finished();
	}

	/**
	 * Held only weakly, so the caller must keep its own reference for the callback to fire.
	 */
	public void setOnUpFinishedListener(OnUpFinished upFinished) {
		this.upFinished = new WeakReference<SyncManager.OnUpFinished>(
				upFinished);
	}

	/**
	 * Base for every queued unit. compareTo orders tasks in taskQ, mId keys taskMap and futureMap,
	 * and exit with httpPost lets stopTask halt work. Each subclass in this class overrides call,
	 * so the default init-then-sync path below is not taken by them.
	 */
	public abstract class Task<T> implements Callable<T>,
			Comparable<Task<?>> {
		/**
		 * Volatile because setPause runs on the thread calling stopTask, while the worker thread
		 * reads the flag in its loop conditions.
		 */
		public volatile boolean exit = false;// 为true时停止任务

		public void setPause() {
			exit = true;
		}

		public static final int Low = 1;
		public static final int Normal = 2;
		public static final int High = 3;
		public static final int Highest = 4;
		/**
		 * toString is evaluated once, when the task is constructed.
		 */
		String mName = toString();
		String mType = getClass().getName();
		protected int mPriority = Normal;
		Date mCreateTime = new Date();
		public int allCount;
		public int doneCount;
		/**
		 * The upload tasks set this just before executing a request, so setPause can abort it from
		 * another thread.
		 */
		public HttpPost httpPost;
		/**
		 * Key for taskMap and futureMap. It must be set through setTaskId before addTask.
		 */
		public String mId;

		@Override
		public int compareTo(Task<?> another) {
			if (another == null) {
				return 1;
			}
			// Priorities run from 1 to 4, so the difference cannot overflow. A lower value sorts
			// first, which in taskQ means it is polled first.
			return mPriority - another.mPriority;
		}

		public void setPriority(int mPriority) {
			this.mPriority = mPriority;
		}

		public void setTaskId(String mId) {
			this.mId = mId;
		}

		/**
		 * Runs init, then sync, ignores both counts and returns null.
		 */
		@Override
		public T call() throws Exception {
			init();
			sync();
			return null;
		}

		/**
		 * 取出需要上传的信息
		 * 
		 * @return
		 */
		protected abstract int init();

		/**
		 * 上传和写回的一体化接口
		 * 
		 * @return
		 */
		protected abstract int sync();
	}

	/**
	 * 上传单张图片的任务
	 * 
	 */
	class UpLoadTask extends SyncManager.Task<Result> {
		/**
		 * Sends one image of a batch. All UpLoadTasks of a batch share one UploadBatch object, so
		 * the uploaded count they compare below is batch-wide.
		 */
		ImageInfo image;
		UploadBatch uploadBatch;

		public UpLoadTask(ImageInfo image, UploadBatch uploadBatch) {
			this.image = image;
			this.uploadBatch = uploadBatch;
		}

		@Override
		protected int init() {
			return 0;
		};

		/**
		 * Besides setting exit, aborting the live request makes execute throw an IOException. The
		 * catch below treats that as a pause because exit is then true.
		 */
		@Override
		public void setPause() {
			super.setPause();
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		@Override
		public Result call() throws Exception {
			if (image.getCompressPath() != null) {
				Log.e("图片压缩路径", image.getCompressPath().toString());
			} else {
				Log.e("图片压缩路径", "图片压缩路径为空");
			}
			try {
				// Only the in-memory object is marked 1. The stored row keeps its state until the
				// server accepts the upload.
				image.setUpLoadState(1);
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext httpContext = new BasicHttpContext();
				if (uploadBatch.getType() == UploadBatch.NOTICE
						&& !Thread.currentThread().isInterrupted()) {
					httpPost = new HttpPost(URLs.POST_NOTICE_ADD);
				} else if (uploadBatch.getType() == UploadBatch.GROWTH
						&& !Thread.currentThread().isInterrupted()) {
					httpPost = new HttpPost(URLs.POST_GROW_ADD);
				} else if (uploadBatch.getType() == UploadBatch.ALBUM
						&& !Thread.currentThread().isInterrupted()) {
					httpPost = new HttpPost(URLs.POST_ALBUM_ADD);
				}

				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
							}
						});
				multipartContent.addPart("sid", new StringBody(mApp.getSid(),
						Charset.forName("UTF-8")));
				// The owner fields depend on the type. Growth sends the children id JSON and
				// item_id, album sends album_id, and notice sends notice_id, each holding the
				// image's entity id.
				if (uploadBatch.getType() == UploadBatch.GROWTH
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("children_ids", new StringBody(
							uploadBatch.getChildrenIds(), Charset
									.forName("UTF-8")));
					multipartContent.addPart("item_id", new StringBody(image
							.getEntityId(), Charset.forName("UTF-8")));
				} else if (uploadBatch.getType() == UploadBatch.ALBUM
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("album_id", new StringBody(image
							.getEntityId(), Charset.forName("UTF-8")));
				} else if (uploadBatch.getType() == UploadBatch.NOTICE
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("notice_id", new StringBody(image
							.getEntityId(), Charset.forName("UTF-8")));
				}
				multipartContent.addPart("batch_id", new StringBody(uploadBatch
						.getId(), Charset.forName("UTF-8")));
				multipartContent.addPart("name", new StringBody(image.getName(),
						Charset.forName("UTF-8")));
				multipartContent.addPart("client_image_id", new StringBody(image
						.getId(), Charset.forName("UTF-8")));
				multipartContent.addPart("size", new StringBody(String
						.valueOf(image.getSize()), Charset.forName("UTF-8")));
				multipartContent.addPart("md5", new StringBody(image
						.getCompressedMd5(), Charset.forName("UTF-8")));
				multipartContent.addPart("image_width", new StringBody(String
						.valueOf(image.getWidth()), Charset.forName("UTF-8")));
				multipartContent.addPart("image_height", new StringBody(String
						.valueOf(image.getHeight()), Charset.forName("UTF-8")));
				// The file part is named by the image's pinyin name and carries the compressed
				// file, so compressPath must be non-null.
				multipartContent.addPart(image.getName(), new FileBody(
						new File(image.getCompressPath())));

				httpPost.setEntity(multipartContent);
				HttpResponse response;
				response = httpClient.execute(httpPost, httpContext);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				Result result = Result.parse(serverResponse);
				Log.e("上传图片返回的信息", result.getCode()+":" + result.getMessage().toString());
				// 统一处理result,修改数据库
				if ((uploadBatch.getType() == UploadBatch.NOTICE && (result
						.getCode().equals("21000") || result.getCode().equals(
						"14015")))
						|| (uploadBatch.getType() == UploadBatch.GROWTH && (result
								.getCode().equals("21000") || result.getCode()
								.equals("15017")))
						|| (uploadBatch.getType() == UploadBatch.ALBUM && (result
								.getCode().equals("21000") || result.getCode()
								.equals("18017")))) {
					// Accepted answers are 21000 for any type, or the per-type code (14015 notice,
					// 15017 growth, 18017 album). The row found by local path and batch id is set
					// to state 3, the same value the exist_image handling writes for images the
					// server already holds.
					upLoadImageDao.changeUpLoadState(image.getLocalPath(),
							uploadBatch.getId(), 3);
					// 2.修改上传记录
					uploadBatch.changeUploadedNum();
					Log.e("已上传图片数量", String.valueOf(uploadBatch
							.getUploadedNum()));
					// The progress value passed here is the batch's uploaded count, not a
					// percentage.
					if (listener != null && listener.get() != null) {
						listener.get().onProgress(uploadBatch,
								uploadBatch.getUploadedNum());
					}

				} else {
					// Any other code pauses the whole batch. Other images of the batch that are
					// already queued still run.
					Log.d("thp", result.getCode() + result.getMessage());

					// 异步上传失败
					uploadBatchDao.changeBatchState(uploadBatch.getId(),
							UploadBatch.UPLOAD_STATE_PAUSE);
					// 通知网络状态异常
					if (netStateListener != null
							&& netStateListener.get() != null) {
						netStateListener.get().onBadNetState(uploadBatch);
					}
				}
				// Checked after either outcome. Because tasks share the batch object, the task
				// whose success brings uploadedNum up to needUpload queues PostEnd. With
				// needUpload 3, the third accepted image makes the count 3 and queues it; a
				// rejected image leaves the count below 3, and no PostEnd follows.
				if ((uploadBatch.getUploadedNum() == uploadBatch.getNeedUpload())
						&& !Thread.currentThread().isInterrupted()) {
					PostEnd postEnd = new PostEnd(uploadBatch);
					// PostEnd is keyed by the batch id, which by this point is the server's batch
					// id.
					postEnd.setTaskId(uploadBatch.getId());
					if (!Thread.currentThread().isInterrupted()) {
						addTask(postEnd);
					}
				}
				Log.e("结束图片接口任务", "结束图片接口任务");
				return result;
			} catch (IOException e) {
				Log.e("点击暂停", "捕获IOException");
				// Without a pause the request itself failed, so the batch fails as on a bad answer.
				if (!exit) {
					uploadBatchDao.changeBatchState(uploadBatch.getId(),
							UploadBatch.UPLOAD_STATE_PAUSE);
					// 通知网络状态异常
					if (netStateListener != null && netStateListener.get() != null) {
						netStateListener.get().onBadNetState(uploadBatch);
					}
				}
			} catch (InterruptedException e) {
				Log.e("点击暂停", "捕获InterruptedException");
				e.printStackTrace();
			} catch (Exception e) {
				uploadBatchDao.changeBatchState(uploadBatch.getId(),
						UploadBatch.UPLOAD_STATE_PAUSE);
				// 通知网络状态异常
				if (netStateListener != null && netStateListener.get() != null) {
					netStateListener.get().onBadNetState(uploadBatch);
				}
				// The outer Runnable runs at once on the worker thread; only the inner one is
				// posted, so the toast appears on the Handler's thread.
				new Runnable() {
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mApp.getApplicationContext(), "上传异常，请重试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.run();
				Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
			}
			Log.e("结束图片接口任务", "结束图片接口任务");
			return null;
		}

		@Override
		protected int sync() {
			return 0;
		}

	}

	/**
	 * If offer succeeds, the task is also recorded in taskMap under its mId. A null mId is not
	 * accepted as a key and throws here.
	 */
	public void addTask(Task<?> task) {
		// offer on an unbounded PriorityBlockingQueue returns true, so each task offered is also
		// recorded.
		boolean b = taskQ.offer(task);
		if (b) {
			taskMap.put(task.mId, task);
		}
		Log.e("线程池中的任务id", task.mId);
	}

	/**
	 * Sets exit first, so a running task sees it. Then removes the task from taskQ if it is still
	 * waiting, dropping its taskMap entry only in that case. A task already in the pool is
	 * cancelled with interruption through its Future. For an unknown id, remove receives null and
	 * returns false.
	 */
	public synchronized void stopTask(String taskId) {
		if (taskId != null) {
			Log.e("需要停止的任务id", taskId);
			if (taskMap.get(taskId) != null) {
				taskMap.get(taskId).setPause();
			}
			boolean b = taskQ.remove(taskMap.get(taskId));
			if (b) {
				taskMap.remove(taskId);
			}
			if (futureMap.get(taskId) != null) {
				Future<?> future = futureMap.get(taskId);
				futureMap.remove(taskId);
				if (future != null) {
					future.cancel(true);
					if (future.isCancelled()) {
						Log.e(taskId + "任务", "取消失败");
					} else {
						Log.e(taskId + "任务", "取消成功");
					}
				}
			}
		}
	}

	/**
	 * Reaches only tasks listed in futureMap, meaning ones the monitor has already submitted;
	 * tasks still waiting in taskQ stay there. Each task reached gets exit set, its Future
	 * cancelled with interruption, and both map entries removed.
	 */
	public synchronized void stopAllTask() {
		Iterator<String> iterator = futureMap.keySet().iterator();
		while (iterator.hasNext()) {
			String taskId = iterator.next();
			Future<?> future = futureMap.get(taskId);
			if (taskMap.get(taskId) != null) {
				taskMap.get(taskId).setPause();
			}
			if (future != null) {
				future.cancel(true);
				if (future.isCancelled()) {
					Log.e(taskId + "任务", "取消失败");
				} else {
					Log.e(taskId + "任务", "取消成功");
				}
			}
			iterator.remove();
			futureMap.remove(taskId);
			taskMap.remove(taskId);
		}
	}

	/**
	 * Must be called for any queued task to run, because only the monitor thread moves tasks into
	 * the pool.
	 */
	public void start() {
		startMonitor();
	}

	/**
	 * A second start sets stop on the previous runnable and starts a new thread. The old loop can
	 * still run one more round, up to about a second, alongside the new one.
	 */
	void startMonitor() {
		if (null != mMonitorThread) {
			stopMonitor();
		}
		mr = new MonitorRunnable();
		mMonitorThread = new Thread(mr);
		mMonitorThread.start();

	}

	/**
	 * mr must be non-null, so this works only after startMonitor has run once.
	 */
	void stopMonitor() {
		mr.stop = true;
	}

	/**
	 * 发布成长记录:调用发布接口后投递图片或视频的上传任务
	 */
	class AlterAlbumTask extends Task<GrowDetail> {
		/**
		 * First step of a new batch. With isVideo "1" it publishes and queues the video upload.
		 * Otherwise it compresses and re-records the images, publishes, and queues an UpLoadTask
		 * for each image the server lacks, or PostEnd when none remain.
		 */
		UploadBatch uploadBatch;

		public AlterAlbumTask(UploadBatch batch) {
			uploadBatch = batch;
		}

		@Override
		protected int init() {
			return 0;
		}

		@Override
		public GrowDetail call() throws Exception {
			Log.e("开始异步任务", "开始异步任务");
			// The video branch is chosen by isVideo "1" alone, even if the batch also has images.
			if (uploadBatch.getIsVideo() != null
					&& uploadBatch.getIsVideo().equals("1")) {
				Log.e("上传小视频", "上传小视频");
				Result result = null;
				try {
					if (uploadBatch.getType() == UploadBatch.GROWTH
							&& !Thread.currentThread().isInterrupted()) {
						// Only growth batches call an API here; for other types, result stays
						// null.
						result = ApiClient.postGrowNew(mApp, uploadBatch);

					}

					if ((result.getCode().equals("15013") && !Thread
							.currentThread().isInterrupted())
							|| (result.getCode().equals("18013") && !Thread
									.currentThread().isInterrupted())) {
						Log.e("上传小视频第一个接口成功", "上传小视频第一个接口成功");
						JSONObject jo = (JSONObject) result.entity;
						String entityId = null;
						String batchId = null;
						// Later keys win: if the answer holds more than one of notice_id,
						// growth_id and album_id, album_id takes precedence, then growth_id.
						if (jo.has("notice_id")) {
							entityId = jo.getString("notice_id");
						}
						if (jo.has("growth_id")) {
							entityId = jo.getString("growth_id");
						}
						if (jo.has("album_id")) {
							entityId = jo.getString("album_id");
						}
						if (jo.has("batch_id")) {
							batchId = jo.getString("batch_id");
							Log.e("上传视频返回的batch_id", batchId);
						}
						// Both ids must be present to rename. The DAO renames use the old id as
						// their key, so they must run before setId changes the in-memory id.
						if ((entityId != null && batchId != null)
								&& !Thread.currentThread().isInterrupted()) {
							// 改变UploadBatch中的id
							uploadBatchDao.changeBatchId(uploadBatch.getId(),
									batchId, entityId);
							// 改变UploadVideo中的batchId和entityId
							uploadVideoDao.changeBatchId(uploadBatch.getId(),
									batchId, entityId);
							uploadBatch.setId(batchId);
							uploadBatch.setEntityId(entityId);
						}
						// batchId is the server's value read above. UPLOADING and post state READY
						// record that the publish call succeeded, so recovery goes straight to the
						// video upload.
						uploadBatchDao.changeBatchState(batchId,
								UploadBatch.UPLOAD_STATE_UPLOADING);
						uploadBatchDao.changePostState(batchId,
								UploadBatch.UPLOAD_POST_STATE_READY);
						if (listener != null && listener.get() != null) {
							listener.get().onProgress(uploadBatch, 0);
						}
						UpLoadVideoTask upLoadVideoTask = new UpLoadVideoTask(
								uploadBatch);
						// The video task is keyed by the video's own id, so stopTask needs that id
						// to stop it.
						upLoadVideoTask.setTaskId(uploadBatch.getVideoInfo()
								.getVideoId());
						addTask(upLoadVideoTask);
					} else {
						new Runnable() {
							public void run() {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												mApp.getApplicationContext(),
												"服务器异常，请稍后重试",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.run();
					}
				} catch (InterruptedException e) {
					Log.e("点击暂停", "捕获InterruptedException");
					e.printStackTrace();
				} catch (Exception e) {
					uploadBatchDao.changeBatchState(uploadBatch.getId(),
							UploadBatch.UPLOAD_STATE_PAUSE);
					// 通知网络状态异常
					if (netStateListener != null
							&& netStateListener.get() != null) {
						netStateListener.get().onBadNetState(uploadBatch);
					}
					new Runnable() {
						public void run() {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mApp.getApplicationContext(),
											"上传异常，请重试", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}.run();
					Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
				}
			} else {
				Log.e("上传图片", "上传图片");
				// 2. 压缩添加的图片信息
				uploadBatch.setNeedUploadImgs(compressImgs(uploadBatch
						.getImages()));
				// 3.生成需要上传图片的记录
				// 清空老的id的记录
				upLoadImageDao.deleteByTemporaryId(uploadBatch.getId());
				// 用批次id标记待上传的图片
				if (uploadBatch.getId() != null) {
					// Each image is restamped with the batch id as both entity and batch id, and
					// with the batch type as upload type. addImages then writes fresh rows holding
					// the compressed path, MD5 and size.
					for (int i = 0; i < uploadBatch.getNeedUploadImgs().size(); i++) {
						if (!Thread.currentThread().isInterrupted()) {
							uploadBatch.getNeedUploadImgs().get(i)
									.setEntityId(uploadBatch.getId());
							uploadBatch.getNeedUploadImgs().get(i)
									.setBatchId(uploadBatch.getId());
							uploadBatch.getNeedUploadImgs().get(i)
									.setUploadType(uploadBatch.getType());
						}
					}
				}
				// Written before the publish call, so rows keyed by this batch id exist for
				// recovery even if the call never answers.
				upLoadImageDao.addImages(uploadBatch.getNeedUploadImgs());
				if (!Thread.currentThread().isInterrupted()) {
					Log.e("发布的任务类型", uploadBatch.getType() + " ");
					try {
						Result result = null;
						// Only a growth batch posted as new makes a call here; an edit or another
						// type leaves result null.
						if (uploadBatch.getType() == UploadBatch.GROWTH
								&& uploadBatch.getPostType() == UploadBatch.UPLOAD_POST) {
							result = ApiClient.postGrowNew(mApp, uploadBatch);

						} else if (uploadBatch.getType() == UploadBatch.GROWTH
								&& uploadBatch.getPostType() == UploadBatch.UPLOAD_EDIT) {
						}
						Log.e("发布公告和编辑公告result", result.toString());
						if (result != null && result.entity != null) {
							if ((uploadBatch.getType() == UploadBatch.NOTICE && (result
									.getCode().equals("14004") || result
									.getCode().equals("14009")))
									|| (uploadBatch.getType() == UploadBatch.GROWTH && (result
											.getCode().equals("15013") || result
											.getCode().equals("15012")))
									|| (uploadBatch.getType() == UploadBatch.ALBUM && (result
											.getCode().equals("18013") || result
											.getCode().equals("18012")))) {
								// For the first group of codes, the ids from the answer replace
								// the local ones in the batch and image tables, the batch becomes
								// UPLOADING, and the listener gets progress 0.
								JSONObject jo = (JSONObject) result.entity;
								try {
									String entityId = null;
									String batchId = null;
									if (jo.has("notice_id")) {
										entityId = jo.getString("notice_id");
									}
									if (jo.has("growth_id")) {
										entityId = jo.getString("growth_id");
									}
									if (jo.has("album_id")) {
										entityId = jo.getString("album_id");
									}
									if (jo.has("batch_id")) {
										batchId = jo.getString("batch_id");
									}
									if (entityId != null && batchId != null) {
										// 改变UploadBatch中的id
										uploadBatchDao.changeBatchId(
												uploadBatch.getId(), batchId,
												entityId);
										// 改变UploadImage中的batchId和entityId
										upLoadImageDao
												.changeBatchId(
														uploadBatch.getId(),
														batchId, entityId);
										uploadBatch.setId(batchId);
										uploadBatch.setEntityId(entityId);
										// 改变uploadBatch的状态代表第一个接口已经调用了
										uploadBatchDao.changeBatchState(
												batchId, UploadBatch.UPLOAD_STATE_UPLOADING);
										// 调用listener的onProgress
										if (listener != null
												&& listener.get() != null) {
											listener.get().onProgress(
													uploadBatch, 0);
										}
										// Restamps the pending images in memory with the server
										// ids, so each UpLoadTask sends the server's entity id and
										// batch id.
										if (entityId != null && batchId != null) {
											for (int i = 0; i < uploadBatch
													.getNeedUploadImgs().size()
													&& !Thread
															.currentThread()
															.isInterrupted()
													&& exit == false; i++) {
												uploadBatch.getNeedUploadImgs()
														.get(i).setEntityId(
																entityId);
												uploadBatch.getNeedUploadImgs()
														.get(i).setBatchId(
																batchId);
												uploadBatch.getNeedUploadImgs()
														.get(i)
														.setUploadType(
																uploadBatch
																		.getType());
											}
										}
									}
									Log
											.e("执行完setProgress",
													"执行完setProgress回到PostNotice");

									// 判断是否有异步上传的exist_image
									if (jo.has("exist_image")) {
										// exist_image lists images the server already holds. Each
										// one is matched to local images by compressed MD5, marked
										// state 3 in the table, removed from needUploadImgs, and
										// set to 3 in the batch's full image list.
										Log.e("进入if判断", "没进if判断");
										JSONArray ja = jo
												.getJSONArray("exist_image");
										if (ja != null && ja.length() > 0) {
											List<ImageInfo> existImgs = ImageInfo
													.parseExist(ja);
											for (int i = 0; i < existImgs
													.size()
													&& !Thread
															.currentThread()
															.isInterrupted()
													&& exit == false; i++) {
												// Every local image with an equal MD5 is removed, so
												// two identical local files both count as already
												// uploaded.
												String md5 = existImgs.get(i)
														.getCompressedMd5();
												Iterator<ImageInfo> it = uploadBatch
														.getNeedUploadImgs()
														.iterator();
												while (it.hasNext()
														&& !Thread
																.currentThread()
																.isInterrupted()
														&& exit == false) {
													ImageInfo im = it.next();
													if (im
															.getCompressedMd5()
															.equals(md5)) {
														upLoadImageDao
																.changeUpLoadState(
																		im
																				.getLocalPath(),
																		batchId,
																		3);
														it.remove();
													}
												}
												Iterator<ImageInfo> allImgIt = uploadBatch
														.getImages().iterator();
												while (allImgIt.hasNext()
														&& !Thread
																.currentThread()
																.isInterrupted()
														&& exit == false) {
													ImageInfo img = allImgIt
															.next();
													if (img
															.getCompressedMd5()
															.equals(md5)) {
														img
																.setUpLoadState(3);
													}
												}
											}
										}
									}
									// READY is stored only after exist_image has been applied, so
									// recovery from this point re-queues only images whose stored
									// state is still 0.
									uploadBatchDao.changePostState(batchId,
											UploadBatch.UPLOAD_POST_STATE_READY);
									// needUpload counts what is left: five images with two listed
									// in exist_image give three. UpLoadTask compares uploadedNum
									// against this value.
									uploadBatch.setNeedUpload(uploadBatch
											.getNeedUploadImgs().size());
									Log.e("是否关闭线程", String.valueOf(exit));
									// Each UpLoadTask is keyed by the image id set in
									// compressImgs. The loop stops early on interrupt or pause,
									// leaving the later images without a task.
									for (int i = 0; i < uploadBatch
											.getNeedUploadImgs().size()
											&& !Thread.currentThread()
													.isInterrupted()
											&& exit == false; i++) {
										// If needUploadImgs is empty here, no UpLoadTask is
										// queued, and the end call below is queued instead.
										UpLoadTask upLoadTask = new UpLoadTask(
												uploadBatch.getNeedUploadImgs()
														.get(i), uploadBatch);
										upLoadTask
												.setTaskId(uploadBatch
														.getNeedUploadImgs()
														.get(i).getId());
										addTask(upLoadTask);
									}
									// 没有需要上传的图片时直接调用end接口
									if (uploadBatch.getNeedUpload() == 0
											&& !Thread.currentThread().isInterrupted()
											&& exit == false) {
										PostEnd postEnd = new PostEnd(uploadBatch);
										postEnd.setTaskId(uploadBatch.getId());
										addTask(postEnd);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e("catch===========", e.toString());
								}
							} else if ((uploadBatch.getType() == UploadBatch.NOTICE && (result
									.getCode().equals("14016") || result
									.getCode().equals("14017")))
									|| (uploadBatch.getType() == UploadBatch.GROWTH && (result
											.getCode().equals("15000") || result
											.getCode().equals("15009")))
									|| (uploadBatch.getType() == UploadBatch.ALBUM && (result
											.getCode().equals("18004") || result
											.getCode().equals("18020")))) {
								// 该批次已发布过说明没有新增图不需要再添加图片直接调用end接口
								uploadBatchDao.changeBatchState(uploadBatch
										.getId(), UploadBatch.UPLOAD_STATE_UPLOADING);
								// For the second group of codes, the ids are renamed as above.
								// Then every pending image is marked state 3 without being sent,
								// and PostEnd is queued at once. The batch state is set first
								// under the old id and again under the server id below.
								JSONObject jo = (JSONObject) result.entity;
								String entityId = null;
								String batchId = null;
								try {
									if (jo.has("notice_id")) {
										entityId = jo.getString("notice_id");
									}
									if (jo.has("growth_id")) {
										entityId = jo.getString("growth_id");
									}
									if (jo.has("album_id")) {
										entityId = jo.getString("album_id");
									}
									if (jo.has("batch_id")) {
										batchId = jo.getString("batch_id");
									}
									if (entityId != null && batchId != null) {
										// 改变UploadBatch中的id
										uploadBatchDao.changeBatchId(
												uploadBatch.getId(), batchId,
												entityId);
										// 改变UploadImage中的batchId和entityId
										upLoadImageDao
												.changeBatchId(
														uploadBatch.getId(),
														batchId, entityId);
										uploadBatch.setId(batchId);
										uploadBatch.setEntityId(entityId);
										// 调用listener的onProgress
										if (listener != null
												&& listener.get() != null) {
											listener.get().onProgress(
													uploadBatch, 0);
										}
										if (entityId != null && batchId != null) {
											for (int i = 0; i < uploadBatch
													.getNeedUploadImgs().size()
													&& !Thread
															.currentThread()
															.isInterrupted()
													&& exit == false; i++) {
												uploadBatch.getNeedUploadImgs()
														.get(i).setEntityId(
																entityId);
												uploadBatch.getNeedUploadImgs()
														.get(i).setBatchId(
																batchId);
												uploadBatch.getNeedUploadImgs()
														.get(i)
														.setUploadType(
																uploadBatch
																		.getType());
											}
										}
									}
									// Each pending image is written as state 3 under the server
									// batch id, so recovery will not queue it again.
									for (int i = 0; i < uploadBatch
											.getNeedUploadImgs().size()
											&& !Thread.currentThread()
													.isInterrupted()
											&& exit == false; i++) {
										ImageInfo image = uploadBatch
												.getNeedUploadImgs().get(i);
										upLoadImageDao.changeUpLoadState(image
												.getLocalPath(), batchId,
												3);
									}
									uploadBatchDao.changePostState(batchId,
											UploadBatch.UPLOAD_POST_STATE_READY);
									uploadBatchDao.changeBatchState(batchId,
											UploadBatch.UPLOAD_STATE_UPLOADING);
									Log.e("是否退出线程exit", String.valueOf(exit));
									// This PostEnd is queued whatever the value of exit; the loops
									// above stop on a pause, but this step does not check it.
									PostEnd postEnd = new PostEnd(uploadBatch);
									postEnd.setTaskId(uploadBatch.getId());
									addTask(postEnd);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Any other code only shows a toast. The post state stays
								// NOTREADY, so a later recovery repeats the publish call.
								new Runnable() {
									public void run() {
										mHandler.post(new Runnable() {
											public void run() {
												Toast
														.makeText(
																mApp
																		.getApplicationContext(),
																"服务器异常，请稍后重试",
																Toast.LENGTH_SHORT)
														.show();
											}
										});
									}
								}.run();
							}
						}
					} catch (InterruptedException e) {
						Log.e("点击暂停", "捕获InterruptedException");
						e.printStackTrace();
					} catch (Exception e) {
						// Any other exception pauses the batch under its current id, which is
						// local or server depending on how far the task got. It also notifies the
						// network listener and posts a toast.
						uploadBatchDao.changeBatchState(uploadBatch.getId(),
								UploadBatch.UPLOAD_STATE_PAUSE);
						// 通知网络状态异常
						if (netStateListener != null
								&& netStateListener.get() != null) {
							netStateListener.get().onBadNetState(uploadBatch);
						}
						new Runnable() {
							public void run() {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												mApp.getApplicationContext(),
												"上传异常，请重试",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.run();
						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
					}
				}
			}
			Log.e("结束开始接口任务", "结束开始接口任务");
			return null;
		}

		@Override
		protected int sync() {
			return 0;
		}
	}

	/**
	 * Final step of a batch. It calls the end API and, on the type's accepted codes, marks the
	 * batch FINISH and notifies listener with -1, finishListener with the batch id, and
	 * upFinished. Only the first group of codes also posts a type-specific toast.
	 */
	public class PostEnd extends SyncManager.Task<Result> {
		UploadBatch uploadBatch;

		public PostEnd(UploadBatch batch) {
			uploadBatch = batch;
		}

		@Override
		protected int init() {
			return 0;
		}

		@Override
		public Result call() throws Exception {
			Log.e("开始调用end接口", "开始调用end接口");
			try {
				if (!Thread.currentThread().isInterrupted()) {
					Result result = null;
					if (uploadBatch.getType() == UploadBatch.GROWTH
							&& !Thread.currentThread().isInterrupted()) {
						// Only growth batches call the end API. The batch's id and entity id must
						// already hold the server's values, set by AlterAlbumTask or by recovery.
						result = ApiClient.postGrowEnd(mApp, uploadBatch
								.getChildrenIds(), uploadBatch.getId(),
								uploadBatch.getEntityId());
					}
					Log.e("调用end返回", "" + result.getCode());
					if (result != null && result.entity != null) {
						if ((uploadBatch.getType() == UploadBatch.NOTICE && result
								.getCode().equals("14004"))
								|| (uploadBatch.getType() == UploadBatch.GROWTH && result
										.getCode().equals("15000"))
								|| (uploadBatch.getType() == UploadBatch.ALBUM && result
										.getCode().equals("21000"))) {
							Log.e("已调用end接口", "公告已经调用完end接口");

							// FINISH is stored under the batch's current id, which is the server's
							// id at this stage.
							uploadBatchDao.changeBatchState(uploadBatch.getId(),
									UploadBatch.UPLOAD_STATE_FINISH);
							// 上传完成通知刷新成长列表
							if (listener != null && listener.get() != null) {
								listener.get().onProgress(uploadBatch, -1);
							}
							// 上传完成刷新UpFinished
							if (finishListener != null
									&& finishListener.get() != null) {
								finishListener.get().finished(
										uploadBatch.getId());
							}
							if (upFinished != null && upFinished.get() != null) {
								upFinished.get().finished();
							}

							new Runnable() {
								public void run() {
									mHandler.post(new Runnable() {
										public void run() {
											if (uploadBatch.getType() == UploadBatch.NOTICE) {
												Toast
														.makeText(
																mApp
																		.getApplicationContext(),
																"公告发布完成",
																Toast.LENGTH_SHORT)
														.show();
											} else if (uploadBatch.getType() == UploadBatch.ALBUM) {
												Toast
														.makeText(
																mApp
																		.getApplicationContext(),
																"相册发布完成",
																Toast.LENGTH_SHORT)
														.show();
											} else if (uploadBatch.getType() == UploadBatch.GROWTH) {
												Toast
														.makeText(
																mApp
																		.getApplicationContext(),
																"成长记发布完成",
																Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
								}
							}.run();

							Log.e("发布成功", "发布成功");
						} else if ((uploadBatch.getType() == UploadBatch.NOTICE && result
								.getCode().equals("14014"))
								|| (uploadBatch.getType() == UploadBatch.GROWTH && result
										.getCode().equals("15007"))
								|| (uploadBatch.getType() == UploadBatch.ALBUM && result
										.getCode().equals("18019"))) {
							// The second group of codes finishes the batch and notifies the same
							// three listeners, but shows no toast.
							uploadBatchDao.changeBatchState(uploadBatch.getId(),
									UploadBatch.UPLOAD_STATE_FINISH);
							// 上传完成通知刷新成长列表
							if (listener != null && listener.get() != null) {
								listener.get().onProgress(uploadBatch, -1);
							}
							// 上传完成刷新UpFinished
							if (finishListener != null
									&& finishListener.get() != null) {
								finishListener.get().finished(
										uploadBatch.getId());
							}
							// 上传完成刷新UpFinished
							if (upFinished != null && upFinished.get() != null) {
								upFinished.get().finished();
							}
							Log.e("发布成功", "发布成功");
						} else {
							// Unlisted codes only log and show a toast; the batch state is left
							// unchanged.
							Log.e("调用end接口的返回值", result.getMessage());
							new Runnable() {
								public void run() {
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(
													mApp
															.getApplicationContext(),
													"服务器异常，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}.run();
						}
					}
				}
			} catch (InterruptedException e) {
				Log.e("点击暂停", "捕获InterruptedException" + e.toString());
				e.printStackTrace();
			} catch (Exception e) {
				uploadBatchDao.changeBatchState(uploadBatch.getId(),
						UploadBatch.UPLOAD_STATE_PAUSE);
				// 通知网络状态异常
				if (netStateListener != null && netStateListener.get() != null) {
					netStateListener.get().onBadNetState(uploadBatch);
				}
				new Runnable() {
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mApp.getApplicationContext(),
										"上传异常，请重试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.run();
				Log.e("异步上传调用END异常", "异步上传调用END异常" + e.toString());
			}
			Log.e("结束end接口任务", "结束end接口任务");
			return null;
		}

		@Override
		protected int sync() {
			return 0;
		}

	}

	/**
	 * Uploads the batch's single video with its cover image in one multipart request and reports
	 * byte progress as percentages. On 21000 it marks the video state 3 and queues PostEnd.
	 */
	class UpLoadVideoTask extends Task<Result> {
		UploadBatch uploadBatch;
		/**
		 * Content length of the multipart entity. It is set before the request starts, so the
		 * progress callback can divide by it.
		 */
		long totalSize = 0;

		@Override
		protected int init() {
			return 0;
		}

		public UpLoadVideoTask(UploadBatch batch) {
			uploadBatch = batch;
		}

		@Override
		public void setPause() {
			super.setPause();
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		@Override
		public Result call() {
			Log.e("开始小视频上传", "开始小视频上传");
			// UPLOADING state and progress 0 are reported before the request is built.
			uploadBatchDao.changeBatchState(uploadBatch.getId(),
					UploadBatch.UPLOAD_STATE_UPLOADING);
			if (listener != null && listener.get() != null) {
				listener.get().onProgress(uploadBatch, 0);
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			VideoInfo videoInfo = uploadBatch.getVideoInfo();
			if (uploadBatch.getType() == UploadBatch.GROWTH
					&& !Thread.currentThread().isInterrupted()) {
				httpPost = new HttpPost(URLs.POST_GROW_ADD_VIDEO);
			} else if (uploadBatch.getType() == UploadBatch.ALBUM
					&& !Thread.currentThread().isInterrupted()) {
				// Any other type leaves httpPost null, which fails at setEntity.
				httpPost = new HttpPost(URLs.POST_ALBUM_ADD_VIDEO);
			}
			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Turns bytes sent into a percentage. With totalSize 2,000,000:
								// 1,000,000 sent gives 50 and is reported; 1,010,000 gives 50.5,
								// truncated to 50 and reported again; 1,100,000 gives 55. Values
								// that are not a multiple of 5 are skipped. The int casts keep
								// percentages correct only for entities below 2^31 bytes.
								if (!Thread.currentThread().isInterrupted()) {
									int n = (int) num;
									Log.e("num", n + "");
									int f = (int) totalSize;
									Log.e("finalToatalSize", f + "");
									float a = (float) n / (float) f;
									int finalState = (int) (a * 100);
									Log.e("传送字节数", num + ":" + finalState);
									if (finalState % 5 == 0 && finalState != 0) {
										Log.e("更新进度", finalState + "");
										if (listener != null
												&& listener.get() != null) {
											listener.get().onProgress(
													uploadBatch, finalState);
										}
									}

								}
							}
						});
				multipartContent.addPart("sid", new StringBody(mApp.getSid(),
						Charset.forName("UTF-8")));
				if (uploadBatch.getType() == UploadBatch.GROWTH
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("children_ids", new StringBody(
							uploadBatch.getChildrenIds(), Charset
									.forName("UTF-8")));
					multipartContent.addPart("item_id", new StringBody(
							uploadBatch.getEntityId(), Charset.forName("UTF-8")));
				} else if (uploadBatch.getType() == UploadBatch.ALBUM
						&& !Thread.currentThread().isInterrupted()) {
					multipartContent.addPart("album_id", new StringBody(
							uploadBatch.getEntityId(), Charset.forName("UTF-8")));
				}
				multipartContent.addPart("batch_id", new StringBody(uploadBatch
						.getId(), Charset.forName("UTF-8")));
				// The images and name parts carry the values image1 and video1, which are exactly
				// the part names of the two file parts added below.
				multipartContent.addPart("images", new StringBody("image1",
						Charset.forName("UTF-8")));
				multipartContent.addPart("name", new StringBody("video1",
						Charset.forName("UTF-8")));
				multipartContent.addPart("client_video_id", new StringBody(
						videoInfo.getVideoId(), Charset.forName("UTF-8")));
				multipartContent.addPart("size", new StringBody(videoInfo.getSize(),
						Charset.forName("UTF-8")));
				// The MD5 is computed at send time, so the whole video file is read once before
				// the request is sent.
				multipartContent.addPart("md5", new StringBody(MD5
						.getFileMD5(videoInfo.getLocalPath()), Charset
						.forName("UTF-8")));
				multipartContent.addPart("length", new StringBody(videoInfo
						.getLength(), Charset.forName("UTF-8")));
				multipartContent.addPart("video1", new FileBody(new File(videoInfo.getLocalPath())));
				multipartContent.addPart("image1", new FileBody(new File(videoInfo.getImagePath())));
				// Covers every part plus the multipart framing. The counting stream reaches this
				// total when the last byte is written.
				totalSize = multipartContent.getContentLength();
				Log.e("上传video大小", String.valueOf(totalSize));
				httpPost.setEntity(multipartContent);
				HttpResponse response;
				response = httpClient.execute(httpPost, httpContext);
				String serverResponse = EntityUtils.toString(response.getEntity());
				Result result = Result.parse(serverResponse);
				// Only 21000 is accepted here, whatever the batch type.
				if (result.getCode().equals("21000")
						&& !Thread.currentThread().isInterrupted()) {
					// 上传小视频第二个接口成功
					Log.e("视频上传第二个接口成功", "视频上传第二个接口成功");
					uploadBatch.getVideoInfo().setUpLoadState(
							3);
					// The stored state 3 lets recovery in READY post state skip the video upload
					// and queue PostEnd directly.
					uploadVideoDao
							.changeUpLoadState(uploadBatch.getVideoInfo()
									.getLocalPath(), uploadBatch.getId(),
									3);
					if (!Thread.currentThread().isInterrupted()) {
						PostEnd postEnd = new PostEnd(uploadBatch);
						postEnd.setTaskId(uploadBatch.getId());						
						addTask(postEnd);
					}
				} else {
					// 小视频上传失败
					uploadBatchDao.changeBatchState(uploadBatch.getId(),
							UploadBatch.UPLOAD_STATE_PAUSE);
					// 通知网络状态异常
					if (netStateListener != null
							&& netStateListener.get() != null) {
						netStateListener.get().onBadNetState(uploadBatch);
					}
					Log.e("上传小视频失败返回数据", result.getCode() + ":" + result.getMessage());
				}
			} catch (IOException e) {
				Log.e("点击暂停", "捕获IOException");
				// Without a pause the request itself failed, so the batch fails as on a bad answer.
				if (!exit) {
					uploadBatchDao.changeBatchState(uploadBatch.getId(),
							UploadBatch.UPLOAD_STATE_PAUSE);
					// 通知网络状态异常
					if (netStateListener != null && netStateListener.get() != null) {
						netStateListener.get().onBadNetState(uploadBatch);
					}
				}
			} catch (InterruptedException e) {
				Log.e("点击暂停", "捕获InterruptedException");
				e.printStackTrace();
			} catch (Exception e) {
				uploadBatchDao.changeBatchState(uploadBatch.getId(),
						UploadBatch.UPLOAD_STATE_PAUSE);
				// 通知网络状态异常
				if (netStateListener != null && netStateListener.get() != null) {
					netStateListener.get().onBadNetState(uploadBatch);
				}
				new Runnable() {
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mApp.getApplicationContext(),
										"上传异常，请重试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.run();
				Log.e("网络太慢视频上传异常", "网络太慢视频上传异常" + e.toString());
				System.out.println(e);
			}
			return null;
		}

		@Override
		protected int sync() {
			return 0;
		}

	}

	class RecoverAlterAlbumTask extends Task<GrowDetail> {
		/**
		 * Resumes a stored batch. Images, audios and video are reloaded by batch id. With post
		 * state NOTREADY, the publish step is repeated as in AlterAlbumTask; with READY, only
		 * unfinished uploads or PostEnd are queued. Its loops stop on interrupt only, not on exit.
		 */
		UploadBatch uploadBatch;

		public RecoverAlterAlbumTask(UploadBatch batch) {
			uploadBatch = batch;
		}

		@Override
		protected int init() {
			return 0;
		}

		@Override
		public GrowDetail call() throws Exception {
			Log.e("进入恢复任务", "进入恢复任务");
			// 拿到图片音频集合
			uploadBatch.setImages(upLoadImageDao
					.getImagesByBatchId(uploadBatch.getId()));
			uploadBatch.setAudioInfos(uploadAudioDao.getAudiosByBatchId(uploadBatch.getId()));
			uploadBatch.setVideoInfo(uploadVideoDao.getVideoByBatchId(uploadBatch.getId()));
			Log.e("uploadBatch中的图片数量", uploadBatch.getImages().size() + "");
			Log.e("公告发布状态$$$", uploadBatch.getPostState() + "");
			// Branches on the stored post state; a batch with any other post state gets no further
			// task.
			if (uploadBatch.getPostState() == UploadBatch.UPLOAD_POST_STATE_NOTREADY) {
				if (uploadBatch.getIsVideo() != null
						&& uploadBatch.getIsVideo().equals("1")) {
					Log.e("上传小视频", "上传小视频");
					Result result = null;
					try {
						if (uploadBatch.getType() == UploadBatch.GROWTH
								&& !Thread.currentThread().isInterrupted()) {
							result = ApiClient.postGrowNew(mApp, uploadBatch);

						}

						if ((result.getCode().equals("15013") && !Thread
								.currentThread().isInterrupted())
								|| (result.getCode().equals("18013") && !Thread
										.currentThread().isInterrupted())) {
							Log.e("上传小视频第一个接口成功", "上传小视频第一个接口成功");
							JSONObject jo = (JSONObject) result.entity;
							String entityId = null;
							String batchId = null;
							if (jo.has("notice_id")) {
								entityId = jo.getString("notice_id");
							}
							if (jo.has("growth_id")) {
								entityId = jo.getString("growth_id");
							}
							if (jo.has("album_id")) {
								entityId = jo.getString("album_id");
							}
							if (jo.has("batch_id")) {
								batchId = jo.getString("batch_id");
								Log.e("上传视频返回的batch_id", batchId);
							}
							if ((entityId != null && batchId != null)
									&& !Thread.currentThread().isInterrupted()) {
								// 改变UploadBatch中的id
								uploadBatchDao.changeBatchId(uploadBatch
										.getId(), batchId, entityId);
								// 改变UploadVideo中的batchId和entityId
								uploadVideoDao.changeBatchId(uploadBatch
										.getId(), batchId, entityId);
								uploadBatch.setId(batchId);
								uploadBatch.setEntityId(entityId);
							}
							uploadBatchDao.changeBatchState(batchId,
									UploadBatch.UPLOAD_STATE_UPLOADING);
							uploadBatchDao.changePostState(batchId,
									UploadBatch.UPLOAD_POST_STATE_READY);
							if (listener != null && listener.get() != null) {
								// Progress here is reported as -1, where AlterAlbumTask reports 0
								// at the same step.
								listener.get().onProgress(uploadBatch, -1);
							}
							UpLoadVideoTask upLoadVideoTask = new UpLoadVideoTask(
									uploadBatch);
							upLoadVideoTask.setTaskId(uploadBatch
									.getVideoInfo().getVideoId());
							addTask(upLoadVideoTask);
						} else {
							new Runnable() {
								public void run() {
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(
													mApp.getApplicationContext(),
													"服务器异常，请稍后重试",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}.run();
						}
					} catch (InterruptedException e) {
						Log.e("点击暂停", "捕获InterruptedException");
						e.printStackTrace();
					} catch (Exception e) {
						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
						uploadBatchDao.changeBatchState(uploadBatch.getId(),
								UploadBatch.UPLOAD_STATE_PAUSE);
						// 通知网络状态异常
						if (netStateListener != null
								&& netStateListener.get() != null) {
							netStateListener.get()
									.onBadNetState(uploadBatch);
						}
						new Runnable() {
							public void run() {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												mApp.getApplicationContext(),
												"上传异常，请重试",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.run();

					}
				} else {
					Log.e("上传图片", "上传图片");
					Log.e("未调用发布公告接口", "未调用发布公告接口");
					Log.e("恢复后压缩前", "" + uploadBatch.getImages().size());
					uploadBatch.setNeedUploadImgs(compressImgs(uploadBatch
							.getImages()));
					Log.e("恢复后压缩后", "" + uploadBatch.getNeedUploadImgs()
							.size());
					// 3.生成需要上传图片的记录
					// 清空老的id的记录
					upLoadImageDao.deleteByTemporaryId(uploadBatch.getId());
					// 用批次id标记待上传的图片
					if (uploadBatch.getId() != null) {
						// Same restamp as in AlterAlbumTask: the batch id becomes entity and batch
						// id before addImages writes fresh rows.
						for (int i = 0; i < uploadBatch.getNeedUploadImgs()
								.size()
								&& !Thread.currentThread().isInterrupted(); i++) {
							uploadBatch.getNeedUploadImgs().get(i).setEntityId(
									uploadBatch.getId());
							uploadBatch.getNeedUploadImgs().get(i).setBatchId(
									uploadBatch.getId());
							uploadBatch
									.getNeedUploadImgs()
									.get(i)
									.setUploadType(uploadBatch.getType());
						}
					}
					upLoadImageDao.addImages(uploadBatch.getNeedUploadImgs());
					try {
						Result result = null;
						if (uploadBatch.getType() == UploadBatch.GROWTH
								&& uploadBatch.getPostType() == UploadBatch.UPLOAD_POST) {
							result = ApiClient.postGrowNew(mApp, uploadBatch);

						} else if (uploadBatch.getType() == UploadBatch.GROWTH
								&& uploadBatch.getPostType() == UploadBatch.UPLOAD_EDIT) {
						}
						if (result != null && result.entity != null) {
							if ((uploadBatch.getType() == UploadBatch.NOTICE && (result
									.getCode().equals("14004") || result
									.getCode().equals("14009")))
									|| (uploadBatch.getType() == UploadBatch.GROWTH && (result
											.getCode().equals("15013") || result
											.getCode().equals("15012")))
									|| (uploadBatch.getType() == UploadBatch.ALBUM && (result
											.getCode().equals("18013") || result
											.getCode().equals("18012")))) {
								// Handled as in AlterAlbumTask's first group, except that the
								// surrounding catch takes any exception here, not only
								// JSONException.
								JSONObject jo = (JSONObject) result.entity;
								try {
									String entityId = null;
									String batchId = null;
									if (jo.has("notice_id")) {
										entityId = jo.getString("notice_id");
									}
									if (jo.has("growth_id")) {
										entityId = jo.getString("growth_id");
									}
									if (jo.has("album_id")) {
										entityId = jo.getString("album_id");
									}
									if (jo.has("batch_id")) {
										batchId = jo.getString("batch_id");
									}
									if (entityId != null && batchId != null) {
										// 改变UploadBatch中的id
										uploadBatchDao.changeBatchId(uploadBatch
												.getId(), batchId, entityId);
										// 改变UploadImage中的batchId和entityId
										upLoadImageDao.changeBatchId(uploadBatch
												.getId(), batchId, entityId);
										uploadBatch.setId(batchId);
										uploadBatch.setEntityId(entityId);
										// 改变uploadBatch的状态代表第一个接口已经调用了
										uploadBatchDao.changeBatchState(batchId,
												UploadBatch.UPLOAD_STATE_UPLOADING);

										// 调用listener的onProgress
										if (listener != null
												&& listener.get() != null) {
											listener.get().onProgress(
													uploadBatch, -1);
										}
										if (entityId != null && batchId != null) {
											for (int i = 0; i < uploadBatch
													.getNeedUploadImgs().size()
													&& !Thread
															.currentThread()
															.isInterrupted(); i++) {
												uploadBatch.getNeedUploadImgs()
														.get(i).setEntityId(
																entityId);
												uploadBatch.getNeedUploadImgs()
														.get(i).setBatchId(
																batchId);
												uploadBatch.getNeedUploadImgs()
														.get(i).setUploadType(
																uploadBatch
																		.getType());
											}
										}
									}
									Log
											.e("执行完setProgress",
													"执行完setProgress回到PostNotice");

									// 判断是否有异步上传的exist_image
									if (jo.has("exist_image")) {
										Log.e("进入if判断", "没进if判断");
										JSONArray ja = jo
												.getJSONArray("exist_image");
										if (ja != null && ja.length() > 0) {
											List<ImageInfo> existImgs = ImageInfo
													.parseExist(ja);
											for (int i = 0; i < existImgs
													.size()
													&& !Thread
															.currentThread()
															.isInterrupted(); i++) {
												String md5 = existImgs.get(i)
														.getCompressedMd5();
												Iterator<ImageInfo> it = uploadBatch
														.getNeedUploadImgs()
														.iterator();
												while (it.hasNext()
														&& !Thread
																.currentThread()
																.isInterrupted()) {
													ImageInfo im = it.next();
													if (im
															.getCompressedMd5()
															.equals(md5)) {
														upLoadImageDao
																.changeUpLoadState(
																		im
																				.getLocalPath(),
																		batchId,
																		3);
														it.remove();
													}
												}
												Iterator<ImageInfo> allImgIt = uploadBatch
														.getImages().iterator();
												while (allImgIt.hasNext()
														&& !Thread
																.currentThread()
																.isInterrupted()) {
													ImageInfo img = allImgIt
															.next();
													if (img
															.getCompressedMd5()
															.equals(md5)) {
														img
																.setUpLoadState(3);
													}
												}
											}
										}
									}
									uploadBatchDao.changePostState(batchId,
											UploadBatch.UPLOAD_POST_STATE_READY);
									uploadBatch.setNeedUpload(uploadBatch
											.getNeedUploadImgs().size());
									for (int i = 0; i < uploadBatch
											.getNeedUploadImgs().size()
											&& !Thread.currentThread()
													.isInterrupted(); i++) {
										UpLoadTask upLoadTask = new UpLoadTask(
												uploadBatch.getNeedUploadImgs()
														.get(i), uploadBatch);
										upLoadTask
												.setTaskId(uploadBatch
														.getNeedUploadImgs()
														.get(i).getId());
										addTask(upLoadTask);
									}
									// 没有需要上传的图片时直接调用end接口
									if (uploadBatch.getNeedUpload() == 0
											&& !Thread.currentThread().isInterrupted()) {
										PostEnd postEnd = new PostEnd(uploadBatch);
										postEnd.setTaskId(uploadBatch.getId());
										addTask(postEnd);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("catch===========", e.toString());
								}
							} else if ((uploadBatch.getType() == UploadBatch.NOTICE && (result
									.getCode().equals("14016") || result
									.getCode().equals("14017")))
									|| (uploadBatch.getType() == UploadBatch.GROWTH && (result
											.getCode().equals("15000") || result
											.getCode().equals("15009")))
									|| (uploadBatch.getType() == UploadBatch.ALBUM && (result
											.getCode().equals("18004") || result
											.getCode().equals("18020")))) {
								// 该批次已发布过说明没有新增图不需要再添加图片直接调用end接口
								JSONObject jo = (JSONObject) result.entity;
								// In this recovery path, the batch becomes UPLOADING only after a
								// successful rename, under the server id.
								String entityId = null;
								String batchId = null;
								try {
									if (jo.has("notice_id")) {
										entityId = jo.getString("notice_id");
									}
									if (jo.has("growth_id")) {
										entityId = jo.getString("growth_id");
									}
									if (jo.has("album_id")) {
										entityId = jo.getString("album_id");
									}
									if (jo.has("batch_id")) {
										batchId = jo.getString("batch_id");
									}
									if (entityId != null && batchId != null) {
										// 改变UploadBatch中的id
										uploadBatchDao.changeBatchId(uploadBatch
												.getId(), batchId, entityId);
										// 改变UploadImage中的batchId和entityId
										upLoadImageDao.changeBatchId(uploadBatch
												.getId(), batchId, entityId);
										uploadBatch.setId(batchId);
										uploadBatch.setEntityId(entityId);
										uploadBatchDao.changeBatchState(batchId,
												UploadBatch.UPLOAD_STATE_UPLOADING);
										// 调用listener的onProgress
										if (listener != null
												&& listener.get() != null) {
											listener.get().onProgress(
													uploadBatch, 0);
										}
										if (entityId != null && batchId != null) {
											for (int i = 0; i < uploadBatch
													.getNeedUploadImgs().size()
													&& !Thread
															.currentThread()
															.isInterrupted(); i++) {
												uploadBatch.getNeedUploadImgs()
														.get(i).setEntityId(
																entityId);
												uploadBatch.getNeedUploadImgs()
														.get(i).setBatchId(
																batchId);
												uploadBatch.getNeedUploadImgs()
														.get(i)
														.setUploadType(
																uploadBatch
																		.getType());
											}
										}
									}
									// Every pending image is stored as state 3 under the server
									// batch id before PostEnd is queued.
									for (int i = 0; i < uploadBatch
											.getNeedUploadImgs().size()
											&& !Thread.currentThread()
													.isInterrupted(); i++) {
										ImageInfo image = uploadBatch
												.getNeedUploadImgs().get(i);
										upLoadImageDao.changeUpLoadState(image
												.getLocalPath(), batchId,
												3);
									}
									uploadBatchDao.changePostState(batchId,
											UploadBatch.UPLOAD_POST_STATE_READY);
									PostEnd postEnd = new PostEnd(uploadBatch);
									postEnd.setTaskId(uploadBatch.getId());
									addTask(postEnd);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								new Runnable() {
									public void run() {
										mHandler.post(new Runnable() {
											public void run() {
												Toast
														.makeText(
																mApp
																		.getApplicationContext(),
																"服务器异常，请稍后重试",
																Toast.LENGTH_SHORT)
														.show();
											}
										});
									}
								}.run();
							}
						}
					} catch (InterruptedException e) {
						Log.e("点击暂停", "捕获InterruptedException");
						e.printStackTrace();
					} catch (Exception e) {
						uploadBatchDao.changeBatchState(uploadBatch.getId(),
								UploadBatch.UPLOAD_STATE_PAUSE);
						// 通知网络状态异常
						if (netStateListener != null
								&& netStateListener.get() != null) {
							netStateListener.get().onBadNetState(uploadBatch);
						}
						new Runnable() {
							public void run() {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												mApp.getApplicationContext(),
												"上传异常，请重试",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.run();
						Log.e("网络太慢图片上传异常", "网络太慢图片上传异常" + e.toString());
					}
				}

			} else if (uploadBatch.getPostState() == UploadBatch.UPLOAD_POST_STATE_READY) {
				// 已经调用过第一个接口的情况
				if (!Thread.currentThread().isInterrupted()) {
					// When isVideo is "1", both the flag and the video row must be non-null, since
					// the code dereferences them without a check.
					Log.e("已调用发布接口", "已调用发布接口");
					if (uploadBatch.getIsVideo().equals("1")
							&& !Thread.currentThread().isInterrupted()) {
						// State 3 means the video upload was accepted earlier, so only PostEnd
						// remains to run.
						if (uploadBatch.getVideoInfo().getUpLoadState() == 3) {
							PostEnd postEnd = new PostEnd(uploadBatch);
							postEnd.setTaskId(uploadBatch.getId());							
							addTask(postEnd);
						} else {
							UpLoadVideoTask upLoadVideoTask = new UpLoadVideoTask(uploadBatch);
							upLoadVideoTask.setTaskId(uploadBatch.getVideoInfo().getVideoId());
							addTask(upLoadVideoTask);
						}
					} else {
						// 取出未上传的图片放到needUploadImgs中
						ArrayList<ImageInfo> needUploadImgs = new ArrayList<ImageInfo>();
						// Only images with stored state 0 are queued again, and needUpload counts
						// only those. Five images, two of them at state 3, give needUpload 3.
						for (int i = 0; i < uploadBatch.getImages().size()
								&& !Thread.currentThread().isInterrupted(); i++) {
							if (uploadBatch.getImages().get(i).getUpLoadState() == 0) {
								needUploadImgs.add(uploadBatch.getImages().get(
										i));
							}
						}
						uploadBatch.setNeedUploadImgs(needUploadImgs);
						uploadBatch.setNeedUpload(uploadBatch
								.getNeedUploadImgs().size());
						Log.e("恢复后需要上传几张图片", uploadBatch.getNeedUpload() + "");
						// 没有需要上传的图片时直接调用end接口
						if (uploadBatch.getNeedUpload() == 0
								&& !Thread.currentThread().isInterrupted()) {
							PostEnd postEnd = new PostEnd(uploadBatch);
							postEnd.setTaskId(uploadBatch.getId());
							addTask(postEnd);
						} else {
							for (int i = 0; i < uploadBatch.getNeedUploadImgs()
									.size()
									&& !Thread.currentThread().isInterrupted(); i++) {
								UpLoadTask upLoadTask = new UpLoadTask(
										uploadBatch.getNeedUploadImgs().get(i),
										uploadBatch);
								upLoadTask.setTaskId(uploadBatch
										.getNeedUploadImgs().get(i).getId());								
								addTask(upLoadTask);
							}
						}

						// 更新批次状态
						if (uploadBatch.getUpLoadState() == UploadBatch.UPLOAD_STATE_WAIT) {
							uploadBatchDao.changeBatchState(uploadBatch.getId(),
									UploadBatch.UPLOAD_STATE_UPLOADING);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected int sync() {
			return 0;
		}

	}

    /**
     * A MultipartEntity that reports bytes written to a ProgressListener by wrapping the output
     * stream during writeTo. The listener must not be null, because CountingOutputStream calls it
     * on every write.
     */
    public static class CustomMultipartEntity extends MultipartEntity {

        private final ProgressListener listener;

        public CustomMultipartEntity(final ProgressListener listener) {
            super();
            this.listener = listener;
        }

        public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
            super(mode);
            this.listener = listener;
        }

        public CustomMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
            super(mode, boundary, charset);
            this.listener = listener;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // A new counter is created for each writeTo call, so writing the entity twice restarts
            // the count from zero.
            super.writeTo(new CountingOutputStream(outstream, this.listener));
        }

        /**
         * Receives the running total of bytes written, not the size of the latest write.
         */
        public static interface ProgressListener {
            void transferred(long num);
        }

        /**
         * Passes every write through to the wrapped stream, then reports the running total.
         */
        public static class CountingOutputStream extends FilterOutputStream {

            private final ProgressListener listener;
            private long transferred;

            public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
                super(out);
                this.listener = listener;
                this.transferred = 0;
            }

            /**
             * Overridden so an array reaches the wrapped stream in one call; FilterOutputStream's
             * own version would write it one byte at a time through write(int). Writes of 4096 and
             * then 100 bytes report 4096, then 4196.
             */
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                this.transferred += len;
                this.listener.transferred(this.transferred);
            }

            /**
             * A single-byte write adds one to the total before it is reported.
             */
            public void write(int b) throws IOException {
                out.write(b);
                this.transferred++;
                this.listener.transferred(this.transferred);
            }
        }
    }

}
