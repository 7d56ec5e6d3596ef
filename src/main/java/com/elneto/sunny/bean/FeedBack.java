/*
 * Holder for one feedback entry: the contact, the text and the images to attach.
 */
package com.elneto.sunny.bean;

import java.util.ArrayList;

/**
 * 意见反馈
 */
public class FeedBack {

	/**
	 * Public and created empty, so callers add images to it directly and it is not null unless
	 * reassigned.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();

	private String contact;
	private String content;

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
