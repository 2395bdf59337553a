/*
 * Gathers device, SIM, network and app facts once in the constructor, and toString turns them into
 * a query string of short keys, leaving out empty values. Static helpers such as getImei, getImsi,
 * getSteamerID, getNetType and getP1 also serve callers without an instance. The IMEI and IMSI
 * helpers cache their values in PluginPreferences, writing them through PersonalEncryption.encode
 * and reading them back through decode. The constructor also writes productId into the static
 * PluginHttpClient.productID, so the most recently built instance sets it.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.network.PluginHttpClient;

import java.net.URLEncoder;
import java.util.UUID;

public class ScookieInfo {
	
	private String appId;
	
	/**
	 * Sent as the j= value.
	 */
	private String clientTag = "STEAMER";
	
	public static final String NETWORK_WIFI = "wifi";
	public static final String NETWORK_GPRS = "gprs";
	public static final String NETWORK_UNKNOWN = "unknown";
	
	/**
	 * getImei treats a stored value equal to this as absent and fetches a new one; it also returns
	 * this when decode yields null.
	 */
	public static final String DEFAULT_IMEI = "000000000000000";
    /**
     * Plays the same role for getImsi as DEFAULT_IMEI does for getImei.
     */
    public static final String DEFAULT_IMSI = "00000000000000";
	
	private String steamerId;
	private String guid;
	
	private String guSid;
	
	//插件框架版本
	private String frameworkVersion;
	
	//分辨率
	private int screenWidth;
	private int screenHeight;

	//网络类型
	private String netType;
	
	//基站信息
	private String cellInfo;
	
	//手机号码
	private String phoneNumber;
	
	//运营商
	private String simOperatorName;
	
	/**
	 * Holds the epoch-millisecond timestamp as text and is set only on API 9 and above; otherwise
	 * it stays null and toString leaves out r=.
	 */
	private String lastUpdateTime;

	private String macAddress;
	
	// imei
	private String imei;
	private String imsi;
	
	//扩展字段，产品ID
	private String productId;
	
	/**
	 * Static cache filled lazily by getSteamerID; an empty value is re-read from preferences on
	 * every call.
	 */
	private static String cachedSteamerId;
	
	public ScookieInfo(Context context, String appId, String productId){
		this.productId = productId;
        this.appId = appId;
        // This is a shared static, so each new instance overwrites the product ID that
        // PluginHttpClient uses.
        PluginHttpClient.productID = this.productId;

        WindowManager mgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = mgr.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);
		
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		simOperatorName = tm.getSimOperatorName();
		phoneNumber = tm.getLine1Number();
		
		frameworkVersion = String.valueOf(FrameworkBuild.FRAMEWORK_VERSION);
		
		// PackageInfo.lastUpdateTime exists only from GINGERBREAD onward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			lastUpdateTime = String.valueOf(getPackageInfo(context).lastUpdateTime);
		}
		
		steamerId = PluginPreferences.getInstance(context).getSteamerId();
        // When no stored or telephony ID exists, these calls may create random UUIDs and save
        // them, so building an instance can write preferences.
        imei = getImei(context);
        imsi = getImsi(context);

		netType = getNetType(context);

		cellInfo = getCellInfo(context);
        // If reading the Wi-Fi info throws, macAddress becomes empty; if the info is null, it
        // stays null. toString leaves out ma= in both cases.
        try{
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if(info != null){
                macAddress = info.getMacAddress();
            }
        }catch(Exception e){
            macAddress = "";
        }

        guid = DeviceUUIDUtils.getGUDID(context);
        guSid = DeviceUUIDUtils.getGUSID(context);

	}
	
	/**
	 * Appends nothing when the value is empty, so only the first key lacks '&'. If appId is empty,
	 * the string starts with '&b='.
	 */
	private void appendParam(StringBuffer sb, String key, String value){
		if(TextUtils.isEmpty(value)){ return;}
		sb.append(key).append(value);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendParam(sb, "a=", appId);
		appendParam(sb, "&b=", steamerId);
		appendParam(sb, "&c=", guid);
        appendParam(sb, "&d=", guSid);
		appendParam(sb, "&e=", frameworkVersion);
		appendParam(sb, "&f=", "Android");
		appendParam(sb, "&g=", Build.VERSION.RELEASE);
		// Always present, since the dimensions never make an empty string; a 1080 by 1920 screen
		// gives h=1080x1920.
		appendParam(sb, "&h=", String.valueOf(screenWidth)+"x"+screenHeight);
		appendParam(sb, "&i=", Build.MODEL);
		appendParam(sb, "&j=", clientTag);
		appendParam(sb, "&k=", simOperatorName);
		appendParam(sb, "&m=", cellInfo);
        appendParam(sb, "&q=", netType);
        appendParam(sb, "&r=", lastUpdateTime);
        appendParam(sb, "&u=", productId);
        appendParam(sb, "&w=", phoneNumber);
        appendParam(sb, "&ma=", macAddress);
        // guid and guSid go out twice, under c/d and again under gd/gs.
        appendParam(sb, "&gd=", guid);
        appendParam(sb, "&gs=", guSid);
        return sb.toString();
	}

    /**
     * Returns the steamer ID passed through Base64.encode and then URL-encoded, or "" when the ID
     * is empty, equals "0", or any step throws.
     */
    public static String getP1(Context context){
        try{
            String steamerId = getSteamerID(context);
            if (TextUtils.isEmpty(steamerId) || steamerId.equals("0")) {
                return "";
            }

            return URLEncoder.encode(new String(Base64.encode(steamerId.getBytes("utf-8"))),"utf-8");
        }catch (Exception e){
            return "";
        }
    }

    public static String getSteamerID(Context context) {
        if(TextUtils.isEmpty(cachedSteamerId)) {
            PluginPreferences preferences = PluginPreferences.getInstance(context);
            cachedSteamerId = preferences.getSteamerId();
        }
        return cachedSteamerId;
    }

    /**
     * If the stored value equals DEFAULT_IMEI, it asks TelephonyManager for the device ID; if that
     * is empty, still the default, or throws, it uses a random UUID instead. It saves the result
     * in encoded form and returns it plain; otherwise it decodes the stored value.
     */
    public static String getImei(Context context) {
        String imei = PluginPreferences.getInstance(context).getImei();
        if (imei.equals(DEFAULT_IMEI)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            } catch (Exception e) {
                // ignore
            }
            if (TextUtils.isEmpty(imei) || imei.equals(DEFAULT_IMEI)) {
                // Once saved, later calls decode this same UUID, so the value stays fixed until
                // the preferences are cleared.
                imei = UUID.randomUUID() + "";
            }
            setImei(context, imei);
        } else {
            imei = PersonalEncryption.decode(imei);
        }
        // A null result from decode comes back as DEFAULT_IMEI.
        return imei==null?DEFAULT_IMEI:imei;
    }

    public static void setImei(Context context, String imei){
        // A null ID is written to preferences as null, skipping encode.
        String str = null;
        if(null != imei)
            str = PersonalEncryption.encode(imei);
        PluginPreferences.getInstance(context).edit().putImei(str).apply();
    }

    /**
     * Follows the same flow as getImei, using the subscriber ID and DEFAULT_IMSI.
     */
    public static String getImsi(Context context) {
        String imsi = PluginPreferences.getInstance(context).getImsi();
        if (imsi.equals(DEFAULT_IMSI)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imsi = tm.getSubscriberId();
            } catch (Exception e) {
                // ignore
            }
            if (TextUtils.isEmpty(imsi) || imsi.equals(DEFAULT_IMSI)) {
                imsi = UUID.randomUUID() + "";
            }
            setImsi(context, imsi);
        }else{
            imsi = PersonalEncryption.decode(imsi);
        }
        return imsi==null?DEFAULT_IMSI:imsi;
    }

    public static void setImsi(Context context, String imsi){
        String str = null;
        if(null != imsi)
            str = PersonalEncryption.encode(imsi);
        PluginPreferences.getInstance(context).edit().putImsi(str).apply();
    }

    /**
     * Wi-Fi wins when both networks are up. For mobile it returns getExtraInfo's text, which may
     * be null, not one of the constants. A missing ConnectivityManager or an exception gives
     * "unknown".
     */
    public static String getNetType(Context context) {
        String netType = NETWORK_UNKNOWN;

        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(conn == null)
                return NETWORK_UNKNOWN;
            NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnectedOrConnecting()) {
                netType = NETWORK_WIFI;
            } else if (mobile != null && mobile.isConnectedOrConnecting()) {
                netType = mobile.getExtraInfo();
            } else {
                netType = NETWORK_UNKNOWN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    /**
     * GSM gives "cid,lac" and CDMA gives "id,lat,lon", each only when the ID is positive. The
     * result always starts with "S", so cid 1234 with lac 56 gives "S1234,56", and no data gives
     * "S".
     */
    private String getCellInfo(Context context){
		String cellInfo = "";
		try {
			TelephonyManager tel = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
			CellLocation cellLocation = tel.getCellLocation();
			if(cellLocation instanceof GsmCellLocation)
			{
				GsmCellLocation location = (GsmCellLocation)cellLocation;
				if (null != location){
					int cid = location.getCid();
					int lac = location.getLac();
					if(cid>0)
						cellInfo = String.valueOf(cid)+","+String.valueOf(lac);
				}
			}
			else if(cellLocation instanceof CdmaCellLocation)
			{
				CdmaCellLocation location = (CdmaCellLocation)cellLocation;
				if (null != location)
				{
					int baseStationId = location.getBaseStationId();
					int latitude = location.getBaseStationLatitude();
					int longitude = location.getBaseStationLongitude();
					if(baseStationId>0)
						cellInfo = String.valueOf(baseStationId)+","+String.valueOf(latitude)+","+String.valueOf(longitude);
				}
			}
			
		} catch (Exception e) {	
		}
		return "S"+cellInfo;
	}

    /**
     * The Android ID hash becomes the high 64 bits. The low 64 bits combine the device ID hash
     * shifted left by 32 with the SIM serial hash. A null value takes part as the text "null"
     * because of the "" + concatenation.
     */
    public String getUUID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Joins "02", "ffff" and "1106", four presence flags for imei, imsi, macAddress and the UUID,
     * and an MD5Utils.MD5 value. That value hashes the UUID when the first three are all empty,
     * and their concatenation otherwise. With imei and imsi set, no MAC and a UUID, the flags read
     * "1101".
     */
    public String getGid(Context context) {
        String version = "02";
        String mName = "ffff";
        String pName = "1106";
        // 获取UUID
        String uuidString = getUUID(context);
        // 获取有用字段组合
        StringBuffer sbf = new StringBuffer();
        sbf.append(TextUtils.isEmpty(imei) ? "0" : "1");
        sbf.append(TextUtils.isEmpty(imsi) ? "0" : "1");
        sbf.append(TextUtils.isEmpty(macAddress) ? "0" : "1");
        sbf.append(TextUtils.isEmpty(uuidString) ? "0" : "1");
        // 获取hash md5
        String fieldUiid = "";
        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(imsi)
                && TextUtils.isEmpty(macAddress)) {
            fieldUiid = MD5Utils.MD5(uuidString);
        } else {
            fieldUiid = MD5Utils.MD5(imei + imsi + macAddress);
        }
        return version + mName + pName + sbf.toString() + fieldUiid;
    }

	/**
	 * Returns null when the lookup throws.
	 */
	public PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pi;
	}
}
