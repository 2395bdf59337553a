/*
 * Keeps one value per key in three places: system settings, the shared-preferences file and an
 * encoded properties file on external storage. Reads try system settings, then prefs, then the
 * file. The value found is written back into the stores that lack it or differ from it, so a read
 * can also rewrite the others.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.text.TextUtils;

/**
 * 主要负责几个key-value的管理类。
 */
public class KVManager {

	/**
	 * 设置key-value到三个地方
	 * 
	 * @param context
	 */
	public static void setValueForThisApp(Context context, String key,
			String value) {
		// An empty or null key writes nothing anywhere.
		if (!TextUtils.isEmpty(key)) {
			SystemSettingsStore.putSystemValue(context, key, value);
			PrefsStore.getInstance(context).edit().putString(key, value)
					.commit();
			// Must follow the prefs commit, since the file copies the value read back from prefs.
			backupToSecretStore(context, new SecretFileStore(), key);
		}
	}

	public static String getValueFromThisApp(Context context, String key) {
		// 获取system中的value
		String value = SystemSettingsStore.getSystemValue(context, key);
		if (!TextUtils.isEmpty(value)) {// 如果system中有值，直接返回，同时保证prefs和备份都有值，并且一致
			// When prefs already match, the file is not touched.
			if (!value.equals(PrefsStore.getInstance(context).getString(key))) {
				PrefsStore.getInstance(context).edit().putString(key, value)
						.commit();
				backupToSecretStore(context, new SecretFileStore(), key);
			}
			return value;
		}

		// 如果system为空，就读检查本地的。如果有，则写入到system，同时更新备份
		String prefValue = PrefsStore.getInstance(context).getString(key);
		if (!TextUtils.isEmpty(prefValue)) {// 如果prefs中不为空，写入到system和备份
			SystemSettingsStore.putSystemValue(context, key, prefValue);
			backupToSecretStore(context, new SecretFileStore(), key);
		} else {// 如果本地pref为空，就从后备的拿数据，如果后备的也有，就会写入到本地pref和system
			// Null when the file holds no valid entry either.
			prefValue = restoreFromSecretStore(context, key);
		}

		return prefValue;
	}

	/**
	 * The backup is filled from prefs rather than from a passed value. A null prefs entry makes
	 * encode return null, so the backup entry is removed as well.
	 */
	private static void backupToSecretStore(Context context,
			SecretFileStore secretFileStore, String key) {
		secretFileStore.setValue(key,
				PrefsStore.getInstance(context).getString(key));
		secretFileStore.saveFile();
	}

	/**
	 * A new SecretFileStore reloads the file from disk; an entry that fails its checksum reads as
	 * null, so nothing is restored.
	 */
	private static String restoreFromSecretStore(Context context, String key) {
		SecretFileStore fileStore = new SecretFileStore();
		String value = fileStore.getValue(key);
		if (!TextUtils.isEmpty(value)) {
			SystemSettingsStore.putSystemValue(context, key, value);
			PrefsStore.getInstance(context).edit().putString(key, value)
					.commit();
			return value;
		}
		return null;
	}

}
