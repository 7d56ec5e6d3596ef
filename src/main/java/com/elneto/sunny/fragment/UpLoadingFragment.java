/*
 * Shows the current user's upload batches as a list and lets the user pause, resume, select and
 * delete them. Batches are read from UploadBatchDao and reversed on every reload, and each row
 * looks up its batch's images and video when it is drawn. Progress, timeout and network callbacks
 * store values in fields and post messages to a Handler, which reloads or redraws the list. Row
 * buttons and the bulk actions stop or resume work through SyncManager and write the new state
 * back through the DAO. The ids in batchIds are the selection, shared by the row checkboxes,
 * setCheckAll, stop and setDeleteListener, and their count is reported to the host
 * TransmissionActivity.
 */
package com.elneto.sunny.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.activity.TransmissionActivity;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.bean.VideoInfo;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.db.UploadImageDao;
import com.elneto.sunny.db.UploadVideoDao;
import com.elneto.sunny.interfacepackage.ListViewCountListener;
import com.elneto.sunny.interfacepackage.OnNetStateListener;
import com.elneto.sunny.interfacepackage.OnUploadListener;
import com.elneto.sunny.receiver.ConnectionChangeReceiver;
import com.elneto.sunny.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements five callback interfaces, so delete, progress, timeout, count and network events all
 * reach this one instance; the static field below keeps a single shared instance.
 */
public class UpLoadingFragment extends Fragment implements TransmissionActivity.DeleteInterface ,OnUploadListener, ConnectionChangeReceiver.OnNetChangeListener, ListViewCountListener, OnNetStateListener  {

    private ListView transmissionList;

    // 上传适配器
    private UpLoadAdapter upLoadAdapter;

    // 上传信息表操作类
    private UploadImageDao upLoadImageDao;

    // 上传批次表操作类
    private UploadBatchDao uploadBatchDao;

    // 录像信息表操作类
    private UploadVideoDao uploadVideoDao;

    /**
     * Application object, used for the network type, the Wi-Fi-only upload setting and the
     * connectivity receiver.
     */
    private SunnyApplication mApp;

    /**
     * Shared engine. Pausing and deleting call its stopTask with each image id, the video id, the
     * batch id and the task id of a batch.
     */
    private SyncManager sm;	// 异步上传引擎
    private String userId;

    /**
     * Backing list for the adapter. It is refilled or replaced on each reload, always in reversed
     * DAO order, and getView positions index straight into it.
     */
    private List<UploadBatch> uploadBatches = new ArrayList<UploadBatch>();

    // 上传中的任务id
    private String batchId = "";
    // 进度条进度
    private int progress = -1;

    // 列表为空时的提示
    private View tv_empty;

    // 网络状态
    private boolean connection = true;

    // 是否显示复选框
    private boolean showCheck = false;

    // 是否全选
    private boolean checkAll = false;

    // 视频上传进度
    private Map<String, Integer> progressMap = new HashMap<>();

    // 选中的item
    private List<String> batchIds = new ArrayList<>();

    /**
     * Ids of batches whose request timed out (added in onBadNetState). finished and recoverUpLoad
     * remove them. getView shows the failure row for these ids, or for every row while connection
     * is false.
     */
    private List<String> lostBatchIds = new ArrayList<>();

    /**
     * Read and set by newInstance and cleared in onDestroy, so at most one instance is handed out
     * between those points.
     */
    public static UpLoadingFragment fragment; //需要设置成一个静态的

    /**
     * Wrapping the instance in a WeakReference and calling get right away returns the same object,
     * because the static field still holds a strong reference; after onDestroy a new fragment is
     * built.
     */
    public static UpLoadingFragment newInstance() {
        if (fragment == null) {
            fragment = new UpLoadingFragment();
            Log.e("进入构建fragment", "进入构建fragment");
        }
        WeakReference<UpLoadingFragment> weakReference = new WeakReference<>(fragment);
        return weakReference.get();
    }

    /**
     * Lets the adapter call getCountListener on this fragment each time the list asks for its
     * count.
     */
    private WeakReference<UpLoadingFragment> thisWeakReference;
    /**
     * Host activity, told the number of selected batches; every use checks that it has not been
     * cleared.
     */
    private WeakReference<TransmissionActivity> parentWeakReference;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upLoadAdapter = new UpLoadAdapter();
        // The DAOs are built on the application context, so they do not hold the activity.
        upLoadImageDao = new UploadImageDao(getActivity().getApplicationContext());
        uploadBatchDao = new UploadBatchDao(getActivity().getApplicationContext());
        uploadVideoDao = new UploadVideoDao(getActivity().getApplicationContext());

        thisWeakReference = new WeakReference<>(this);

        parentWeakReference = new WeakReference<>((TransmissionActivity)getActivity());

