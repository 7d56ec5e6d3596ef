/*
 * Describes one video for upload: its local file, cover image, digest, size, length and upload
 * state. It is Serializable only, so it travels between components as a Serializable extra rather
 * than a Parcelable.
 */
package com.elneto.sunny.bean;

import java.io.Serializable;

/**
 * 视频信息(upload_video 表)
 */
public class VideoInfo implements Serializable {

	/**
	 * Java serialization checks this value when reading an object back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * String fields start empty rather than null, so a fresh object returns empty text from every
	 * string getter.
	 */
	private String videoId = "";
	private String batchId = "";
	private String localPath = "";
	/**
	 * Integer fields start at 0, the same as upLoadState below.
	 */
	private int uploadType;
	// entity_id 列
	private String itemId = "";
	private int upLoadState;
	private String videoName = "";
	private String md5 = "";
	/**
	 * Size is kept as text here, unlike the integer size in ImageInfo.
	 */
	private String size = "";
	// 封面图片
	private String imagePath = "";
	// 时长(秒)
	private String length = "";

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getUploadType() {
		return uploadType;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public int getUpLoadState() {
		return upLoadState;
	}

	public void setUpLoadState(int upLoadState) {
		this.upLoadState = upLoadState;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}
}
