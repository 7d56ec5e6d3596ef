/*
 * Holds one user who liked a post: an id, a display name and a portrait URL, built from JSON
 * objects by parse.
 */
package com.elneto.sunny.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeInfo implements Serializable{
	String imgUrl;
	String mName;
	String likeId;
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getLikeId() {
		return likeId;
	}
	public void setId(String likeId){
		this.likeId = likeId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	
	/**
	 * Each array element must be a JSON object; missing keys leave that field null, and an empty
	 * array gives an empty list.
	 */
	public static List<LikeInfo> parse(JSONArray j) throws Exception {
		List<LikeInfo> like=new ArrayList<LikeInfo>();
		for (int i = 0; i < j.length(); i++) {
   		    LikeInfo likeInfo = new LikeInfo();
   		    JSONObject l = j.getJSONObject(i);
			if (l.has("user_id")) {
				likeInfo.likeId = l.getString("user_id");
			}
			if (l.has("name")) {
				likeInfo.mName = l.getString("name");
			}
			if (l.has("user_portrait")) {
				likeInfo.imgUrl = l.getString("user_portrait");
			}
			like.add(likeInfo);
		}
		return like;		
	}
}
