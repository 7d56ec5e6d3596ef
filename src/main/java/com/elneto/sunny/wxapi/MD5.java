/*
 * Hashes a file's bytes with MD5 in 8 KB chunks and returns 32 lowercase hex characters, or an
 * empty string if opening or reading fails.
 */
package com.elneto.sunny.wxapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	/**
	 * 文件内容的MD5, 小写十六进制; 读取失败返回空串
	 */
	public static String getFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff gives a value from 0 to 255, and %02x pads it to two digits, so 10
				// prints as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					// Any failure on close is dropped, so it cannot replace the result already
					// being returned.
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
