/*
 * One album folder: its display name, its directory path and the images it holds.
 */
package com.elneto.sunny.bean;

import java.util.List;

/**
 * 相册文件夹
 */
public class PhotoFloder {

	private String name;
	private String dirPath;
	/**
	 * Kept by reference; setPhotoList does not copy the list.
	 */
	private List<ImageInfo> photoList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public List<ImageInfo> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<ImageInfo> photoList) {
		this.photoList = photoList;
	}
}
