/*
 * Asks the plugin update service which plugins need updates and turns its JSON reply into
 * PluginUpdateInfo objects. One shared client, created lazily, adds device, host-app, network and
 * channel details to the common parameters and sends them as a GET query. The reply is parsed as a
 * JSON array, each element becoming a PluginUpdateInfo whose dependencies are parsed the same way.
 * Results and errors reach the caller through the base client's callbacks.
 */
package com.sohu.android.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginHttpClient extends BaseHttpClient {
	
	private static volatile PluginHttpClient defaultInstance;

	/**
	 * Double-checked locking on a volatile field, so concurrent first calls create a single
	 * instance.
	 */
	public static PluginHttpClient defaultClient() {
		if(defaultInstance == null) {
			synchronized(PluginHttpClient.class) {
				if(defaultInstance == null) {
					defaultInstance = new PluginHttpClient();
				}
			}
		}
		return defaultInstance;
	}
	
	public void getAllPluginUpdateInfo(Context context,JSONArray pluginInfos,
			BaseHttpClient.HttpSuccessCallBack<PluginUpdateInfo[]> successCallBack
			,BaseHttpClient.HttpErrorCallBack errorCallBack) {
		// Sends sdkVer as 0.
		getAllPluginUpdateInfo(context, pluginInfos, 0, successCallBack, errorCallBack);
	}
	
	public void getAllPluginUpdateInfo(Context context,JSONArray pluginInfos,
			int sdkVer,BaseHttpClient.HttpSuccessCallBack<PluginUpdateInfo[]> successCallBack
			,BaseHttpClient.HttpErrorCallBack errorCallBack) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
			       .getSystemService(Context.CONNECTIVITY_SERVICE);
		final int netWorkType = NetWorkUtils.getNetWorkType(connectivityManager);
		String gd = null;
		try {
			// If hashing the device ID fails, gd stays null and is still put into the parameters.
			gd = MD5Utils.MD5(DeviceUUIDUtils.getGUDID(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = this.commonNameValuePairs();
		params.put("sid", PluginPreferences.getInstance(context).getSteamerId());
		params.put("gd", gd);
		params.put("sdkVer", String.valueOf(sdkVer));
		params.put("pkg", context.getPackageName());
		params.put("net", String.valueOf(netWorkType));
		try {
			// hostVer is left out entirely when the package lookup fails.
			int hostVer = context.getPackageManager().
			getPackageInfo(context.getPackageName(),0).versionCode;
			params.put("hostVer", String.valueOf(hostVer));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String channel = STeamerConfiguration.getInstance().getChannelID();
		if(!TextUtils.isEmpty(channel))
			params.put("channel", channel);
		params.put("plugins", pluginInfos.toString());
		// The endpoint can be overridden with the "plugin.update.url" system property; the
		// parameters are appended to its query.
		String url = System.getProperty("plugin.update.url", "https://api.plugin-host.example/api/client/sdkupgrade.go");
		GET(url, params,  new HttpResponseMapper<PluginUpdateInfo[]>() {

			@Override
			public PluginUpdateInfo[] mapEntity(HttpURLConnection con)
					throws Exception {
				// Runs on the executor thread; a JSON parse error becomes the error callback's
				// exception.
				JSONArray pluginArray = getJsonArray(con);
				return PluginUpdateInfo.getPluginUpdateInfoArray(pluginArray);
			}
			
		}, successCallBack, errorCallBack);
	}
	
	
	public static class PluginUpdateInfo {
		public int rollback; // 1:需要回滚;0:不需要回滚
		public String pluginName; //插件名称
		public int versionCode; //新版本号
		public int netType;
		public String versionName; //新版本显示名称
		public int minSdkVer; //支持的framework版本
		public String url; //下载url
		public String md5;
		public long fileSize; //文件大小
		public PluginUpdateInfo[] depends; //依赖关系
		
		/**
		 * pluginName is always required. When rollback is 0, verCode, netType, minSdkVer, url and
		 * md5 must be present, or getInt/getString throw JSONException, while verName and fileSize
		 * default to "" and 0. With a non-zero rollback only the name and depends are read.
		 */
		public static PluginUpdateInfo getPluginUpdateInfo
			(JSONObject obj) throws JSONException {
			PluginUpdateInfo pluginUpdateInfo = new PluginUpdateInfo();
			pluginUpdateInfo.pluginName = obj.getString("pluginName"); 
			pluginUpdateInfo.rollback = obj.optInt("rollback",0); 
			if(pluginUpdateInfo.rollback == 0) {
				pluginUpdateInfo.versionCode = obj.getInt("verCode");
				pluginUpdateInfo.netType = obj.getInt("netType");
				pluginUpdateInfo.versionName = obj.optString("verName");
				pluginUpdateInfo.minSdkVer = obj.getInt("minSdkVer");
				pluginUpdateInfo.url = obj.getString("url"); 
				pluginUpdateInfo.md5 = obj.getString("md5");
				pluginUpdateInfo.fileSize = obj.optLong("fileSize");
			}
			if(obj.has("depends")) {
				// Recursive: each dependency is parsed with the same rules, to any depth.
				pluginUpdateInfo.depends = getPluginUpdateInfoArray(
				obj.getJSONArray("depends"));
			}
			return pluginUpdateInfo;
		}
		
		/**
		 * The array keeps the JSON order, and any invalid element throws for the whole array.
		 */
		public static PluginUpdateInfo[] getPluginUpdateInfoArray
				(JSONArray array) throws JSONException {
			final PluginUpdateInfo[] pluginUpdateInfoes = 
					new PluginUpdateInfo[array.length()];
			final int len = array.length();
			for(int i = 0;i < len;++i) {
				JSONObject obj = array.getJSONObject(i);
				pluginUpdateInfoes[i] = getPluginUpdateInfo(obj);
			}
			return pluginUpdateInfoes;
		}
	}
	
	public static String productID;
	public static final String AESKey = "YOUR_AES_KEY";

}
