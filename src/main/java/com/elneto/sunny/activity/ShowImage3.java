/*
 * Variant of the ShowImage viewer that loads each page from the image's server URL instead of its
 * local file.
 */
package com.elneto.sunny.activity;

import com.elneto.sunny.bean.ImageInfo;

/**
 * 查看成长记录的网络图片: 左右滑动, 从点击的那张开始(没有给出时为第一张), 点击图片返回
 */
public class ShowImage3 extends ShowImage {

	@Override
	protected String uriOf(ImageInfo image) {
		return image.getUrl();
	}
}
