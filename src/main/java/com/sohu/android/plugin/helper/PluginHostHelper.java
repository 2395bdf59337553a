/*
 * Launches, starts and binds plugin components by wrapping the plugin's Intent in an Intent aimed
 * at a host proxy class. The proxy receives the plugin name and the original Intent as extras.
 * Every overload ends in createProxyIntent. Overloads without a proxy class default to
 * ProxyActivity or ProxyService, and Class overloads pass on the class name. Binding and unbinding
 * go through PluginServiceManager rather than the context, so a connection bound here must be
 * released with unbindPluginService.
 */
package com.sohu.android.plugin.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.Fragment;

import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.internal.PluginServiceManager;

public class PluginHostHelper {

	/**
	 * Static, seeded with the current time and incremented for every proxy intent. This gives each
	 * proxy intent a distinct action, so two of them never compare equal under
	 * Intent.filterEquals, even when they target the same proxy class.
	 */
	private static long intentSequence = System.currentTimeMillis(); 
	
	public static Intent createProxyIntent(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		Intent realIntent = new Intent();
		// The proxy class is resolved in the package of the given context, so that context must
		// belong to the host.
		realIntent.setClassName(context, proxyClassName);
		realIntent.putExtra("pluginName", pluginName);
		realIntent.putExtra("pluginIntent", pluginIntent);
		String className = "";
		// With no explicit component, className stays empty and the action carries only the plugin
		// name and sequence, e.g. ending in "/#1001".
		ComponentName compName = pluginIntent.getComponent();
		if (compName != null) {
			className = compName.getClassName();
		}
		//强制插件Intent指向本插件
		pluginIntent.setPackage(pluginName);
		// action 由插件名、组件类名和递增序号组成，每次都不同
		realIntent.setAction("steamerhost:"+ pluginName +"/" + className +"#" + (++intentSequence));
		// Flags are copied from the plugin intent except SINGLE_TOP, CLEAR_TOP and
		// REORDER_TO_FRONT. These act on an existing instance of the target class, and here the
		// target is the shared proxy class, so they are dropped.
		realIntent.addFlags(pluginIntent.getFlags() & ~(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		return realIntent;
	}
	
	public static Intent createProxyIntent(Context context, String pluginName, Intent pluginIntent) {
		return createProxyIntent(context, ProxyActivity.class.getName(), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Context context, String pluginName, Intent pluginIntent) {
		startPluginActivity(context, ProxyActivity.class, pluginName, pluginIntent);
	}

	public static void startPluginActivityForResult(Activity activity, String pluginName, Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(activity, ProxyActivity.class, pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivity(Context context, Class proxyClass, String pluginName, Intent pluginIntent) {
		startPluginActivity(context, proxyClass.getName(), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		Intent realIntent = createProxyIntent(context, proxyClassName, pluginName, pluginIntent);
		// Only the proxy class is started; the plugin intent reaches it as an extra.
		context.startActivity(realIntent);
	}

	public static void startPluginActivityForResult(Activity activity, Class proxyClass, String pluginName, Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(activity, proxyClass.getName(), pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivityForResult(Activity activity, String proxyClassName, String pluginName, Intent pluginIntent, int requestCode) {
		Intent realIntent = createProxyIntent(activity, proxyClassName, pluginName, pluginIntent);
		// The requestCode travels with the proxy launch, so the result comes back to this
		// activity's onActivityResult.
		activity.startActivityForResult(realIntent,requestCode);
	}
	
	public static void startPluginActivity(Fragment fragment,String pluginName,  Intent pluginIntent) {
		startPluginActivity(fragment, ProxyActivity.class, pluginName, pluginIntent);
	}
	
	public static void startPluginActivityForResult(Fragment fragment, String pluginName,Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(fragment, ProxyActivity.class, pluginName, pluginIntent, requestCode);
	}
	
	public static void startPluginActivity(Fragment fragment, Class proxyClass, String pluginName,  Intent pluginIntent) {
		startPluginActivity(fragment, proxyClass.getName(), pluginName, pluginIntent);
	}
	
	public static void startPluginActivityForResult(Fragment fragment, Class proxyClass, String pluginName, Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(fragment, proxyClass.getName(), pluginName, pluginIntent, requestCode);
	}
	
	public static void startPluginActivity(Fragment fragment, String proxyClassName, String pluginName, Intent pluginIntent) {
		// Takes the package name from the fragment's activity, so the fragment must be attached;
		// launching through the fragment routes any result to the fragment.
		Intent realIntent = createProxyIntent(fragment.getActivity(), proxyClassName, pluginName, pluginIntent);
		fragment.startActivity(realIntent);
	}
	
	public static void startPluginActivityForResult(Fragment fragment, String proxyClassName, String pluginName, Intent pluginIntent, int requestCode) {
		Intent realIntent = createProxyIntent(fragment.getActivity(), proxyClassName, pluginName, pluginIntent);
		fragment.startActivityForResult(realIntent,requestCode);
	}
	
	public static void startPluginService(Context context, String pluginName, Intent pluginIntent) {
		startPluginService(context, ProxyService.class, pluginName, pluginIntent);
	}

	public static void startPluginService(Context context, Class proxyClass, String pluginName, Intent pluginIntent) {
		startPluginService(context, proxyClass.getName(), pluginName, pluginIntent);
	}

	public static void startPluginService(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		Intent realIntent = createProxyIntent(context, proxyClassName, pluginName, pluginIntent);
		// As with activities, the proxy service is started and receives the plugin name and intent
		// as extras.
		context.startService(realIntent);
	}

	public static boolean bindPluginService(Context context, String pluginName, Intent pluginIntent, ServiceConnection conn, int flags) {
		return bindPluginService(context, ProxyService.class, pluginName, pluginIntent, conn, flags);
	}

	public static boolean bindPluginService(Context context, Class proxyClass, String pluginName, Intent pluginIntent, ServiceConnection conn, int flags) {
		return bindPluginService(context, proxyClass.getName(), pluginName, pluginIntent, conn, flags);
	}

	public static boolean bindPluginService(Context context, String proxyClassName, String pluginName, Intent pluginIntent, ServiceConnection conn, int flags) {
		// The returned boolean is whatever PluginServiceManager reports for the bind.
		return PluginServiceManager.getInstance(context).bindPluginService(createProxyIntent(context, proxyClassName, pluginName, pluginIntent), conn, flags);
	}

	public static void unbindPluginService(Context context, ServiceConnection conn) {
		// Must be given the same ServiceConnection that was passed to bindPluginService.
		PluginServiceManager.getInstance(context).unbindPluginService(conn);
	}
}
