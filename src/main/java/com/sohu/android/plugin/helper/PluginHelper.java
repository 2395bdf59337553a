package com.sohu.android.plugin.helper;

import android.content.Context;

import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * Maps plugin-side contexts and resource IDs onto the host application.
 */
public class PluginHelper {

	/**
	 * Plugin环境中调用该方法获取宿主的Context，正确的获取类似资源访问等操作
	 * @param context	
	 * @return context 或 PluginContext 的宿主Context
	 */
	public static Context getHostContext(Context context) {
		// A plugin context is swapped for the host's application context. Any other context is
		// returned unchanged.
		if (context instanceof PluginContext) {
			return ((PluginContext)context).getPluginLoader().getHostApplicationContext();
		}
		return context;
	}

	/**
	 * @param context Plugin context 或普通 context
	 * @return 宿主包名
	 */
	public static String getHostPackageName(Context context) {
		if (context instanceof PluginContext) {
			return ((PluginContext)context).getHostPackageName();
		}
		return context.getPackageName();
	}
	
	/**
	 * 从宿主匹配Layout资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostLayoutId(Class<?> hostStubActivity, int pluginResId) {
		// When no loader is registered for the class, the plugin ID is returned as is, which suits
		// code running outside a plugin.
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null ? pluginResId : loader.getHostLayoutId(pluginResId);
	}
	/**
	 * 从宿主匹配Animation资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostAnimId(Class<?> hostStubActivity, int pluginResId) {
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null ? pluginResId :loader.getHostAnimId(pluginResId);
	}
	/**
	 * 从宿主匹配Style资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostStyleId(Class<?> hostStubActivity, int pluginResId) {
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null? pluginResId : loader.getHostStyleId(pluginResId);
	}
	/**
	 * 从宿主匹配Id资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostId(Class<?> hostStubActivity, int pluginResId) {
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null ? pluginResId : loader.getHostId(pluginResId);
	}
	/**
	 * 从宿主匹配Drawable资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostDrawableId(Class<?> hostStubActivity, int pluginResId) {
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null ? pluginResId : loader.getHostDrawableId(pluginResId);
	}
	
	/**
	 * 从宿主匹配其它资源ID
	 * @param hostStubActivity 用于查找插件加载器的类
	 * @param pluginResName 资源名称
	 * @param pluginResId R索引中的资源标示ID
	 * @return 宿主中的资源ID，找不到插件加载器时返回 pluginResId
	 */
	public static int getHostResourceId(Class<?> hostStubActivity, String pluginResName, int pluginResId) {
		SHPluginLoader loader = SHPluginLoader.getPluginLoader(hostStubActivity);
		return loader == null ? pluginResId : loader.getHostResourceId(pluginResName,pluginResId);
	}
}
