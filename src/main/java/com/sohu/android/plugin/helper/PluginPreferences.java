/*
 * Keeps plugin update bookkeeping and device identifiers in one private SharedPreferences file,
 * with per-plugin values under keys suffixed by the plugin name. Reads go straight to the
 * preferences and return defaults for missing keys. Writes are collected in a PrefsEditor from
 * edit() and take effect only when its apply() is called.
 */
package com.sohu.android.plugin.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;

public class PluginPreferences {

	private SharedPreferences preferences;
	private static PluginPreferences instance;
	private Context context;
	/**
	 * Keeps the application context, so the singleton holds no activity.
	 */
	public static PluginPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new PluginPreferences(context.getApplicationContext());
		}
		return instance;
	}
	
	private PluginPreferences(Context context) {
		preferences = context.getSharedPreferences("SHPluginPref", Context.MODE_PRIVATE);
		this.context = context;
	}
	
	public PrefsEditor edit() {
		return new PrefsEditor();
	}
	/**
	 * 上次更新插件的时间戳
	 */
	public long getUpdateTime() {
		return preferences.getLong("UpdateTime", 0);
	}
	/**
	 * 上次指定插件的更新的时间戳
	 */
	public long getUpdateTimeFor(String plugin) {
		// Falls back to the global update time when this plugin has no timestamp of its own.
		return preferences.getLong("UpdateTime_" + plugin, getUpdateTime());
	}
	
	public Collection<String> getUpgradingDepends(String plugin) {
		// Stored as a JSON array of strings; a missing key reads as an empty array.
		String ids = preferences.getString("UpgradingDepends_" + plugin, "[]");
		Collection<String> deps = new LinkedList<String>();
		try {
			JSONArray array = new JSONArray(ids);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				String id = array.getString(i);
				deps.add(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A corrupt value is reset to an empty array; any ids parsed before the error are
			// still returned.
			preferences.edit().putString("UpgradingDepends_" + plugin, "[]").apply();
		}
		return deps;
	}
	
	/**
	 * 指定插件正在下载的Id
	 * @param plugin
	 */
	public long getDownloadId(String plugin) {
		return preferences.getLong("DownloadId_" + plugin, 0);
	}
	
	public int getPluginVersion(String plugin) {
		return preferences.getInt("pluginVersion_" + plugin, 0);
	}

	public String getSteamerId() {
		// Nothing in this class writes this key, so when it is unset the hash of the two device
		// IDs is recomputed on every call.
		return preferences.getString("Steamer_Id", MD5Utils.hexdigest32(DeviceUUIDUtils.getGUDID(context)+ DeviceUUIDUtils.getGUSID(context)));
	}

	public String getImei() {
		return preferences.getString("Steamer_imei", "000000000000000");
	}

	public String getImsi() {
		return preferences.getString("Steamer_imsi", "00000000000000");
	}

	public class PrefsEditor {
		private SharedPreferences.Editor editor;

		private PrefsEditor() {
			// Each PrefsEditor wraps its own Editor, so puts made through two editors are applied
			// separately.
			editor = preferences.edit();
		}

		public PrefsEditor putUpdateTime(long time) {
			editor.putLong("UpdateTime", time);
			return this;
		}

		public PrefsEditor putUpdateTimeFor(String plugin, long time) {
			editor.putLong("UpdateTime_" + plugin, time);
			return this;
		}

		public PrefsEditor putUpgradingDepends(String plugin, Collection<String> ids) {
			// A null collection is stored as an empty JSON array, which getUpgradingDepends reads
			// back as an empty list.
			String dependsJson = ids == null ? "[]" : (new JSONArray(ids)).toString();
			editor.putString("UpgradingDepends_" + plugin, dependsJson);
			return this;
		}

		public PrefsEditor putPluginVersion(String plugin, int version) {
			editor.putInt("pluginVersion_" + plugin, version);
			return this;
		}
		
		public PrefsEditor putDownloadId(String plugin, long id) {
			editor.putLong("DownloadId_" + plugin, id);
			return this;
		}

		public PrefsEditor putImei(String imei) {
			editor.putString("Steamer_imei", imei);
			return this;
		}

		public PrefsEditor putImsi(String imsi) {
			editor.putString("Steamer_imsi", imsi);
			return this;
		}

		public void apply() {
			// apply() exists only from GINGERBREAD; older devices fall back to the synchronous
			// commit().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
}
