/*
 * Builds version details from one JSON object; only version_code is required.
 */
package com.elneto.sunny.bean;

import org.json.JSONObject;

/**
 * 版本信息(version/getSunny)
 */
public class AppInfo {

	private int versionCode;
	private String version;
	// "0" 可选升级, "1" 强制升级
	private String remark;
	private String download;
	private String info;
	// 字节
	private double size;

	public static AppInfo parse(JSONObject json) throws Exception {
		AppInfo app = new AppInfo();
		// getInt throws when version_code is missing or not a number, so a reply without it fails
		// to parse.
		app.versionCode = json.getInt("version_code");
		app.version = json.optString("version");
		// A missing remark counts as an optional update.
		app.remark = json.optString("remark", "0");
		app.download = json.optString("download");
		app.info = json.optString("info");
		// A missing size becomes 0.
		app.size = json.optDouble("size", 0);
		return app;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersion() {
		return version;
	}

	public String getRemark() {
		return remark;
	}

	public String getDownload() {
		return download;
	}

	public String getInfo() {
		return info;
	}

	public double getSize() {
		return size;
	}
}
