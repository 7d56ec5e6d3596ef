/*
 * Plain data for one parent of a child; the fields are package-private, with getters only for the
 * relation, photo URL and gender.
 */
package com.elneto.sunny.bean;

/**
 * 宝宝的家长信息, 字段由 ChildInfo.parse 直接填写
 */
public class ParentInfo {

	String mtype;
	String url;
	// 1/3/5 父系, 2/4/6 母系, 7 按性别
	int mRelation;
	String parentName;
	String parentPhone;
	String mId;
	int friend_apply_status;
	String mUserStatus;
	String mRelationName;
	// 0 男
	int gender;

	public int getmRelation() {
		return mRelation;
	}

	public String getUrl() {
		return url;
	}

	public int getGender() {
		return gender;
	}
}
