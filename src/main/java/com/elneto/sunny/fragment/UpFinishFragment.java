/*
 * Shows the current user's finished upload batches as a list, newest first. Each row carries its
 * weekday, date and time, up to four image thumbnails or one video cover, and a checkbox in edit
 * mode. The list is reloaded from UploadBatchDao in initView, onResume, after a delete and in the
 * finished callback; that callback refreshes the adapter by posting message 0 to the handler.
 * Checked batch ids live in batchIds, and each change pushes the new count to the parent
 * TransmissionActivity through a weak reference. The adapter reports its size on every getCount,
 * so the empty view and the list swap visibility.
 */
package com.elneto.sunny.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.activity.TransmissionActivity;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.bean.VideoInfo;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.db.UploadImageDao;
import com.elneto.sunny.db.UploadVideoDao;
import com.elneto.sunny.interfacepackage.ListViewCountListener;
import com.elneto.sunny.interfacepackage.OnUploadListener;
import com.elneto.sunny.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpFinishFragment extends Fragment implements TransmissionActivity.DeleteInterface, OnUploadListener,ListViewCountListener {

	/**
	 * Shared instance handed out by newInstance; onDestroy sets it back to null, so the next
	 * newInstance call builds a fresh fragment.
	 */
	public static UpFinishFragment fragment;
	
	private SunnyApplication mApp;

	private ListView transmissionList;// 列表容器
	private View tv_empty;// 空界面
	private UpFinishAdapter upFinishAdapter;
	private List<UploadBatch> uploadBatches = new ArrayList<UploadBatch>();// 显示的数据
	
	/**
	 * The checkbox listener adds an id only when it is absent, and setDeleteListener deletes
	 * exactly the ids held here.
	 */
	private List<String> batchIds = new ArrayList<String>();//选中的批次Id
	
	private UploadImageDao upLoadImageDao;
	private UploadBatchDao uploadBatchDao;
	private UploadVideoDao uploadVideoDao;
	
	private String userId;
	
	private boolean showCheck = false;	// 标记是否显示编辑
	private boolean checkAll = false;	// 标记是否已经全选
	
	/**
	 * The adapter uses the first reference to reach getCountListener; the selection code uses the
	 * second to report counts. Both are tested for null before use.
	 */
	private  WeakReference<UpFinishFragment> thisWeakReference;
	private WeakReference<TransmissionActivity> parentWeakReference;

	/**
	 * Message 0 notifies the adapter. finished posts here instead of notifying directly, because
	 * this Handler runs on the looper of the thread that created the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				upFinishAdapter.notifyDataSetChanged();
				upFinishAdapter.notifyDataSetInvalidated();
				break;
			}
		}
	};

	/**
	 * Returns the cached static instance and builds it on the first call. The weak reference is
	 * dereferenced while the static field still holds the fragment, so the result is that same
	 * instance.
	 */
	public static UpFinishFragment newInstance() {
		if(fragment == null){
			fragment = new UpFinishFragment();
		}
		WeakReference<UpFinishFragment> weakReference=new WeakReference<UpFinishFragment>(fragment);

		return weakReference.get();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		upFinishAdapter = new UpFinishAdapter();
		upLoadImageDao = new UploadImageDao(this.getActivity().getApplicationContext());
		uploadBatchDao = new UploadBatchDao(this.getActivity().getApplicationContext());
		uploadVideoDao = new UploadVideoDao(this.getActivity().getApplicationContext());
		
		this.thisWeakReference = new WeakReference<UpFinishFragment>(this);
		// The cast requires the hosting activity to be a TransmissionActivity; any other host
		// throws ClassCastException here.
		this.parentWeakReference = new WeakReference<TransmissionActivity>((TransmissionActivity)getActivity());

		mApp = (SunnyApplication) getActivity().getApplicationContext();
		
		// A logged-in user is required: getCurrentUser() must be non-null, and the id read here
		// scopes every later getFinishedBatchs query.
		userId = ((SunnyApplication) getActivity().getApplication()).getCurrentUser().getUserId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_up_finish, container, false);
		transmissionList = (ListView) view.findViewById(R.id.transmissionList);
		tv_empty = view.findViewById(R.id.tv_empty);
		initView();
		return view;
	}

	/**
	 * Called from onCreateView, so the list and the empty view already exist when the adapter
	 * first calls getCount and, through it, getCountListener.
	 */
	private void initView() {
		transmissionList.setAdapter(upFinishAdapter);

		uploadBatches.clear();
		uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
		Collections.reverse(uploadBatches);// 反序，新增的在前面
		upFinishAdapter.notifyDataSetChanged();
	}

	/***
	 * 设置item下的多选框显示
	 */
	public void setShowCheck(boolean showCheck) {
		// Toggling edit mode only redraws; batchIds keeps its ids, so rows checked before stay
		// checked when the boxes reappear.
		this.showCheck = showCheck;
		upFinishAdapter.notifyDataSetChanged();
		upFinishAdapter.notifyDataSetInvalidated();
		
	}
	
	/***
	 * 设置是否全选
	 */
	public void setCheckAll(boolean checkAll) {
		this.checkAll = checkAll;
		// Select-all copies the id of every displayed batch, so three rows report a count of 3 to
		// the activity; deselect empties batchIds and reports 0. In both cases the redraw then
		// sets each checkbox from batchIds.
		if(checkAll){
			
			batchIds.clear();
			
			for(int i = 0; i < uploadBatches.size();i++){
				batchIds.add(uploadBatches.get(i).getId());
			}
			
			if(parentWeakReference != null && parentWeakReference.get() != null){
				parentWeakReference.get().setChooseCount(batchIds.size());
			}
			
		}else{
			
			batchIds.clear();
			
			if(parentWeakReference != null && parentWeakReference.get() != null){
				parentWeakReference.get().setChooseCount(batchIds.size());
			}
		}
		upFinishAdapter.notifyDataSetChanged();
		upFinishAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void setDeleteListener() {
		// With an empty selection nothing happens: no reload and no toast. Otherwise each id is
		// deleted through UploadBatchDao, the list is reloaded, and edit mode is turned off.
		if(batchIds.size() > 0){
			// 删除被选中的
			for (int i = 0; i < batchIds.size(); i++) {
				uploadBatchDao.deleteBatch(batchIds.get(i));
			}

			uploadBatches.clear();
			// 得到最新的批次
			uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
			Collections.reverse(uploadBatches);// 反序，新增的在前面
			
			showCheck = false;
			checkAll = false;
			
			upFinishAdapter.notifyDataSetChanged();
			upFinishAdapter.notifyDataSetInvalidated();
			Toast.makeText(mApp, "删除成功", Toast.LENGTH_SHORT).show();
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes batches that finished while the fragment was hidden
		// appear.
		uploadBatches.clear();
		uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
		Collections.reverse(uploadBatches);// 反序，新增的在前面
		upFinishAdapter.notifyDataSetChanged();
		upFinishAdapter.notifyDataSetInvalidated();
	}

	/**
	 * 上传进度回调接口
	 */
	@Override
	public void onProgress(UploadBatch imageBatch, int progress) {
	}

	@Override
	public void finished(String batchId) {
		// upFinishAdapter is null until onCreate runs, so a callback that arrives earlier is
		// ignored. The list is refilled here, but the adapter learns of it only through message 0.
		if (upFinishAdapter != null) {
			uploadBatches.clear();
			// 得到最新的批次
			uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
			Collections.reverse(uploadBatches);// 反序，新增的在前面
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void getCountListener(int count) {
		// Because getCount calls this method, every count query syncs visibility: zero batches
		// show tv_empty in place of the list.
		if(count == 0){
			transmissionList.setVisibility(View.GONE);
			tv_empty.setVisibility(View.VISIBLE);
		}else{
			transmissionList.setVisibility(View.VISIBLE);
			tv_empty.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onDestroy() {
		fragment=null;
		super.onDestroy();
	}

	private class UpFinishAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The size is reported on every call, so the empty view follows the data after each
			// notify.
			if(thisWeakReference!=null&&thisWeakReference.get()!=null){
				thisWeakReference.get().getCountListener(uploadBatches.size());
			}
			return uploadBatches.size();
		}

		@Override
		public Object getItem(int position) {
			return uploadBatches.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are reused through a view holder, and a recycled row keeps its previous
			// visibility, text and images. That is why each branch below sets every thumbnail,
			// counter and play view it shows or hides.
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_upload_finish, null);
				holder = new Holder();
				holder.ivImage1 = (ImageView) convertView.findViewById(R.id.ivImage1);
				holder.ivImage2 = (ImageView) convertView.findViewById(R.id.ivImage2);
				holder.ivImage3 = (ImageView) convertView.findViewById(R.id.ivImage3);
				holder.ivImage4 = (ImageView) convertView.findViewById(R.id.ivImage4);
				holder.tv_date_time1 = (TextView) convertView.findViewById(R.id.tv_date_time1);
				holder.tv_date_time2 = (TextView) convertView.findViewById(R.id.tv_date_time2);
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.cbChoose = (CheckBox) convertView.findViewById(R.id.cbChoose);
				holder.tvPicToRight = (ImageView) convertView.findViewById(R.id.tvPicToRight);
				holder.tvPicNums = (TextView) convertView.findViewById(R.id.tvPicNums);
				holder.item = convertView.findViewById(R.id.item);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			final UploadBatch uploadBatch = uploadBatches.get(position);
			
			// Only GROWTH batches set the label and icon here; rows of other types keep what the
			// view already holds.
			if(uploadBatch.getType() == UploadBatch.GROWTH){
				holder.name.setText("成长记");
				holder.ivIcon.setImageResource(R.drawable.chengzhang);
			}
			
			if(showCheck){
				holder.cbChoose.setVisibility(View.VISIBLE);
			}else{
				holder.cbChoose.setVisibility(View.GONE);
			}
			
			holder.item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			// The listener must be replaced before the setChecked call below. setChecked on a
			// recycled row fires whichever listener is attached. With this row's listener in
			// place, the contains checks make that call a no-op, while the previous row's listener
			// would add or remove another batch's id.
			holder.cbChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						
						if(!batchIds.contains(uploadBatch.getId())){
							batchIds.add(uploadBatch.getId());
							
							if(parentWeakReference != null && parentWeakReference.get() != null){
								parentWeakReference.get().setChooseCount(batchIds.size());
							}
						}
						Log.e("选中的position", batchIds.toString());
					}else{
						
						if(batchIds.contains(uploadBatch.getId())){
							batchIds.remove(uploadBatch.getId());
							
							if(parentWeakReference != null && parentWeakReference.get() != null){
								parentWeakReference.get().setChooseCount(batchIds.size());
							}
						}
						Log.e("选中的position", batchIds.toString());
					}
				}
			});
			
			if(batchIds.contains(uploadBatch.getId())){
				holder.cbChoose.setChecked(true);
			}else{
				holder.cbChoose.setChecked(false);
			}
			
			// getTime() is parsed as a long; a non-numeric string throws NumberFormatException.
			holder.tvDay.setText(StringUtils.getWeekDate(Long.parseLong(uploadBatch.getTime())));

			// The formatted string must contain a space: the part before it fills the date view
			// and the part after it the time view, otherwise strarray[1] is out of range.
			String[] strarray = StringUtils.getDateToString2(Long.parseLong(uploadBatch.getTime())).split(" ");
			holder.tv_date_time1.setText(strarray[0]);// 日期
			holder.tv_date_time2.setText(strarray[1]);// 小时

			// 取得List<ImageInfo> images //去本地数据数据库取数据
			ArrayList<ImageInfo> images = upLoadImageDao.getImagesByBatchId(uploadBatch.getId());

			// isVideo is compared with the strings "0" and "1"; a batch with no images hides every
			// thumbnail only when it is marked "0".
			if (images.size() == 0&&uploadBatch.getIsVideo().equals("0")) {// 没有图片
				holder.ivImage1.setVisibility(View.GONE);
				holder.ivImage2.setVisibility(View.GONE);
				holder.ivImage3.setVisibility(View.GONE);
				holder.ivImage4.setVisibility(View.GONE);
				holder.tvPicNums.setVisibility(View.GONE);
				holder.tvPicToRight.setVisibility(View.GONE);
				holder.ivPlay.setVisibility(View.GONE);
			} else if (images.size() == 1||uploadBatch.getIsVideo().equals("1")) {// 只有一张图片或小视频
				holder.ivImage1.setVisibility(View.VISIBLE);
				holder.ivImage2.setVisibility(View.GONE);
				holder.ivImage3.setVisibility(View.GONE);
				holder.ivImage4.setVisibility(View.GONE);
				
				holder.tvPicNums.setVisibility(View.GONE);
				holder.tvPicToRight.setVisibility(View.GONE);
				
				if(uploadBatch.getIsVideo().equals("1")){
					
					holder.ivPlay.setVisibility(View.VISIBLE);
					
					// The cover path comes from the video row stored under this batch id; with no
					// such row the returned VideoInfo is blank and its paths are unset.
					VideoInfo videoInfo = uploadVideoDao.getVideoByBatchId(uploadBatch.getId());
					
					String url = videoInfo.getImagePath(); // 封面图片路径
					
					Log.e("小视频path", videoInfo.getLocalPath());
					Log.e("小视频封面图片path", url);
					
					ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
					
				}else{
					holder.ivPlay.setVisibility(View.GONE);
					
					String url = images.get(0).getLocalPath(); // 图片路径
					
					ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
				}

			} else if (images.size() == 2) {// 有两张
				holder.ivImage1.setVisibility(View.VISIBLE);
				holder.ivImage2.setVisibility(View.VISIBLE);
				holder.ivImage3.setVisibility(View.GONE);
				holder.ivImage4.setVisibility(View.GONE);
				holder.tvPicNums.setVisibility(View.GONE);
				holder.tvPicToRight.setVisibility(View.GONE);
				holder.ivPlay.setVisibility(View.GONE);

				String url = images.get(0).getLocalPath(); // 图片路径
				
				ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);

				String url1 = images.get(1).getLocalPath(); // 图片路径
				ImageLoader.getInstance().displayImage("file://" + url1, holder.ivImage2, SunnyApplication.defaultOptions);

			} else if (images.size() == 3) {// 有三张
				holder.ivImage1.setVisibility(View.VISIBLE);
				holder.ivImage2.setVisibility(View.VISIBLE);
				holder.ivImage3.setVisibility(View.VISIBLE);
				holder.ivImage4.setVisibility(View.GONE);
				holder.tvPicNums.setVisibility(View.GONE);
				holder.tvPicToRight.setVisibility(View.GONE);
				holder.ivPlay.setVisibility(View.GONE);

				String url = images.get(0).getLocalPath();
				ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
				String url1 = images.get(1).getLocalPath();
				ImageLoader.getInstance().displayImage("file://" + url1, holder.ivImage2, SunnyApplication.defaultOptions);
				String url2 = images.get(2).getLocalPath();
				ImageLoader.getInstance().displayImage("file://" + url2, holder.ivImage3, SunnyApplication.defaultOptions);
				
			} else if (images.size() >= 4) {// 四张以上
				holder.ivImage1.setVisibility(View.VISIBLE);
				holder.ivImage2.setVisibility(View.VISIBLE);
				holder.ivImage3.setVisibility(View.VISIBLE);
				holder.ivImage4.setVisibility(View.VISIBLE);
				holder.ivPlay.setVisibility(View.GONE);

				String url = images.get(0).getLocalPath(); // 本地地址
				ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
				String url1 = images.get(1).getLocalPath(); // 本地地址
				ImageLoader.getInstance().displayImage("file://" + url1, holder.ivImage2, SunnyApplication.defaultOptions);
				String url2 = images.get(2).getLocalPath(); // 本地地址
				ImageLoader.getInstance().displayImage("file://" + url2, holder.ivImage3, SunnyApplication.defaultOptions);
				String url3 = images.get(3).getLocalPath(); // 本地地址
				ImageLoader.getInstance().displayImage("file://" + url3, holder.ivImage4, SunnyApplication.defaultOptions);

				// Four thumbnails are drawn in every case, and the counter shows the full total
				// only above four; seven images draw the first four plus "7 张".
				if (images.size() > 4) {
					holder.tvPicNums.setVisibility(View.VISIBLE);
					holder.tvPicToRight.setVisibility(View.VISIBLE);
					holder.tvPicNums.setText(images.size() + " 张");
				} else {
					holder.tvPicNums.setVisibility(View.GONE);
					holder.tvPicToRight.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Holds the cached child views of one row and is stored as the row's tag.
		 */
		class Holder {
			private ImageView ivImage1, ivImage2, ivImage3, ivImage4;// 图片
			private TextView tv_date_time1, tv_date_time2;// 时间，日期，
			private TextView tvDay;// 显示当前星期几
			private CheckBox cbChoose;// 侧边选择多选框
			private ImageView tvPicToRight;// 当图片张数过多时，右边显示三角形
			private TextView tvPicNums;// 显示有几张图片
			
			private View item;
			
			private ImageView ivIcon;
			private TextView name;
			
			private ImageView ivPlay;
		}
	}
}
