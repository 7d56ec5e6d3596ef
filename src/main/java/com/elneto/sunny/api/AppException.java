/*
 * Checked exception for failed network calls; it is made only through the static factories,
 * because both constructors are private.
 */
package com.elneto.sunny.api;

/**
 * 网络访问异常: 网络错误或HTTP错误
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	private AppException(String message) {
		super(message);
	}

	private AppException(Exception excp) {
		super(excp);
	}

	/**
	 * Used for a status that is not a success; the message reads, for example, HTTP 404.
	 */
	public static AppException http(int code) {
		return new AppException("HTTP " + code);
	}

	public static AppException http(Exception e) {
		return new AppException(e);
	}

	public static AppException network(Exception e) {
		return new AppException(e);
	}
}