        // getCurrentUser() must already hold a logged-in user, or this line throws. Every list query
        // below is filtered by this id.
        userId = ((SunnyApplication) getActivity().getApplication()).getCurrentUser().getUserId();
        // Same object as the application cast above, reached through the application context.
        mApp = (SunnyApplication)getActivity().getApplicationContext();
        sm = SyncManager.getInstance();

        // Registers for connectivity changes, which arrive as connectNet and disconnectNet.
        mApp.getMyReceiver().setFragmentNetChangeListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_up_loading, container,
                false);

        transmissionList = (ListView) view.findViewById(R.id.transmissionList);
        tv_empty = view.findViewById(R.id.tv_empty);

        initView();
        return view;
    }

    /**
     * Attaches the adapter and then fills the list. It runs from onCreateView, so each time the
     * view is rebuilt the list is fresh.
     */
    private void initView() {
        transmissionList.setAdapter(upLoadAdapter);

        uploadBatches.clear();
        uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
        Collections.reverse(uploadBatches);
        upLoadAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles between the list and the empty hint. It is driven by messages from getCountListener,
     * so the visibility change happens after the adapter's getCount call rather than inside it.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 means the list is empty and message 1 means it has rows; no other codes
            // are handled.
            switch (msg.what) {
                case 0:
                    // 列表为空
                    transmissionList.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);

                    break;

                case 1:
                    // 列表不为空
                    transmissionList.setVisibility(View.VISIBLE);
                    tv_empty.setVisibility(View.GONE);

                    break;
            }
        }
    };

    /**
     * Called from the adapter's getCount with the row count. 0 shows the empty hint and any other
     * value shows the list.
     */
    @Override
    public void getCountListener(int count) {
        if (count == 0) {
            mhandler.sendEmptyMessage(0);
        } else {
            mhandler.sendEmptyMessage(1);
        }
    }

    /**
     *  是否显示复选框
     */
    public void setShowCheck(boolean showCheck) {
        // Besides storing the flag, it reloads the batches from the database. getView reads
        // showCheck to show checkboxes and hide the state text and buttons.
        this.showCheck = showCheck;

        uploadBatches.clear();
        uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
        Collections.reverse(uploadBatches);
        upLoadAdapter.notifyDataSetChanged();
    }

    /**
     *  全选
     */
    public void setCheckAll(boolean checkAll){
        // Selecting all replaces batchIds with every loaded batch id, so the selection matches
        // exactly the batches now listed.
        this.checkAll = checkAll;
        if (this.checkAll) {
            batchIds.clear();
            // The count is pushed to the activity after each add. With 3 batches the activity
            // receives 1, 2 and then 3, and ends on the full size.
            for (int i=0; i<uploadBatches.size(); i++) {
                batchIds.add(uploadBatches.get(i).getId());
                if (parentWeakReference != null && parentWeakReference.get() != null) {
                    parentWeakReference.get().setChooseCount(batchIds.size());
                }
            }
        } else {
            batchIds.clear();
            if (parentWeakReference != null && parentWeakReference.get() != null) {
                parentWeakReference.get().setChooseCount(batchIds.size());
            }
        }

        upLoadAdapter.notifyDataSetChanged();
    }

    /**
     * Removes in place the batches that UploadBatch's equals and hashCode treat as the same,
     * keeping each first occurrence in its original order. The argument list itself is returned.
     */
    private List<UploadBatch> removeDuplicate(List<UploadBatch> list) {
        Set<UploadBatch> set = new LinkedHashSet<>();
        set.addAll(list);
        list.clear();
        list.addAll(set);

        return list;
    }



    /**
     * Draws one row per batch, with thumbnails, progress, failure text and pause or resume
     * controls. The click handlers act on the batch at the same position in a freshly reloaded
     * list.
     */
    public class UpLoadAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Each call also reports the size, which updates the empty hint by way of mhandler.
            if (thisWeakReference != null && thisWeakReference.get() != null) {
                thisWeakReference.get().getCountListener(uploadBatches.size());
            }

            return uploadBatches.size();
        }

        @Override
        public Object getItem(int arg0) {
            return uploadBatches.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id; no stable ids come from the batch.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            Holder holder = null;
            // View-holder pattern: views are looked up once when a row is inflated and cached in
            // the tag for recycled rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_upload, null);
                holder = new Holder();
                holder.ivImage1 = (ImageView) convertView.findViewById(R.id.ivImage1);
                holder.ivImage2 = (ImageView) convertView.findViewById(R.id.ivImage2);
                holder.ivImage3 = (ImageView) convertView.findViewById(R.id.ivImage3);
                holder.ivImage4 = (ImageView) convertView.findViewById(R.id.ivImage4);
                holder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.progressBar2);
                holder.ivBegin = (ImageView) convertView.findViewById(R.id.ivBegin);
                holder.ivPause = (ImageView) convertView.findViewById(R.id.ivPause);
                holder.tv_date_time1 = (TextView) convertView.findViewById(R.id.tv_date_time1);
                holder.tv_date_time2 = (TextView) convertView.findViewById(R.id.tv_date_time2);
                holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
                holder.tvPicToRight = (ImageView) convertView.findViewById(R.id.tvPicToRight);
                holder.tvPicNums = (TextView) convertView.findViewById(R.id.tvPicNums);
                holder.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.llError = (LinearLayout) convertView.findViewById(R.id.llError);
                holder.tvError = (TextView) convertView.findViewById(R.id.tvError);
                holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
                holder.cbChoose = (CheckBox) convertView.findViewById(R.id.cbChoose);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Final, so the checkbox and pause listeners below can capture this row's batch.
            final UploadBatch uploadBatch = uploadBatches.get(position);

            // Only growth batches set the title text and icon here.
            if(uploadBatch.getType() == UploadBatch.GROWTH){
                holder.name.setText("成长记");
                holder.ivIcon.setImageResource(R.drawable.chengzhang);
            }

            // 判断是否显示选择按钮
            if (showCheck) {
                holder.cbChoose.setVisibility(View.VISIBLE);
            } else {
                holder.cbChoose.setVisibility(View.GONE);
            }

            // The listener is attached before setChecked below. When a recycled row is re-checked
            // it fires for this row's batch, and the contains checks make repeated adds or removes
            // harmless.
            holder.cbChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        if (!batchIds.contains(uploadBatch.getId())) {
                            batchIds.add(uploadBatch.getId());

                            if (parentWeakReference != null && parentWeakReference.get() != null) {
                                TransmissionActivity transmissionActivity = parentWeakReference.get();
                                transmissionActivity.setChooseCount(batchIds.size());
                            }
                        }
                        Log.e("选中的position", batchIds.toString());

                    } else {
                        if (batchIds.contains(uploadBatch.getId())) {
                            batchIds.remove(uploadBatch.getId());

                            if (parentWeakReference != null && parentWeakReference.get() != null) {
                                TransmissionActivity transmissionActivity = parentWeakReference.get();
                                transmissionActivity.setChooseCount(batchIds.size());
                            }
                        }
                        Log.e("选中的position", batchIds.toString());
                    }
                }
            });


            // The checkbox state is taken from batchIds, so a selection survives scrolling and the
            // view recycling that comes with it.
            if (batchIds.contains(uploadBatch.getId())) {
                holder.cbChoose.setChecked(true);
            } else {
                holder.cbChoose.setChecked(false);
            }



            // 设置日期
            holder.tvDay.setText(StringUtils.getWeekDate(Long.parseLong(uploadBatch.getTime())));

            // 设置时间
            String[] strarray = StringUtils.getDateToString2(Long.parseLong(uploadBatch.getTime())).split(" ");
            // The batch time is parsed as a long. The formatted string is split on spaces: the
            // first part goes to the first label and the second part to the second, so at least
            // one space is needed.
            holder.tv_date_time1.setText(strarray[0]);
            holder.tv_date_time2.setText(strarray[1]);

            // 显示照片
            ArrayList<ImageInfo> images = upLoadImageDao.getImagesByBatchId(uploadBatch.getId());

            // 设置缩略图，最多四张或一张视频
            if (images.size() == 0 && uploadBatch.getIsVideo().equals("0")) {
                // Reached when the batch has no images and is not a video; every thumbnail, the
                // count and the play icon are hidden.
                holder.ivImage1.setVisibility(View.GONE);
                holder.ivImage2.setVisibility(View.GONE);
                holder.ivImage3.setVisibility(View.GONE);
                holder.ivImage4.setVisibility(View.GONE);
                holder.tvPicNums.setVisibility(View.GONE);
                holder.tvPicToRight.setVisibility(View.GONE);
                holder.ivPlay.setVisibility(View.GONE);
            } else if(images.size() == 1 || uploadBatch.getIsVideo().equals("1")){
                // Reached for exactly one image or for any video, whatever the image count. Only
                // the first thumbnail is shown.
                holder.ivImage1.setVisibility(View.VISIBLE);
                holder.ivImage2.setVisibility(View.GONE);
                holder.ivImage3.setVisibility(View.GONE);
                holder.ivImage4.setVisibility(View.GONE);
                holder.tvPicNums.setVisibility(View.GONE);
                holder.tvPicToRight.setVisibility(View.GONE);

                if (uploadBatch.getIsVideo().equals("1")) {
                    // 视频
                    holder.ivPlay.setVisibility(View.VISIBLE);

                    // A video's thumbnail comes from the VideoInfo image path and is loaded as a
                    // local file URI.
                    VideoInfo videoInfo = uploadVideoDao.getVideoByBatchId(uploadBatch.getId());
                    String url = videoInfo.getImagePath();
                    ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
                } else {
                    // 照片
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                    // Photo branch: the thumbnail is the first image's local path.
                    holder.ivPlay.setVisibility(View.GONE);
                    String url = images.get(0).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);
                }
            } else {
                if(images.size() == 2){
                    // With two or three images, one thumbnail is shown per image and the unused
                    // slots are hidden.
                    holder.ivImage1.setVisibility(View.VISIBLE);
                    holder.ivImage2.setVisibility(View.VISIBLE);
                    holder.ivImage3.setVisibility(View.GONE);
                    holder.ivImage4.setVisibility(View.GONE);
                    holder.tvPicNums.setVisibility(View.GONE);
                    holder.tvPicToRight.setVisibility(View.GONE);
                    holder.ivPlay.setVisibility(View.GONE);

                    String url = images.get(0).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);

                    String url2 = images.get(1).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url2, holder.ivImage2, SunnyApplication.defaultOptions);
                } else if(images.size() == 3){
                    holder.ivImage1.setVisibility(View.VISIBLE);
                    holder.ivImage2.setVisibility(View.VISIBLE);
                    holder.ivImage3.setVisibility(View.VISIBLE);
                    holder.ivImage4.setVisibility(View.GONE);
                    holder.tvPicNums.setVisibility(View.GONE);
                    holder.tvPicToRight.setVisibility(View.GONE);
                    holder.ivPlay.setVisibility(View.GONE);

                    String url = images.get(0).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);

                    String url2 = images.get(1).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url2, holder.ivImage2, SunnyApplication.defaultOptions);

                    String url3 = images.get(2).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url3, holder.ivImage3, SunnyApplication.defaultOptions);

                } else if(images.size() >=4){
                    // Four or more images fill all four slots with the first four images.
                    holder.ivImage1.setVisibility(View.VISIBLE);
                    holder.ivImage2.setVisibility(View.VISIBLE);
                    holder.ivImage3.setVisibility(View.VISIBLE);
                    holder.ivImage4.setVisibility(View.VISIBLE);
                    holder.ivPlay.setVisibility(View.GONE);

                    String url = images.get(0).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url, holder.ivImage1, SunnyApplication.defaultOptions);

                    String url2 = images.get(1).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url2, holder.ivImage2, SunnyApplication.defaultOptions);

                    String url3 = images.get(2).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url3, holder.ivImage3, SunnyApplication.defaultOptions);

                    String url4 = images.get(3).getLocalPath();
                    ImageLoader.getInstance().displayImage("file://" + url4, holder.ivImage4, SunnyApplication.defaultOptions);

                    // The total count shows only above four; with 7 images the label reads "7 张".
                    if (images.size() > 4) {
                        holder.tvPicNums.setVisibility(View.VISIBLE);
                        holder.tvPicToRight.setVisibility(View.VISIBLE);
                        holder.tvPicNums.setText(images.size() + " 张");
                    } else {
                        holder.tvPicNums.setVisibility(View.GONE);
                        holder.tvPicToRight.setVisibility(View.GONE);
                    }

                }
            }

            // 设置上传进度
            if (uploadBatch.getIsVideo().equals("0")) {
                // 图片

                holder.uploadProgress.setMax(images.size());
                // Images whose upload state equals 3 count as uploaded. With 5 images, 2 of them
                // in state 3, the text reads "已上传2/5" and the bar is at 2 of 5.
                int startProgress = 0;
                for (int i=0; i<images.size(); i++) {
                    if (images.get(i).getUpLoadState() == 3) {
                        startProgress ++;
                    }
                }

                holder.tvProgress.setText(" 已上传" + startProgress + "/" + images.size());
                // For the batch most recently reported through onProgress, a stored progress of -1
                // fills the bar to the image count once and then resets the field to 0, so later
                // draws go back to the counted value.
                if (batchId.equals(uploadBatch.getId())) {
                    if (progress == -1) {
                        holder.uploadProgress.setProgress(images.size());
                        progress = 0;
                    } else {
                        holder.uploadProgress.setProgress(startProgress);
                    }
                } else {
                    holder.uploadProgress.setProgress(startProgress);
                }

                // The failure row is hidden only while connected and not timed out. Otherwise it
                // shows the number of images not counted: 5 images with 2 uploaded reads "3
                // 张上传失败，请重试".
                if (connection && !lostBatchIds.contains(uploadBatch.getId())) {
                    Log.e("隐藏上传失败", "隐藏上传失败");
                    holder.llError.setVisibility(View.GONE);
                } else {
                    holder.tvError.setText((images.size()-startProgress) + " 张上传失败，请重试");
                    holder.llError.setVisibility(View.VISIBLE);
                }


            } else if (uploadBatch.getIsVideo().equals("1")){
                // 视频
                Log.e("开始进度条更新", uploadBatch.getTaskId());
                // Video progress is a percentage on a 0–100 bar, taken from progressMap by task
                // id. A task with no entry is drawn at 0.
                holder.uploadProgress.setMax(100);
                int startProgress = 0;

                // 异步进度条
                if (progressMap.get(uploadBatch.getTaskId()) != null) {
                    startProgress = progressMap.get(uploadBatch.getTaskId());
                }

                Log.e("视频进度条更新时的progress", uploadBatch.getTaskId() + ":" + startProgress);
                // A stored -1 marks a finished video upload and fills the bar to 100.
                if (startProgress == -1) {
                    // 视频上传完成
                    Log.e("小视频上传完成", "百分之百进度条");
                    holder.uploadProgress.setProgress(100);
                } else {
                    holder.uploadProgress.setProgress(startProgress);
                }

                holder.tvProgress.setText("已上传" + startProgress + "%");
                // Same failure rule as for photos, with a fixed message for videos.
                if (connection && !lostBatchIds.contains(uploadBatch.getId())) {
                    Log.e("隐藏上传失败", "隐藏上传失败");
                    holder.llError.setVisibility(View.GONE);
                } else {
                    holder.tvError.setText("小视频上传失败，请重试");
                    holder.llError.setVisibility(View.VISIBLE);
                }

            }

            // 设置开始暂停按钮
            Log.e("任务状态", uploadBatch.getUpLoadState() + "");

            // 根据用户选择全显示，全隐藏按钮
            if (showCheck) {
                // 显示复选框，全隐藏
                holder.tvState.setVisibility(View.GONE);
                // In selection mode the state text and both buttons are hidden for every row.
                holder.ivBegin.setVisibility(View.GONE);
                holder.ivPause.setVisibility(View.GONE);

            } else {
                // 隐藏复选框，按任务状态分
                if (uploadBatch.getUpLoadState() == UploadBatch.UPLOAD_STATE_WAIT) {
                    // 等待上传
                    holder.tvState.setText("等待上传");
                    // Waiting and uploading batches both show the pause button and hide the resume
                    // button; a paused batch shows the reverse.
                    holder.tvState.setVisibility(View.VISIBLE);
                    holder.ivBegin.setVisibility(View.GONE);
                    holder.ivPause.setVisibility(View.VISIBLE);

                } else if (uploadBatch.getUpLoadState() == UploadBatch.UPLOAD_STATE_UPLOADING) {
                    // 正在上传
                    holder.tvState.setText("正在上传");
                    holder.tvState.setVisibility(View.VISIBLE);
                    holder.ivBegin.setVisibility(View.GONE);
                    holder.ivPause.setVisibility(View.VISIBLE);
                } else if (uploadBatch.getUpLoadState() == UploadBatch.UPLOAD_STATE_PAUSE) {
                    // 暂停上传
                    holder.tvState.setVisibility(View.VISIBLE);
                    holder.ivBegin.setVisibility(View.VISIBLE);
                    holder.ivPause.setVisibility(View.GONE);
                    holder.tvState.setText("暂停上传");
                }
            }


            // Final copy, so the click handlers can switch this row's buttons and text straight
            // away without a full redraw.
            final Holder holder1 = holder;
            holder.ivBegin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Network type 0 gets a toast and nothing else; any other type resumes the
                    // batch.
                    if (mApp.getNetworkType() == 0) {
                        Toast.makeText(getActivity(), "网络错误，请链接网络", Toast.LENGTH_SHORT).show();
                    } else {
                        // The list is reloaded and reversed before the lookup, so position must
                        // still match the same batch in database order as when the row was drawn.
                        uploadBatches = uploadBatchDao.getUpLoadBatchs(userId);
                        Collections.reverse(uploadBatches);

                        final UploadBatch uploadBatch = uploadBatches.get(position);

                        // Removes the id from the timed-out set and posts a list reload (message
                        // 3).
                        recoverUpLoad(uploadBatch.getId());

                        // The state is saved as waiting before the batch object is handed to the
                        // engine, so the engine receives it already in that state.
                        uploadBatch.setUpLoadState(UploadBatch.UPLOAD_STATE_WAIT);
                        uploadBatchDao.changeBatchState(uploadBatch.getId(), UploadBatch.UPLOAD_STATE_WAIT);

                        sm.recoverUpLoad(uploadBatch);

                        holder1.ivBegin.setVisibility(View.GONE);
                        holder1.ivPause.setVisibility(View.VISIBLE);

                        holder1.tvState.setText("等待上传");
                    }

                }
            });

            holder.ivPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Photo batches pause at once. Video batches first show a confirmation dialog,
                    // because the message warns that the next upload starts over.
                    if (uploadBatch.getIsVideo().equals("0")) {
                        // 点击任何后状态都是暂停上传，可以重新开始上传
                        uploadBatches = uploadBatchDao.getUpLoadBatchs(userId);
                        Collections.reverse(uploadBatches);

                        final UploadBatch uploadBatch = uploadBatches.get(position);

                        // The paused state is saved, and then every task key tied to the batch is
                        // stopped: each image id, the video id, the batch id and the task id.
                        uploadBatch.setUpLoadState(UploadBatch.UPLOAD_STATE_PAUSE);
                        uploadBatchDao.changeBatchState(uploadBatch.getId(), UploadBatch.UPLOAD_STATE_PAUSE);

                        List<ImageInfo> images = upLoadImageDao.getImagesByBatchId(uploadBatch.getId());

                        for (int i=0; i<images.size(); i++) {
                            Log.e("移出图片任务id", images.get(i).getId() + "");
                            sm.stopTask(images.get(i).getId());
                        }

                        // 视频任务也一并停止
                        sm.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatch.getId()).getVideoId());
                        sm.stopTask(uploadBatch.getId());
                        sm.stopTask(uploadBatch.getTaskId());

                        holder1.ivBegin.setVisibility(View.VISIBLE);
                        holder1.ivPause.setVisibility(View.GONE);

                        holder1.tvState.setText("暂停上传");
                    } else if (uploadBatch.getIsVideo().equals("1")){
                        // alert and builder are fields, so the dialog's button listeners can reach
                        // the dialog to dismiss it.
                        alert = null;
                        builder = new AlertDialog.Builder(getActivity());
                        alert = builder.setIcon(R.drawable.icon_logo).setTitle("提示：")
                                .setMessage("暂停后下次上传视频需从头上传，是否继续？")
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                alert.dismiss();
                                            }
                                        })
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The confirm path repeats the photo pause steps on
                                                // a freshly reloaded list.
                                                alert.dismiss();

                                                // 点击任何后状态都是暂停上传，可以重新开始上传
                                                uploadBatches = uploadBatchDao.getUpLoadBatchs(userId);
                                                Collections.reverse(uploadBatches);

                                                final UploadBatch uploadBatch = uploadBatches.get(position);

                                                uploadBatch.setUpLoadState(UploadBatch.UPLOAD_STATE_PAUSE);
                                                uploadBatchDao.changeBatchState(uploadBatch.getId(), UploadBatch.UPLOAD_STATE_PAUSE);

                                                List<ImageInfo> images = upLoadImageDao.getImagesByBatchId(uploadBatch.getId());

                                                for (int i=0; i<images.size(); i++) {
                                                    Log.e("移出图片任务id", images.get(i).getId() + "");
                                                    sm.stopTask(images.get(i).getId());
                                                }

                                                // 视频任务也一并停止
                                                sm.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatch.getId()).getVideoId());
                                                sm.stopTask(uploadBatch.getId());
                                                sm.stopTask(uploadBatch.getTaskId());

                                                holder1.ivBegin.setVisibility(View.VISIBLE);
                                                holder1.ivPause.setVisibility(View.GONE);

                                                holder1.tvState.setText("暂停上传");
                                            }
                                        }).create();
                        alert.show();


                    }
                }
            });

            return convertView;
        }

        /**
         * Caches one row's views. Fields are filled once when the row is inflated and reused for
         * every batch the row shows later.
         */
        class Holder {
            private TextView tv_date_time1, tv_date_time2;
            private ImageView ivImage1, ivImage2, ivImage3, ivImage4;
            private ProgressBar uploadProgress;
            private ImageView ivBegin, ivPause;
            private TextView tvDay;
            private ImageView tvPicToRight;
            private TextView tvPicNums, tvProgress;
            private ImageView ivIcon;
            private LinearLayout llError;
            private TextView tvError;
            private TextView tvState;
            private CheckBox cbChoose;
            private TextView name;
            private ImageView ivPlay;
        }

    }

    /**
     * Shared by the video pause dialog and its button listeners; a new dialog replaces the old one
     * on each pause click.
     */
    private AlertDialog alert = null;
    private AlertDialog.Builder builder = null;

    /**
     * Runs list updates on the thread whose looper created it, so the upload and network callbacks
     * can post here instead of touching the list and adapter directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 follows a finished upload (progress -1): full reload plus
                // de-duplication.
                case 0:
                    // 刷新列表并去重
                    uploadBatches.clear();
                    uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
                    Collections.reverse(uploadBatches);

                    removeDuplicate(uploadBatches);
                    upLoadAdapter.notifyDataSetChanged();
                    Log.e("$$$$$$$$$$$$", "$$$$$$$$$$$$$$$");
                    break;

                // Message 1 is a photo progress step: it reloads so the uploaded counts drawn by
                // getView are current.
                case 1:
                    // 图片进度刷新列表
                    uploadBatches.clear();
                    uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
                    Collections.reverse(uploadBatches);
                    upLoadAdapter.notifyDataSetChanged();
                    break;

                // Timeout or disconnect: batches in state 1 are saved as 2, in the list in memory
                // too, so that they show the start button.
                case 2:
                    // 超时暂停按钮转换为开始按钮
                    try {
                        uploadBatches.clear();
                        uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
                        Collections.reverse(uploadBatches);

                        for (int i=0; i<uploadBatches.size(); i++) {
                            if (uploadBatches.get(i).getUpLoadState() == UploadBatch.UPLOAD_STATE_UPLOADING) {
                                uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(), UploadBatch.UPLOAD_STATE_PAUSE);
                                uploadBatches.get(i).setUpLoadState(UploadBatch.UPLOAD_STATE_PAUSE);
                            }
                        }

                        // The de-duplication runs after the state rewrite, so the states saved and
                        // the rows shown stay the same set of objects.
                        removeDuplicate(uploadBatches);
                        upLoadAdapter.notifyDataSetChanged();
                    }catch (Exception e) {
                        // Any failure while reloading or rewriting states is only logged, and the
                        // list keeps whatever it held.
                        Log.e("请求超时将暂停按钮转换为开始按钮时捕获异常", e.toString());
                    }

                    break;

                case 3:
                    // 超时之后恢复上传任务
                    uploadBatches.clear();
                    uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
                    Collections.reverse(uploadBatches);
                    upLoadAdapter.notifyDataSetChanged();
                    break;

                case 4:
                    // 视频进度条刷新
                    upLoadAdapter.notifyDataSetChanged();

                    break;
            }
        }
    };

    // 设置 上传完成进度
    @Override
    public void onProgress(UploadBatch batch, int newProgress) {
        Log.e("进入setProgress", "进入setProgress" + newProgress);
        // Ignores calls made before onCreate has built the adapter and DAOs.
        if (upLoadAdapter==null || upLoadImageDao==null || uploadBatchDao==null) {
            return;
        }

        // Stored for getView, which compares batchId with each row and checks progress for -1.
        progress = newProgress;
        batchId = batch.getId();

        try {
            // Blocks the calling thread for one second before the refresh is posted, so successive
            // calls on one thread are spaced at least a second apart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }

        // Video percentages are kept per task id. For both kinds, -1 triggers a de-duplicating
        // reload (message 0); any other value posts a video redraw (4) or a photo reload (1).
        if (batch.getIsVideo().equals("1")) {
            progressMap.put(batch.getTaskId(), newProgress);
            Log.e("进入小视频setProgress", batch.getTaskId() + ":" + String.valueOf(newProgress));
            if (newProgress == -1) {
                handler.sendEmptyMessage(0);
                return;
            } else {
                handler.sendEmptyMessage(4);
            }
        } else {
            if (newProgress == -1) {
                handler.sendEmptyMessage(0);
                return;
            } else {
                handler.sendEmptyMessage(1);
            }
        }

    }

    // 移除上传失败记录
    @Override
    public void finished(String id) {
        // Called when a batch completes, so its row no longer shows the failure state.
        lostBatchIds.remove(id);
    }

    // 网络断开后重新连接
    @Override
    public void connectNet() {
        Log.e("重新连上网络", "重新连上网络开始异步上传");
        // Set before the check below, so rows hide their failure state after reconnecting even
        // when the Wi-Fi-only rule stops the resume.
        connection = true;

        // Resumes on Wi-Fi (network type 1), or on any network when Wi-Fi-only upload is off. Paused
        // batches become state 1, and every batch, whatever its state, is handed back to the engine.
        if (!mApp.getWifiUpload() || mApp.getNetworkType() == 1) {
            uploadBatches.clear();
            uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
            Collections.reverse(uploadBatches);

            for (int i=0; i<uploadBatches.size(); i++) {
                // 重置状态
                if (uploadBatches.get(i).getUpLoadState() == UploadBatch.UPLOAD_STATE_PAUSE) {
                    uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(), UploadBatch.UPLOAD_STATE_UPLOADING);
                    uploadBatches.get(i).setUpLoadState(UploadBatch.UPLOAD_STATE_UPLOADING);
                }

                Log.e("重新连上网络恢复上传任务", "重新连上网络恢复上传任务" + uploadBatches.get(i).getId());
                // Each batch also posts one reload message through recoverUpLoad, so N batches
                // give N reloads.
                recoverUpLoad(uploadBatches.get(i).getId());
                sm.recoverUpLoad(uploadBatches.get(i));
            }
        }

        Log.e("重新连上网络", connection+"");
        // Redraws right away, so the connection flag takes effect without waiting for the posted
        // reloads.
        upLoadAdapter.notifyDataSetChanged();
    }

    // 网络断开
    @Override
    public void disconnectNet() {
        Log.e("进入传输列表网络断开", "进入传输列表网络断开");
        // 正在上传的任务转为暂停
        handler.sendEmptyMessage(2);

        // Every engine task stops before connection is cleared, and rows then show the failure
        // state.
        sm.stopAllTask();
        connection = false;

        // 重置状态
        uploadBatches.clear();
        uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
        Collections.reverse(uploadBatches);

        // Uploading batches are saved as paused here only in the database; the in-memory objects
        // get the new state when message 2 reloads the list.
        for (int i=0; i<uploadBatches.size(); i++) {
            if (uploadBatches.get(i).getUpLoadState() == UploadBatch.UPLOAD_STATE_UPLOADING) {
                uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(), UploadBatch.UPLOAD_STATE_PAUSE);
            }
        }

        // Dedupes the reloaded list before the adapter redraw.
        removeDuplicate(uploadBatches);
        upLoadAdapter.notifyDataSetChanged();
    }

    // 上传请求超时
    @Override
    public synchronized void onBadNetState(UploadBatch uploadBatch) {
        // Synchronized so that timeouts reported at the same time add to lostBatchIds one at a
        // time. The task is stopped by task id, the batch is marked as failed, and message 2 turns
        // uploading batches into paused ones.
        Log.e("进入传输列表界面请求超时", "进入传输列表界面请求超时");
        sm.stopTask(uploadBatch.getTaskId());
        lostBatchIds.add(uploadBatch.getId());

        handler.sendEmptyMessage(2);
    }

    // 网络恢复后移除请求超时记录，重新上传
    @Override
    public void recoverUpLoad(String id) {
        Log.e("重新上传", "重新上传");
        // Clears the timed-out mark for the batch and posts a reload (message 3).
        lostBatchIds.remove(id);
        handler.sendEmptyMessage(3);
    }

    // 按钮控制上传任务
    public void stop() {

        // Pauses every selected batch found in the loaded list: its tasks are stopped under every
        // key, and the paused state is set on the object and saved. Selected ids that are not in
        // the list are skipped.
        if (batchIds.size() > 0) {
            for (int i=0; i<batchIds.size(); i++) {
                for (int k=0; k<uploadBatches.size(); k++) {
                    if (uploadBatches.get(k).getId().equals(batchIds.get(i))) {
                        List<ImageInfo> images = upLoadImageDao.getImagesByBatchId(batchIds.get(i));
                        Log.e("移出图片任务数量", images.size() +"张");
                        for (int j=0; j<images.size(); j++) {

                            Log.e("移出图片任务id", images.get(j).getId() + "");
                            sm.stopTask(images.get(j).getId());
                        }

                        sm.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatches.get(k).getId()).getVideoId());
                        sm.stopTask(uploadBatches.get(k).getTaskId());
                        sm.stopTask(uploadBatches.get(k).getId());
                        uploadBatches.get(k).setUpLoadState(UploadBatch.UPLOAD_STATE_PAUSE);
                        uploadBatchDao.changeBatchState(uploadBatches.get(k).getId(), UploadBatch.UPLOAD_STATE_PAUSE);
                    }
                }
            }
        }

        // Redraws even when nothing is selected.
        upLoadAdapter.notifyDataSetChanged();
    }

    @Override
    public void setDeleteListener() {
        // Stops the engine tasks of each selected batch found in the list, then deletes that id
        // from the database whether or not it was found.
        if (batchIds.size() > 0) {
            for (int i=0; i<batchIds.size(); i++) {
                for (int k=0; k<uploadBatches.size(); k++) {
                    if (uploadBatches.get(k).getId().equals(batchIds.get(i))) {
                        ArrayList<ImageInfo> imageInfos = upLoadImageDao.getImagesByBatchId(uploadBatches.get(k).getId());
                        for (int j=0; j<imageInfos.size(); j++) {
                            sm.stopTask(imageInfos.get(j).getId());
                        }

                        sm.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatches.get(k).getId()).getVideoId());
                        sm.stopTask(uploadBatches.get(k).getId());
                        sm.stopTask(uploadBatches.get(k).getTaskId());
                    }
                }

                uploadBatchDao.deleteBatch(batchIds.get(i));
            }

            // After the deletes the list is rebuilt from the database, so removed batches drop
            // out.
            uploadBatches.clear();
            uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
            Collections.reverse(uploadBatches);

            if (uploadBatches.size() == 0) {

            }

            // Leaves selection mode; getView reads these flags, so the next redraw hides the
            // checkboxes.
            showCheck = false;
            checkAll = false;

            upLoadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference lets the next newInstance build a new fragment instead of
        // returning this destroyed one.
        fragment = null;
        super.onDestroy();
    }
}
