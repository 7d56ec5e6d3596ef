/*
 * Parses a server reply into its code, its message and the raw entity value, which the caller
 * reads as an object, an array or a plain value.
 */
package com.elneto.sunny.api;

import org.json.JSONObject;

/**
 * 接口返回结果: {"code":"...","message":"...","entity":...}
 */
public class Result {

	private String code;
	private String message;
	// 原始JSON值: JSONObject, JSONArray 或普通值
	public Object entity;

	public static Result parse(String json) throws Exception {
		// Throws when the text is not a JSON object.
		JSONObject jo = new JSONObject(json);
		Result result = new Result();
		// A missing code becomes an empty string rather than null.
		result.code = jo.optString("code");
		result.message = jo.optString("message", "");
		Object entity = jo.opt("entity");
		// A JSON null entity is stored as Java null, so callers need only a null check.
		result.entity = (entity == JSONObject.NULL) ? null : entity;
		return result;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "code: " + code + ", message: " + message + ", entity: " + entity;
	}
}
