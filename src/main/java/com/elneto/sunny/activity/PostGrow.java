/*
 * Collects a growth-record post and hands it to SyncManager.postGrow for background upload, then
 * closes. The post holds a note, height, weight, place, public flag, target children, audio clips,
 * and either images or one short video. A video path in the launch intent switches the screen to
 * video mode and hides image adding. Otherwise images come from ImageSourcePopupWindow, by camera
 * or the photo picker, and return through onActivityResult, which also receives the chosen place.
 * Audio clips live in the audios list shared with LocalAudioAdapter and AudioPopupWindow. Child
 * checkboxes are built in the same order as children, and send maps them back by index.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.adapter.LocalAudioAdapter;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.bean.VideoInfo;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.utils.DensityUtil;
import com.elneto.sunny.utils.ImageUtils;
import com.elneto.sunny.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布成长记: 文字、身高体重、图片(拍照/相册)或小视频、录音、地点、是否公开、所属宝宝;
 * 发送后交给 SyncManager 在后台上传
 */
public class PostGrow extends BaseActivity {
    /** 最多可选图片数 */
    public static final int MAX_PIC = 9;
    /**
     * Must differ from ImageSourcePopupWindow's request codes, because onActivityResult tells
     * results apart by request code alone.
     */
    static final int REQUEST_CODE_PLACE = 20;

