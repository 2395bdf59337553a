package com.sohu.android.plugin.helper;

import android.app.Application;
import android.content.Context;

import com.sohu.android.plugin.app.PluginApplication;

public class PluginApplicationHelper {

	/**
	 * Binds the host application to the plugin application: the host's configuration, memory and
	 * trim callbacks reach the plugin application too.
	 */
	public static void bindApplication(Context host, PluginApplication application) {
		Context hostApplication = host.getApplicationContext();
		// When the application context is not an Application, nothing is registered and the plugin
		// application gets none of these callbacks.
		if (hostApplication instanceof Application) {
			((Application) hostApplication).registerComponentCallbacks(application);
		}
	}
}
