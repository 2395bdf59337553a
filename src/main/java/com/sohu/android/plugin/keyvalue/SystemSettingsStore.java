/*
 * Reads and writes ChecksumCodec-encoded values in the Settings.System table. When the host app
 * targets Android 6.0 or later, writes are skipped and reads return null. Errors from the settings
 * provider are swallowed in both directions.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.sohu.android.plugin.helper.PluginHelper;

public class SystemSettingsStore {
    /**
     * 将key-value存入SystemSettings的存储区.
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void putSystemValue(Context context, String key,
                                      String value) {
        // Checks the host app's target SDK through PluginHelper, not this context's own.
        if (PluginHelper.getHostContext(context).getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            return;
        }
        try {
            // A null value is passed on as null after encoding.
            Settings.System.putString(context.getContentResolver(),
                    key, ChecksumCodec.encode(value));
        } catch (Throwable e) {

        }
    }

    /**
     * 从SystemSettings的存储区读取key-value.
     * 
     * @param context
     * @param key
     * @return
     */
    public static String getSystemValue(Context context, String key) {
        if (PluginHelper.getHostContext(context).getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            return null;
        }
        try {
            String value = ChecksumCodec.decode(Settings.System.getString(
                    context.getContentResolver(), key));
            // An absent key, a failed checksum and an empty decoded string all read as null, so
            // callers cannot tell them apart.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            return value;
        } catch (Throwable e) {
            return null;
        }
    }
}