    private EditText noteEdit, heightEdit, weightEdit;
    private TextView placeTxt;
    private CheckBox publicBox;
    private LinearLayout imgsLayout, childrenLayout;
    private ImageView audioBtn;
    private ImageSourcePopupWindow mImageSourcePop;
    /**
     * Images to post, kept as one list object that is refilled in place and drawn by showImgs.
     */
    private ArrayList<ImageInfo> imgs = new ArrayList<ImageInfo>();
    /**
     * Recorded clips, shared with audioAdapter and the AudioPopupWindow instances that record into
     * it or play from it.
     */
    private ArrayList<AudioInfo> audios = new ArrayList<AudioInfo>();
    private LocalAudioAdapter audioAdapter;
    /**
     * Checkbox i in childrenLayout stands for children.get(i).
     */
    private List<ChildInfo> children;
    /**
     * A non-null videoPath means video mode; all three values come from the launch intent.
     */
    private String videoPath, videoImage, videoTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_grow);
        noteEdit = (EditText) findViewById(R.id.post_note);
        heightEdit = (EditText) findViewById(R.id.post_height);
        weightEdit = (EditText) findViewById(R.id.post_weight);
        placeTxt = (TextView) findViewById(R.id.post_place);
        publicBox = (CheckBox) findViewById(R.id.post_public);
        imgsLayout = (LinearLayout) findViewById(R.id.post_imgs);
        childrenLayout = (LinearLayout) findViewById(R.id.post_children);
        audioBtn = (ImageView) findViewById(R.id.post_audio);

        videoPath = getIntent().getStringExtra("videoPath");
        videoImage = getIntent().getStringExtra("videoImage");
        videoTime = getIntent().getStringExtra("videoTime");
        if (videoPath != null) {
            // 小视频: 只显示封面, 不能再加图片
            findViewById(R.id.post_add_img).setVisibility(View.GONE);
            ImageView cover = (ImageView) findViewById(R.id.post_video);
            cover.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + videoImage, cover, SunnyApplication.defaultOptions);
        }
        // The popup is given the nine-image cap and the imgs list it works with.
        mImageSourcePop = new ImageSourcePopupWindow(this, imgsLayout, MAX_PIC, "添加图片");
        mImageSourcePop.setSelectedImgs(imgs);

        audioAdapter = new LocalAudioAdapter(this, audios);
        GridView audioGrid = (GridView) findViewById(R.id.post_audios);
        audioGrid.setAdapter(audioAdapter);
        audioGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the player for the tapped clip; position indexes into audios.
                new AudioPopupWindow(PostGrow.this, audios, audioAdapter, AudioPopupWindow.FROM_PLAY, position,
                        audioBtn).showPopupWindow(audioBtn);
            }
        });

        // 所属宝宝, 默认选中当前宝宝
        children = getCurrentUser().getChildren();
        // Used only to pre-check the active child; it and every child id must be non-null for the
        // equals below.
        ChildInfo current = getApp().getCurrentChild();
        for (ChildInfo child : children) {
            CheckBox box = new CheckBox(this);
            box.setText(child.getName());
            box.setChecked(child.getId().equals(current.getId()));
            // Boxes are added in list order with nothing else in the layout, which keeps the index
            // mapping that send relies on.
            childrenLayout.addView(box);
        }
    }

    /** 添加图片: 拍照或从相册选择 */
    public void addImg(View view) {
        // Blocks the popup once nine images are held, for example after nine camera shots.
        if (imgs.size() >= MAX_PIC) {
            Toast.makeText(this, "最多只能选择" + MAX_PIC + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        mImageSourcePop.showAtLocation(imgsLayout, Gravity.BOTTOM, 0, 0);
    }

    /** 录音 */
    public void addAudio(View view) {
        new AudioPopupWindow(this, audios, audioAdapter, AudioPopupWindow.FROM_RECORD, 0, audioBtn)
                .showPopupWindow(audioBtn);
    }

    public void choosePlace(View view) {
        startActivityForResult(new Intent(this, ChoosePlaceActivity.class), REQUEST_CODE_PLACE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns change nothing and skip the redraw.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_CAMERA) {
            File f = mImageSourcePop.getCameraFile();
            // A camera result only counts if the file was actually written.
            if (f != null && f.exists()) {
                ImageInfo img = new ImageInfo();
                img.setLocalPath(f.getAbsolutePath());
                imgs.add(img);
            }
        } else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_LOCAL) {
            ArrayList<ImageInfo> list = data.getParcelableArrayListExtra("selectedImgs");
            // The picker returns its full selection, so that selection replaces imgs instead of
            // being appended. Clearing and refilling keeps the same list object that was handed to
            // the popup.
            imgs.clear();
            imgs.addAll(list);
        } else if (requestCode == REQUEST_CODE_PLACE) {
            placeTxt.setText(data.getStringExtra("placeName"));
        }
        // Runs after every OK result, including a place result, where it just redraws the same
        // images.
        showImgs();
    }

    private void showImgs() {
        // Rebuilds the strip from scratch so that removed or replaced images disappear.
        imgsLayout.removeAllViews();
        // Converts 70 dp to pixels for square thumbnails.
        int size = DensityUtil.dip2px(this, 70);
        for (ImageInfo img : imgs) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgsLayout.addView(iv, new LinearLayout.LayoutParams(size, size));
            ImageLoader.getInstance().displayImage(img.getPrefixLocalPath(), iv, SunnyApplication.defaultOptions);
        }
    }

    /** 发送: 生成成长记交给 SyncManager 上传 */
    public void send(View view) {
        GrowDetail detail = new GrowDetail();
        // Walks the boxes and children together by index, which depends on the layout order set up
        // in onCreate.
        for (int i = 0; i < children.size(); i++) {
            if (((CheckBox) childrenLayout.getChildAt(i)).isChecked()) {
                detail.getChildren().add(children.get(i));
            }
        }
        // At least one child must be chosen; otherwise nothing is sent.
        if (!detail.hasChild()) {
            Toast.makeText(this, "请选择宝宝", Toast.LENGTH_SHORT).show();
            return;
        }
        detail.setNote(noteEdit.getText().toString().trim());
        detail.setHeight(heightEdit.getText().toString().trim());
        detail.setWeight(weightEdit.getText().toString().trim());
        detail.setPosition(placeTxt.getText().toString());
        detail.setPublic(publicBox.isChecked());
        // The post time is the local time at send, formatted with StringUtils.DATE_TIME_FORMAT.
        detail.setPublicTime(new SimpleDateFormat(StringUtils.DATE_TIME_FORMAT).format(new Date()));
        detail.getAudios().addAll(audios);
        // String form of the video flag, which postGrow takes in addition to detail.setIsVideo.
        String isVideo = "0";
        if (videoPath != null) {
            VideoInfo video = new VideoInfo();
            // A fresh temporary file name from ImageUtils serves as the video id.
            video.setVideoId(ImageUtils.getTempFileName());
            video.setLocalPath(videoPath);
            video.setImagePath(videoImage);
            video.setLength(videoTime);
            // Size in bytes from File.length, stored as text; it reads 0 if the file is missing.
            video.setSize(String.valueOf(new File(videoPath).length()));
            video.setUploadType(2);
            detail.setVideoInfo(video);
            detail.setVideoPath(videoPath);
            detail.setVideoImg(videoImage);
            detail.setIsVideo(1);
            isVideo = "1";
        } else {
            // Images are attached only in picture mode; in video mode any entries in imgs are
            // ignored.
            detail.setImgs(imgs);
        }
        // The post goes to SyncManager as an UPLOAD_POST batch for the current user, and the
        // screen closes without waiting for the upload.
        SyncManager.getInstance().postGrow(detail, getCurrentUser().getUserId(), null, null, UploadBatch.UPLOAD_POST, null, null, isVideo);
        MainActivity.isPost = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalAudioAdapter.onPause();
    }

    public void back(View view) {
        finish();
    }
}
