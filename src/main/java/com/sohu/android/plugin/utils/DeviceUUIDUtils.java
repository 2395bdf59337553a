/*
 * Produces two stable per-install identifiers, GUDID and GUSID. Each public getter first reads a
 * stored value through KVManager and resolves a new one only when that value is empty. GUDID comes
 * from the telephony device id. GUSID comes from the subscriber id, with the storage card CID as a
 * second source. Either is replaced by a random UUID when it fails the checks. The result is
 * cached in a static field for the process and written back, so later calls and later runs get the
 * same string.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sohu.android.plugin.keyvalue.KVManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * Description: 用于获取设备UUID的工具类。<br>
 */
public class DeviceUUIDUtils {

	/**
	 * Cached after the first resolve, including a generated UUID, so at most one random device
	 * value is made per process.
	 */
	private static String deviceId;

	private static String subscriberId;


	/**
	 * Only digits and upper-case 'A' to 'F' pass; a lower-case hex letter fails.
	 */
	private static boolean isValidHex(final String deviceId) {
		for (int i = 0, len = deviceId.length(); i < len; i++) {
			char ch = deviceId.charAt(i);
			if (!((ch >= '0' && ch <= '9')
					|| (ch >= 'A' && ch <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	private static String resolveDeviceId(Context context) {
		if (deviceId != null) {
			return deviceId;
		}
		try {
			TelephonyManager mgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException, for example when the phone-state permission is missing, is
			// caught and leaves deviceId null. A null id then fails validation.
			deviceId = mgr.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The device id must pass the shape check shared with subscriber ids and also the
		// upper-case hex check. The shape check needs 14 or 15 single-byte characters, not all the
		// same before the last.
		boolean idIsInvalid = !isValidSubscriberId(deviceId);
		if (!idIsInvalid) {
			idIsInvalid = !isValidHex(deviceId);
		}
		if (idIsInvalid) {
			deviceId = UUID.randomUUID().toString();
		}

		return deviceId;
	}

	private static String resolveSubscriberId(Context context) {
		if (subscriberId != null) {
			return subscriberId;
		}
		try {
			TelephonyManager mgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = mgr.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isValidSubscriberId(subscriberId)) {
			//获取不到有效的IMSI时，读取存储卡的CID（必须为32个字符），否则生成随机UUID

			String sdCardCid = readCid();
			// The CID must be exactly 32 characters. A null line, an unreadable file or any other
			// length falls back to a random UUID.
			if(TextUtils.isEmpty(sdCardCid) || sdCardCid.length() != 32){
				subscriberId = UUID.randomUUID().toString();
			}else{
				subscriberId = sdCardCid;
			}
		}

		return subscriberId;
	}

	private static String readSdCardCid(int index) throws IOException{
		String CID_PATH_FORMAT = "/sys/block/mmcblk%d/device/cid";
		// Only the first line is read. The format takes the block device index, which readCid
		// passes as 0 or 1.
		BufferedReader in = new BufferedReader(new FileReader(String.format(CID_PATH_FORMAT, index)));
		try {
			return in.readLine();
		} finally {
			in.close();
		}
	}

	private static String readCid(){
		String cid = null;
		try{
			// The second device is tried only when reading the first throws. If the first device
			// reads fine but gives an unusable line, the second is not tried.
			cid = readSdCardCid(0);
		}catch (IOException exce){
			try{
				cid = readSdCardCid(1);
			}catch (IOException sdcard1Exce){
			}
		}
		return cid;

	}

	private static  boolean isValidSubscriberId(String subscriberId) {

		if (TextUtils.isEmpty(subscriberId))
			return false;

		if (subscriberId.length()!=14 && subscriberId.length() != 15)
			return false;

		// getBytes uses the default charset, so a byte count different from the character count
		// means a multi-byte character, and the id is rejected.
		byte[] bytes = subscriberId.getBytes();
		if (bytes != null)
		{
			if (bytes.length != subscriberId.length()) // 存在多字节字符
				return false;
		}
		else
			return false;

		char cha = subscriberId.charAt(0);
		String temp = subscriberId.substring(0, subscriberId.length() - 1);
		// Every copy of the first character is removed from all but the last character. So
		// "000000000000007" leaves "" and is rejected, while "460001234567890" leaves digits and
		// passes.
		temp = temp.replace(cha + "", "");

		return temp.length() != 0;
	}

	/**
	 * 获取设备的GUDID
	 */
	public static String getGUDID(Context context) {
		String result = KVManager.getValueFromThisApp(context,
				"com.sohu.news.global.GUDID");
		if (TextUtils.isEmpty(result)) {
			result = resolveDeviceId(context);
			KVManager.setValueForThisApp(context, "com.sohu.news.global.GUDID",
					result);
		}
		return result;
	}

	/**
	 * 获取设备的GUSID
	 */
	public static String getGUSID(Context context) {
		String result = KVManager.getValueFromThisApp(context,
				"com.sohu.news.global.GUSID");
		if (TextUtils.isEmpty(result)) {
			result = resolveSubscriberId(context);
			KVManager.setValueForThisApp(context, "com.sohu.news.global.GUSID",
					result);
		}
		return result;
	}
}
