/*
 * Holds the login session id, which starts as an empty string and resets to one.
 */
package com.elneto.sunny.bean;

/**
 * 登录会话, 退出时原地清空
 */
public class Session {

	private String sid = "";

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void clear() {
		sid = "";
	}
}
