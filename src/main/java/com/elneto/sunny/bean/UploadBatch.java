/*
 * Describes one pending upload job, such as an album or log, a growth record or a notice selected
 * by type, together with its text, media lists and progress counters. Fields shared with the
 * upload work are read and written only through synchronized methods, so a value set on one thread
 * is seen by another: post state, upload state, the images still to upload, the planned count and
 * the uploaded count. All other fields use plain accessors. The constant groups match the values
 * documented on type, postType and postState, and name the stages of upLoadState.
 */
package com.elneto.sunny.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UploadBatch implements Serializable {

	public static final int ALBUM = 1;	//写日志/ 上传专辑
	public static final int GROWTH = 2;	//写温馨成长记
	public static final int NOTICE = 3;	//写通知/评论
	
	/**
	 * Values for postType, matching its field comment: 1 posts new content, 2 edits existing
	 * content.
	 */
	public static final int UPLOAD_POST = 1;
	public static final int UPLOAD_EDIT = 2;
	
	/**
	 * Values for postState; a new object starts at 0, which is NOTREADY.
	 */
	public static final int UPLOAD_POST_STATE_NOTREADY = 0;
	public static final int UPLOAD_POST_STATE_READY = 1;
	
	/**
	 * Stages for upLoadState, from 0 to 3; because an int field starts at 0, a new batch begins in
	 * UPLOAD_STATE_WAIT.
	 */
	public static final int UPLOAD_STATE_WAIT = 0;
	public static final int UPLOAD_STATE_UPLOADING = 1;
	public static final int UPLOAD_STATE_PAUSE = 2;
	public static final int UPLOAD_STATE_FINISH = 3;
	private String id;
	private int type;
	private String entityId;
	private String time;
	private String user;
	private String classId;
	private int postType;	//1：发布     2：编辑
	private String taskId;
	
	private String title;
	private String content;
	private String alarmTime;
	private int replyType;
	private boolean chooseState=false;
	/**
	 * Video files to upload, held as ImageInfo objects; the list starts empty.
	 */
	private ArrayList<ImageInfo> needUploadVideos=new ArrayList<ImageInfo>();
	public ArrayList<ImageInfo> getNeedUploadVideos() {
		return needUploadVideos;
	}


	public void setNeedUploadVideos(ArrayList<ImageInfo> needUploadVideos) {
		this.needUploadVideos = needUploadVideos;
	}
	private int isShow;
	public int getIsShow() {
		return isShow;
	}


	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}
	public VideoInfo videoInfo;
	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	private String isOpen;
	public String getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}

	private String childrenIds;
	private String height;
	private String weight;
	private String position;
	private String isVideo;
	private String publicTime;
	private int noticeType;
	private int postState; // 0: 未就绪  1:就绪
	/**
	 * audioInfos and images start as empty lists, so their getters do not return null unless a
	 * setter passes null.
	 */
	private ArrayList<AudioInfo> audioInfos=new ArrayList<AudioInfo>();
	private ArrayList<ImageInfo> images=new ArrayList<ImageInfo>();
	public ArrayList<AudioInfo> getAudioInfos() {
		return audioInfos;
	}


	public void setAudioInfos(ArrayList<AudioInfo> audioInfos) {
		this.audioInfos = audioInfos;
	}


	public ArrayList<ImageInfo> getImages() {
		return images;
	}


	public void setImages(ArrayList<ImageInfo> images) {
		this.images = images;
	}
	private int upLoadState;
	/**
	 * Unlike images, this starts null and stays null until setNeedUploadImgs is called.
	 */
	private ArrayList<ImageInfo> needUploadImgs;
	/**
	 * needUpload is the planned number of files and uploadedNum the number done, so a caller can
	 * compare getUploadedNum() with getNeedUpload(), for example 3 of 5.
	 */
	private int needUpload;
	private int uploadedNum;

    public UploadBatch(){
    	
    }
	/**
	 * Sets only the identifying fields; the text, media, state and counter fields keep their
	 * defaults.
	 */
	public UploadBatch(String id, int type, String entityId, String time,
			String user, String classId, int postType, String taskId) {
		super();
		this.id = id;
		this.type = type;
		this.entityId = entityId;
		this.time = time;
		this.user = user;
		this.classId = classId;
		this.postType = postType;
		this.taskId = taskId;
		this.uploadedNum = 0;
	}
	public String getChildrenIds() {
		return childrenIds;
	}


	public void setChildrenIds(String childrenIds) {
		this.childrenIds = childrenIds;
	}


	public String getHeight() {
		return height;
	}


	public void setHeight(String height) {
		this.height = height;
	}


	public String getWeight() {
		return weight;
	}


	public void setWeight(String weight) {
		this.weight = weight;
	}


	public String getPosition() {
		return position;
	}


	public void setPosition(String position) {
		this.position = position;
	}


	public String getIsVideo() {
		return isVideo;
	}


	public void setIsVideo(String isVideo) {
		this.isVideo = isVideo;
	}
	
	/**
	 * The lock covers reading the field only: the returned list is the stored object itself, so
	 * later changes to its contents happen outside the lock.
	 */
	public synchronized ArrayList<ImageInfo> getNeedUploadImgs() {
		return needUploadImgs;
	}


	public String getPublicTime() {
		return publicTime;
	}


	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
	}


	public int getNoticeType() {
		return noticeType;
	}


	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}


	public synchronized int getPostState() {
		return postState;
	}


	public synchronized void setPostState(int postState) {
		this.postState = postState;
	}


	public synchronized void setNeedUploadImgs(ArrayList<ImageInfo> needUploadImgs) {
		this.needUploadImgs = needUploadImgs;
	}
	
	public synchronized void setNeedUpload(int needUpload) {
		this.needUpload = needUpload;
	}
	
	/**
	 * Runs under the object's lock, so two threads calling it at once each add one and neither
	 * increment is lost.
	 */
	public synchronized void changeUploadedNum() {
		uploadedNum++;
	}
	
	public synchronized int getNeedUpload() {
		return needUpload;
	}
	
	

	/**
	 * Synchronized like changeUploadedNum, so another thread reads the current count.
	 */
	public synchronized int getUploadedNum() {
		return uploadedNum;
	}
    



	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}
   
	public int getReplyType() {
		return replyType;
	}

	public void setReplyType(int replyType) {
		this.replyType = replyType;
	}

	
	/**
	 * false until set; the name suggests a selection mark, but nothing in this class reads it.
	 */
	public boolean getChooseState() {
		return chooseState;
	}

	public void setChooseState(boolean chooseState) {
		this.chooseState = chooseState;
	}

	/**
	 * Synchronized like setUpLoadState, so a stage change made on one thread is visible to another
	 * thread that reads it.
	 */
	public synchronized int getUpLoadState() {
		return upLoadState;
	}

	public synchronized void setUpLoadState(int upLoadState) {
		this.upLoadState = upLoadState;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getPostType() {
		return postType;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}
	
}
