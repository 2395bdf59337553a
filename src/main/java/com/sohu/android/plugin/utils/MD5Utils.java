package com.sohu.android.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	public static String MD5(String text) {
		return hexdigest32(text);
	}

	/**
	 * @return the 32 character lower-case hex MD5 of the UTF-8 text
	 */
	public static String hexdigest32(String text) {
		MessageDigest digest = newDigest();
		try {
			return toHex(digest.digest(text.getBytes("utf-8")));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String MD5File(File file) throws IOException {
		MessageDigest digest = newDigest();
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
		return toHex(digest.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
