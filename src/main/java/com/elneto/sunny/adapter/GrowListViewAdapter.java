/*
 * Binds a list of GrowDetail records to timeline rows. Each row shows the sender, a note with
 * smileys, optional height, weight and location, a date header, and then either one image, an
 * image grid, an audio grid or a video player. getView inflates or recycles a row and caches its
 * views in a Holder stored in view tags, so listeners act on whatever item the row shows when
 * clicked. A like/share popup is built on each tap, and the like and share actions run as
 * AsyncTasks against ApiClient that update the row or open a share sheet when they finish. The
 * fields detail and child are shared and rewritten by getView and the refresh methods, so
 * callbacks read the Holder's detail instead; the Context must be a BaseActivity.
 */
package com.elneto.sunny.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.cn.sharesdk.onekeyshare.OnekeyShare;
import com.easemob.util.DateUtils;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.activity.BaseActivity;
import com.elneto.sunny.activity.GrowActivity;
import com.elneto.sunny.activity.ShowImage3;
import com.elneto.sunny.activity.ViewGrow;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.LikeInfo;
import com.elneto.sunny.utils.DensityUtil;
import com.elneto.sunny.utils.GetWeek;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.SmileUtils;
import com.elneto.sunny.utils.StringUtils;
import com.elneto.sunny.views.GridViewEx;
import com.elneto.sunny.views.ListViewEx;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrowListViewAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Backing list, indexed by list position; getGrows hands out this same list, so callers' edits
	 * appear after notifyDataSetChanged.
	 */
	private List<GrowDetail> mGrows;
	/**
	 * Set to the grid adapter of the most recently inflated row; each row's own adapter lives in
	 * its GridView and is reached through getAdapter.
	 */
	ImagesGridAdapter imgAdapter;
	LikeTask mLikeTask;
	String MyName = "";
	String className = "";
	GrowDetail.GrowComment c;
	Typeface fontFace;
	long lastClick;
	private String localUrl;
	private boolean isMyChild;

	/**
	 * Casts context to BaseActivity and scans the app's children for one whose id matches
	 * childInfo, setting isMyChild on the first match; childInfo must be non-null.
	 */
	public GrowListViewAdapter(Context context, List<GrowDetail> grows, String MyName, ChildInfo childInfo) {
		this.mContext = context;
		this.mGrows = grows;
		this.MyName = MyName;
		child = childInfo;
		for (ChildInfo c : ((BaseActivity) context).getApp().getChildren()) {
			if (c.getId().equals(child.getId())) {
				isMyChild = true;
				break;
			}
		}

	}

	@Override
	public int getCount() {
		return mGrows.size();
	}

	public List<GrowDetail> getGrows() {
		return mGrows;
	}

	/**
	 * Returns the position itself, not the GrowDetail; the record is reached through getGrows or
	 * the Holder.
	 */
	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * HTML template with two placeholders, the first coloured and the second coloured and bold,
	 * joined by the reply word.
	 */
	public static final String TEXT_FORMAT = "<font color='#1479ad'>%s</font>" + " 回复 " + "  <font color='#1479ad'><b>%s</b></font>";

	public static final String TEXT_FORMAT_NO_TARGET = "<font color='#808080'>%s</font>";

	ChildInfo child;
	GrowDetail detail;
	private boolean hideTimeLine = false;
	private boolean isTeacher = false;

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Stored in the shared field so row listeners built in this call capture the current item;
		// later binds overwrite it.
		detail = mGrows.get(position);
		Holder holder = null;
		boolean firstCreateAdapter = false;

		// A recycled row may still own a video player set up for another item, so it is released
		// before the row is rebound.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
			((Holder) convertView.getTag()).videoView.release();
		}

		if (convertView == null) {

			holder = new Holder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow, null);
			final TextView moment_time = (TextView) convertView.findViewById(R.id.moment_time);
			View container = convertView.findViewById(R.id.grow_container);
			GridViewEx gvImages = (GridViewEx) convertView.findViewById(R.id.gvImages);
			GridViewEx gvRadios = (GridViewEx) convertView.findViewById(R.id.gvAudios);
			TextView tvSender = (TextView) convertView.findViewById(R.id.sender);
			TextView tvNote = (TextView) convertView.findViewById(R.id.note);

			final TextView week = (TextView) convertView.findViewById(R.id.week);

			TextView grow_height = (TextView) convertView.findViewById(R.id.tv_height_cm);
			TextView grow_weight = (TextView) convertView.findViewById(R.id.tv_weight_kg);
			TextView grow_date = (TextView) convertView.findViewById(R.id.grow_date);
			TextView grow_location = (TextView) convertView.findViewById(R.id.grow_location);
			LinearLayout ll_time = (LinearLayout) convertView.findViewById(R.id.ll_time);
			LinearLayout ll_place = (LinearLayout) convertView.findViewById(R.id.ll_place);
			ImageView comment_img = (ImageView) convertView.findViewById(R.id.comment_img);
			RelativeLayout comment_icon = (RelativeLayout) convertView.findViewById(R.id.comment_icon);
			ImageView img_only = (ImageView) convertView.findViewById(R.id.img_only);
			TextView tv_height = (TextView) convertView.findViewById(R.id.tv_height);
			TextView tv_weight = (TextView) convertView.findViewById(R.id.tv_weight);
			LinearLayout weight_height = (LinearLayout) convertView.findViewById(R.id.weight_height);
			ImageView btn_comment = (ImageView) convertView.findViewById(R.id.btn_comment);
			ImageView btn_like = (ImageView) convertView.findViewById(R.id.btn_like);
			ImageView btn_share = (ImageView) convertView.findViewById(R.id.btn_share);
			TextView like_name = (TextView) convertView.findViewById(R.id.like_name);
			LinearLayout ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			inflater.inflate(R.layout.activity_grow, null);

			holder.llImgAudio = (LinearLayout) convertView.findViewById(R.id.llImgAudio);
			holder.rlVideo = (RelativeLayout) convertView.findViewById(R.id.rlVideo);
			holder.videoView = (JCVideoPlayerStandard) convertView.findViewById(R.id.videoView);
			// The Holder goes on the container's tag so the click handler reads the position and
			// detail of the item bound at click time, not at inflation time.
			container.setTag(holder);

			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Holder _h = (Holder) v.getTag();
					Intent i = new Intent(mContext, ViewGrow.class);
					i.putExtra("com.elneto.sunny.GROW_POSITION", _h.position);
					i.putExtra("com.elneto.sunny.GROW_ID", _h.detail.getId());
					i.putExtra("from", "listViewForTeacher");
					((Activity) mContext).startActivityForResult(i, GrowActivity.REQUEST_CODE_DETAIL);
				}
			});

			// isTeacher is read only during inflation here, so a recycled row keeps the visibility
			// set when it was created.
			if (isTeacher) {
				comment_img.setVisibility(View.GONE);
			} else {
				comment_img.setVisibility(View.VISIBLE);
			}
			// 读取图片，用ImageAdapter定义的规则进行显示
			imgAdapter = new ImagesGridAdapter(mContext, detail);
			gvImages.setAdapter(imgAdapter);
			// The record is taken from the grid's adapter, because that adapter is repointed to a
			// new detail whenever the row is reused.
			gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					GridView gv = (GridView) parent;
					ImagesGridAdapter adapter = (ImagesGridAdapter) gv.getAdapter();
					GrowDetail detail = adapter.getDetail();
					startImagePagerActivity(pos, detail.getImgs());
				}
			});

			gvImages.setOnTouchInvalidPositionListener(new GridViewEx.OnTouchInvalidPositionListener() {

				@Override
				public boolean onTouchInvalidPosition(int motionEvent) {

					return false;
				}
			});
			AudioAdapter audiosAdapter = new AudioAdapter(mContext, detail.getAudios());
			gvRadios.setAdapter(audiosAdapter);

			gvRadios.setOnTouchInvalidPositionListener(new GridViewEx.OnTouchInvalidPositionListener() {

				@Override
				public boolean onTouchInvalidPosition(int motionEvent) {

					return false;
				}
			});

			// Marks that the grid and audio adapters were just built from this detail, so the
			// rebinding step at the end can be skipped.
			firstCreateAdapter = true;

			holder.note = tvNote;
			holder.gvImages = gvImages;
			holder.gvRadios = gvRadios;
			holder.sender = tvSender;
			holder.date = moment_time;
			holder.week = week;
			holder.childInfo = child;
			holder.grow_height = grow_height;
			holder.grow_weight = grow_weight;
			holder.grow_location = grow_location;
			holder.grow_date = grow_date;
			holder.ll_place = ll_place;
			holder.ll_time = ll_time;
			holder.img_only = img_only;
			holder.tv_height = tv_height;
			holder.tv_weight = tv_weight;
			holder.weight_height = weight_height;
			holder.btn_comment = btn_comment;
			holder.btn_like = btn_like;
			holder.btn_share = btn_share;
			holder.like_name = like_name;
			holder.ll_like = ll_like;
			holder.position = position;
			holder.comment_icon = comment_icon;
			holder.detail = detail;

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// An isVideo of 1 replaces the image/audio block with the player and loads its thumbnail;
		// any other value hides the player.
		if (detail.getIsVideo() == 1) {
			holder.llImgAudio.setVisibility(View.GONE);
			holder.rlVideo.setVisibility(View.VISIBLE);
			holder.videoView.setUp(detail.getVideoPath(), "");
			ImageLoader.getInstance().displayImage(detail.getVideoImg(), holder.videoView.thumbImageView, SunnyApplication.defaultVideoOptions);
		} else {
			holder.llImgAudio.setVisibility(View.VISIBLE);
			holder.rlVideo.setVisibility(View.GONE);
		}

		// The tag is refreshed on every bind because the listener below looks up its Holder
		// through the view.
		holder.comment_icon.setTag(holder);
		holder.comment_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is hidden while its popup is open and made visible again by the popup's
				// touch, like and share handlers.
				Holder _h = (Holder) v.getTag();
				if (_h.comment_icon.getVisibility() == View.VISIBLE) {
					_h.comment_icon.setVisibility(View.INVISIBLE);
				} else {
					_h.comment_icon.setVisibility(View.VISIBLE);
				}

				getPopupWindow(_h.comment_icon, _h);

				// Both offsets are converted from dp, then negated so the popup opens 100dp left
				// of and 40dp above the icon's default drop-down point.
				int dropX = DensityUtil.dip2px(mContext, 100);
				int dropY = DensityUtil.dip2px(mContext, 40);
				popupWindow.showAsDropDown(v, -dropX, -dropY);

			}
		});
		// Updated on every bind so like and detail clicks address the current item in mGrows.
		holder.position = position;
		holder.sender.setText("发自" + detail.getRelationName());
		// The like row appears only when at least one liker name exists, showing the detail's own
		// formatted name string.
		if (detail.getLikeName().size() > 0) {
			holder.ll_like.setVisibility(View.VISIBLE);
			holder.like_name.setText(detail.getLikeFormatString());
		} else {
			holder.ll_like.setVisibility(View.GONE);
		}
		if (detail.getPosition() != null && !"".equals(detail.getPosition())) {
			holder.grow_location.setText(detail.getPosition());
			holder.ll_place.setVisibility(View.VISIBLE);
		} else {
			holder.ll_place.setVisibility(View.GONE);
		}
		holder.grow_date.setText(StringUtils.friendly_time3(detail.getTime()));
		holder.ll_time.setVisibility(View.VISIBLE);
		// The block shows when at least one value is non-empty and at least one is not "0"; for
		// example height "105" with weight "0" shows the block, then the checks below show only
		// the height.
		if (!isTeacher && (!"".equals(detail.getHeight()) || !"".equals(detail.getWeight())) && (!"0".equals(detail.getHeight()) || !"0".equals(detail.getWeight()))) {
			holder.weight_height.setVisibility(View.VISIBLE);
		} else {
			holder.weight_height.setVisibility(View.GONE);
		}
		// Empty or "0" hides both the label and the value; otherwise the number gets a "cm"
		// suffix, e.g. "105" becomes "105cm".
		if ("".equals(detail.getHeight()) || detail.getHeight().equals("0")) {
			holder.tv_height.setVisibility(View.GONE);
			holder.grow_height.setVisibility(View.GONE);
		} else {
			holder.tv_height.setVisibility(View.VISIBLE);
			holder.grow_height.setVisibility(View.VISIBLE);
			holder.grow_height.setText(detail.getHeight() + "cm");
		}

		// Unlike height, weight is also hidden for teachers.
		if ("".equals(detail.getWeight()) || detail.getWeight().equals("0") || isTeacher) {
			holder.tv_weight.setVisibility(View.GONE);
			holder.grow_weight.setVisibility(View.GONE);
		} else {
			holder.tv_weight.setVisibility(View.VISIBLE);
			holder.grow_weight.setVisibility(View.VISIBLE);
			holder.grow_weight.setText(detail.getWeight() + "kg");
		}

		// judge the Date
		if (detail.getPublicTime() != null && !"null".equals(detail.getPublicTime()) && !"".equals(detail.getPublicTime())) {
			// Only the first space-separated token of the formatted timestamp is used as the row's
			// date label and for grouping.
			String dateTime = DateUtils.getTimestampString(StringUtils.String2Date(detail.getPublicTime()));
			String[] dt = dateTime.split(" ");

			// For rows after the first, the header is hidden when this row's first token matches
			// the previous row's, grouping consecutive items under one date label; any parse or
			// format error is caught and leaves the visibility as it was.
			if (position > 0) {
				Date date2 = StringUtils.String2Date(mGrows.get(position - 1).getPublicTime());
				try {
					String dateTime2 = DateUtils.getTimestampString(date2);
					String[] dt2 = dateTime2.split(" ");

					if (dt[0].equals(dt2[0])) {
						holder.week.setVisibility(View.GONE);
						holder.date.setVisibility(View.GONE);
					} else if (dt2[0].equals("下午") && dt[0].equals("上午")) {
						// 如果上以条是下午，本条是上午
						holder.week.setVisibility(View.GONE);
						holder.date.setVisibility(View.GONE);
					} else {
						holder.date.setVisibility(View.VISIBLE);
						holder.week.setVisibility(View.VISIBLE);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
			// The first row always shows its date and week header.
			if (position == 0) {
				holder.week.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
			}

			holder.date.setText(dt[0]);

			holder.week.setText(GetWeek.getWeek(detail.getTime()));
		}

		DateUtils.getTimestampString(detail.getTime());

		holder.detail = detail;
		/* 显示文字 */
		if ("".equals(detail.getNote())) {
			holder.note.setVisibility(View.GONE);
		} else {
			// Emoticon codes in the note are turned into image spans before display.
			Spannable span = SmileUtils.getSmiledText(mContext, detail.getNote());
			holder.note.setVisibility(View.VISIBLE);
			holder.note.setText(span, TextView.BufferType.SPANNABLE);
		}

		// Final copy for the image click listener, which reads holder1.detail at click time rather
		// than the detail bound now.
		final Holder holder1 = holder;
		int imgCount = detail.getImgs().size();
		// Exactly one image uses the large single ImageView, four images use a 2x2 grid, and every
		// other count, including zero, uses a three-column grid.
		if (imgCount == 1) {

			holder.img_only.setVisibility(View.VISIBLE);
			holder.gvImages.setVisibility(View.GONE);
			String url = detail.getImgs().get(0).getUrl();
			// The last URL is remembered per row so rebinding the same item does not reload the
			// image; the URL is recorded even when it fails URLUtil's check.
			if (holder.singleImgUrl == null || !holder.singleImgUrl.equals(url)) {
				if (URLUtil.isValidUrl(url)) {
					ImageLoader.getInstance().displayImage(url, holder.img_only, SunnyApplication.defaultOptions);
				}
				holder.singleImgUrl = url;
			}

			holder.img_only.setOnClickListener(new View.OnClickListener() {
				// 重写点击事件

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, ShowImage3.class);
					intent.putParcelableArrayListExtra("com.elneto.sunny.IMAGES", holder1.detail.getImgs());
					intent.putExtra("com.elneto.sunny.IMAGE_POSITION", 0);
					((Activity) mContext).startActivity(intent);
				}
			});

		} else if (imgCount == 4) {
			holder.img_only.setVisibility(View.GONE);
			holder.gvImages.setVisibility(View.VISIBLE);
			holder.gvImages.setNumColumns(2);

		} else {
			holder.img_only.setVisibility(View.GONE);
			holder.gvImages.setVisibility(View.VISIBLE);
			holder.gvImages.setNumColumns(3);
		}

		// The audio grid is hidden when the record has no audio clips.
		if (detail.getAudios().size() == 0) {
			holder.gvRadios.setVisibility(View.GONE);
		} else {
			holder.gvRadios.setVisibility(View.VISIBLE);
		}

		// On a recycled row the existing grid and audio adapters are repointed to this item's data
		// and refreshed instead of being rebuilt.
		if (!firstCreateAdapter) {
			ImagesGridAdapter adapter = (ImagesGridAdapter) holder.gvImages.getAdapter();
			adapter.setDetail(detail);
			adapter.notifyDataSetChanged();
			AudioAdapter radioAdapter = (AudioAdapter) holder.gvRadios.getAdapter();
			radioAdapter.setDetail(detail.getAudios());
			radioAdapter.notifyDataSetChanged();
		}
		return convertView;

	}

	private PopupWindow popupWindow;

	/**
	 * popupWindow is cleared first, so each call builds a new popup for this holder through
	 * initPopuptWindow.
	 */
	private void getPopupWindow(View view, Holder holder) {

		popupWindow = null;
		if (null != popupWindow) {
			popupWindow.dismiss();
			view.setVisibility(View.VISIBLE);
			return;
		} else {

			holder.detail.getId();

			initPopuptWindow(view, holder);
		}
	}

	protected void initPopuptWindow(View comm, Holder holder) {

		// The popup content is inflated fresh each time, so its listeners capture this holder and
		// icon view.
		View views = LayoutInflater.from(mContext).inflate(R.layout.pop_animation, null);

		ImageView like = (ImageView) views.findViewById(R.id.btn_like);
		ImageView share = (ImageView) views.findViewById(R.id.btn_share);
		ImageView comment = (ImageView) views.findViewById(R.id.btn_comment);

		// Sharing is offered when the record is public or was sent by the signed-in user, by
		// comparing the sender with the current user id.
		if (holder.detail.isPublic() || holder.detail.getSender().equals(((BaseActivity) mContext).getApp().getCurrentUser().getUserId())) {
			share.setVisibility(View.VISIBLE);
		} else {
			share.setVisibility(View.GONE);
		}
		// The last argument makes the popup focusable.
		popupWindow = new PopupWindow(views, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setAnimationStyle(R.style.AnimationFade);

		// Any touch on the popup content closes it and restores the comment icon; returning false
		// leaves the event for the buttons.
		views.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
					comm.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				// The record is looked up by the holder's position at click time, then liked
				// through a LikeTask with the id and "1".
				GrowDetail d = mGrows.get(holder.position);
				String id = d.getId();
				mLikeTask = new LikeTask((SunnyApplication) mContext.getApplicationContext(), holder, mContext);
				mLikeTask.execute(id, "1");
				comm.setVisibility(View.VISIBLE);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			// The throttle time belongs to this listener, which is created anew each time the
			// popup is built.
			long lastClick = 0;

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				// 显示分享的方框
				final GrowDetail grow = holder.detail;

				long curTime = System.currentTimeMillis();
				// Clicks within 1000 ms of the last accepted one are ignored; the icon is restored
				// only when a share task starts.
				if (curTime - lastClick > 1000) {
					lastClick = System.currentTimeMillis();
					mShareTask = new ShareTask(grow);
					mShareTask.execute();

					comm.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * Requests share data for one record off the main thread, then opens the share sheet with it.
	 */
	private class ShareTask extends AsyncTask<Integer, Object, com.elneto.sunny.api.Result> {
		GrowDetail mGrow;

		public ShareTask(GrowDetail grow) {
			mGrow = grow;
		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			// A null result means the request failed and the error toast was already shown, so no
			// share sheet is opened.
			if (result != null) {
				try {
					showShare(result, mGrow, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Exceptions raised in the background arrive here on the main thread and are reported
			// with a server-error toast.
			if (values != null && values.length > 0 && values[0] instanceof Exception) {
				Toast.makeText(mContext, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}

		private SunnyApplication getApp() {
			return ((SunnyApplication) mContext.getApplicationContext());
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(Integer... params) {

			try {
				// Any exception is handed to onProgressUpdate and the task then returns null.
				return ApiClient.shareGrow(getApp(), mGrow);
			} catch (Exception ex) {
				publishProgress(ex);
			}
			return null;
		}
	}

	ShareTask mShareTask;

	/**
	 * Sends a like request off the main thread and, on success, records the current user as a
	 * liker and refreshes the like row if it still shows the same record.
	 */
	class LikeTask extends AsyncTask<String, Object, com.elneto.sunny.api.Result> {
		ChildInfo child;
		SunnyApplication mApp;
		Holder mHolder;
		GrowDetail mDetail;
		Context mContext;

		/**
		 * The detail is captured at construction, so a later rebind of the holder does not change
		 * which record gets updated.
		 */
		public LikeTask(SunnyApplication app, Holder holder, Context context) {
			mApp = app;
			mHolder = holder;
			mDetail = holder.detail;
			mContext = context;

		}

		@Override
		protected void onPostExecute(com.elneto.sunny.api.Result result) {
			// failed is set in onProgressUpdate; progress is delivered to the main thread before
			// the result, so it is already set when this runs.
			if (!failed) {
				// Only a result whose code equals "16004" counts as a new like; a null result or
				// any other code shows the already-liked toast and changes nothing.
				if (result == null || !result.getCode().equals("16004")) {
					Toast.makeText(mContext, "您已赞过！", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					mDetail.setmIsZan("1");
					String id = mApp.getCurrentUser().getUserId();
					String name = mApp.getCurrentUser().getName();

					LikeInfo likeName = new LikeInfo();
					likeName.setId(id);
					likeName.setName(name);
					mDetail.addLikeName(likeName);
					// A row recycled for another item meanwhile keeps that item's views.
					if (mHolder.detail != mDetail)
						return;

					// The displayed names come from the "like" array in the response entity, not
					// from mDetail's own list.
					ArrayList<LikeInfo> like = (ArrayList<LikeInfo>) LikeInfo.parse((JSONArray) ((JSONObject) result.entity).get("like"));

					String names = "";
					// Names are joined with commas and no spaces, e.g. ["A","B","C"] becomes
					// "A,B,C"; an empty array hides the like row.
					for (int i = 0; i < like.size(); i++) {
						if (i != 0) {
							names += ",";
							names += like.get(i).getName();
						} else {
							names = like.get(i).getName();
						}
					}
					if (like.size() > 0) {
						mHolder.ll_like.setVisibility(View.VISIBLE);
						mHolder.like_name.setText(names);
					} else {
						mHolder.ll_like.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Stays false unless the background call threw.
		 */
		boolean failed;

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0 && values[0] instanceof Exception) {
				failed = true;
				Toast.makeText(mContext, "服务器异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected com.elneto.sunny.api.Result doInBackground(String... params) {
			com.elneto.sunny.api.Result result = null;
			try {
				// params[0] is the record id and params[1] the like flag passed by the popup's
				// like button.
				result = ApiClient.likeGrows(mApp, params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}

			return result;
		}

	}

	/**
	 * Toggles the soft keyboard, showing it when hidden; HIDE_NOT_ALWAYS applies when it toggles
	 * off.
	 */
	public void showInputIME() {
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Grid adapter for a record's thumbnails; it keeps the record and its image list in step so
	 * clicks can retrieve the record.
	 */
	class ImagesGridAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<ImageInfo> mImages;
		GrowDetail mDetail;

		public ArrayList<ImageInfo> getmImages() {
			return mImages;
		}

		public void setmImages(ArrayList<ImageInfo> mImages) {
			this.mImages = mImages;
		}

		public ImagesGridAdapter(Context context, GrowDetail detail) {
			mContext = context;
			mImages = detail.getImgs();
			mDetail = detail;
		}

		/**
		 * Replaces both the record and its image list; the owner must call notifyDataSetChanged
		 * afterwards, as getView does.
		 */
		public void setDetail(GrowDetail detail) {
			this.mDetail = detail;
			mImages = mDetail.getImgs();
		}

		public GrowDetail getDetail() {
			return mDetail;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		public void setImages(ArrayList<ImageInfo> imgs) {
			mImages = imgs;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Every cell reports id 0.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
				h = new Holder();

				ImageView img = (ImageView) convertView.findViewById(R.id.icon);
				h.v = img;
				convertView.setTag(h);
			} else {
				h = (Holder) convertView.getTag();
			}

			// Cells show the thumbnail URL, and the per-cell cached URL skips reloading when a
			// recycled cell gets the same image.
			String url = mImages.get(position).getThumbUrl();
			if (h.url == null || !h.url.equals(url)) {
				if (URLUtil.isValidUrl(url)) {
					ImageLoader.getInstance().displayImage(url, h.v, SunnyApplication.defaultOptions);
				}
				h.url = url;
			}

			return convertView;
		}

		class Holder {
			ImageView v;
			String url;
		}
	}

	/**
	 * Opens the full-screen viewer with the whole image list, starting at the tapped index.
	 */
	private void startImagePagerActivity(int position, ArrayList<ImageInfo> imgs) {
		Intent intent = new Intent(mContext, ShowImage3.class);
		intent.putParcelableArrayListExtra("com.elneto.sunny.IMAGES", imgs);
		intent.putExtra("com.elneto.sunny.IMAGE_POSITION", position);
		((Activity) mContext).startActivity(intent);
	}

	private class Holder {
		/**
		 * -1 until the row is first bound; getView then keeps it equal to the bound item's index.
		 */
		int position = -1;
		TextView note;
		TextView reply_msg;
		TextView sender;
		TextView date;
		ChildInfo childInfo;
		TextView time;
		RelativeLayout fast_comments;
		View clock_time;
		GridView gvImages;
		GridView gvRadios;
		TextView tvViewCount;
		TextView grow_height;
		TextView grow_weight;
		TextView grow_date;
		TextView grow_location;
		LinearLayout ll_time;
		LinearLayout ll_place;
		TextView tvReplyCount;
		ImageView videoImg;
		TextView like_name;

		LinearLayout ll_like;
		ListViewEx listViewEX;
		TextView week;
		ImageView img_only;
		public Object singleImgUrl;
		LinearLayout weight_height;
		TextView tv_height;
		TextView tv_weight;
		ImageView like;
		ImageView btn_like;
		ImageView btn_share;
		ImageView btn_comment;
		ImageView comment_img;
		RelativeLayout comment_icon;
		GrowDetail detail;
		LinearLayout llImgAudio;
		RelativeLayout rlVideo;
		JCVideoPlayerStandard videoView;

	}

	/**
	 * Adds a delta to the stored reply count, e.g. 3 with replycount 1 becomes 4, then redraws the
	 * list.
	 */
	public void refreshReplyCounter(int replycount, int position) {
		detail = mGrows.get(position);
		detail.setReplyCount(detail.getReplyCount() + replycount);

		this.notifyDataSetChanged();
	}

	/**
	 * Adds likeDelta to the count, marks the record as liked and appends a LikeInfo carrying only
	 * MyName, with no id, before redrawing.
	 */
	public void refreshLikeCounter(int likeDelta, int position) {
		detail = mGrows.get(position);
		detail.setLikeCount(detail.getLikeCount() + likeDelta);
		detail.setmIsZan("1");

		LikeInfo likename = new LikeInfo();
		likename.setName(MyName);
		detail.addLikeName(likename);
		this.notifyDataSetChanged();
	}

	/**
	 * Builds and shows a OnekeyShare sheet for one record, using the server result for the link
	 * and a cached or remote image.
	 */
	private void showShare(com.elneto.sunny.api.Result result, GrowDetail grow, Context context) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		String url = "http://www.grow.example";
		// 分享标题
		String title = child.getName() + "的新变化 | 成长记";
		String text = child.getName() + " 新的成长记，点我吧!";
		// A non-empty note replaces the default share text.
		if (grow.getNote() != null && !"".equals(grow.getNote())) {
			text = grow.getNote();
		}
		// When the server returned an entity, its string form becomes the shared link in place of
		// the default one.
		if (result != null && result.entity != null) {
			url = result.entity.toString();
		}

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 分享标题
		oks.setTitle(title);
		// 设置连接
		oks.setTitleUrl(url);

		// text是分享文本，所有平台都需要这个字段
		oks.setText(text);
		// 设置分享网上的图片。
		String imgUrl = null;
		// Video records share their thumbnail; others share the first image's thumbnail; a record
		// with neither has no image URL.
		if (grow.getIsVideo() == 1) {
			imgUrl = grow.getVideoImg();
		} else if (grow.getImgs().size() > 0) {
			imgUrl = grow.getImgs().get(0).getThumbUrl();
		}
		// If the image is already in the image loader's disk cache, the local file is passed too,
		// so the sheet can use it without downloading.
		DiskCache disk = ImageLoader.getInstance().getDiskCache();
		if (disk != null && imgUrl != null) {
			File file = DiskCacheUtils.findInCache(imgUrl, disk);
			if (file != null) {
				oks.setImagePath(file.getAbsolutePath());
			}
		}

		// Without an image URL, a logo file is copied into IMAGE_DIR and its path is used instead.
		if (imgUrl != null)
			oks.setImageUrl(imgUrl);
		else {
			// 使用默认的，不然sms显示不了。。。
			ImageUtils.copySDcardLogo(context);
			File file = new File(SunnyApplication.IMAGE_DIR, "logo.png");
			oks.setImagePath(file.getAbsolutePath());
		}

		// setUrl是目标应用的连接。
		oks.setUrl(url);
		// 启动分享GUI
		oks.show(context);
	}
}
