/*
 * Builds Toasts for plugins against the host context from PluginHelper rather than the plugin's
 * own context.
 */
package com.sohu.android.plugin.widget;

import android.content.Context;
import android.widget.Toast;

import com.sohu.android.plugin.helper.PluginHelper;

/**
 * 插件调用Toast时请使用此类，不需要自己创建Toast
 */
public class PluginToast {
    public static Toast makeText(Context pluginContext, CharSequence text, int duration) {
        return Toast.makeText(PluginHelper.getHostContext(pluginContext), text, duration);
    }

    public static Toast makeText(Context pluginContext, int resId, int duration) {
        // The text is resolved from the plugin context, so resId must be a plugin resource.
        return Toast.makeText(PluginHelper.getHostContext(pluginContext), pluginContext.getText(resId), duration);
    }
}
