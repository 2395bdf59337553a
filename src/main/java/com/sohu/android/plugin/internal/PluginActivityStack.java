/*
 * Tracks the plugin activities of one task as a stack of weak references, dropping entries whose
 * activity was collected whenever a scan meets them. routeActivity resolves an intent's component
 * against the stack using its CLEAR_TASK, CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT flags. With
 * no reusable match it creates and pushes a new plugin activity bound to the given proxy and
 * returns null. With a match it hands the existing plugin activity to the new proxy, gives the old
 * proxy a fresh placeholder, and returns the old proxy.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.Intent;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.PluginActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class PluginActivityStack {
	/**
	 * Index 0 is the bottom (oldest entry) and push adds to the top, so iteration runs bottom to
	 * top.
	 */
	private Stack<WeakReference<PluginActivity>> activities;
	private SHPluginMananger pluginManager;

	PluginActivityStack() {
		this.activities = new Stack<WeakReference<PluginActivity>>();
		this.pluginManager = SHPluginMananger.mananger;
	}

	public BaseProxyActivity routeActivity(SHPluginLoader loader,
			BaseProxyActivity proxyActivity, Intent intent) {
		ComponentName component = intent.getComponent();
		String pkg = component.getPackageName();
		String clazz = component.getClassName();

		// This may finish and remove other activities as a side effect of CLEAR_TASK or CLEAR_TOP
		// before it returns.
		PluginActivity pluginActivity = this.findReusableActivity(intent);

		if (pluginActivity == null) {
			// 需要创建新的PluginActivity
			pluginActivity = this.createActivity(pkg, clazz);
			proxyActivity.setPluginActivity(pluginActivity);
			pluginActivity.attachBaseContext(pluginManager.loadPlugin(pkg)
					.getPluginBaseContext());
			pluginActivity.setPluginActivityManager(this);

		} else {
			// 已存在该PluginActivity
			BaseProxyActivity oldProxyActivity = pluginActivity.getProxy();
			// The old proxy keeps running but now drives an empty placeholder attached to the
			// plugin's base context, while the reused instance moves to the new proxy.
			PluginActivity tempPluginActivity=new PluginActivity();
			tempPluginActivity.attachBaseContext(pluginManager.loadPlugin(pkg)
					.getPluginBaseContext());
			oldProxyActivity.setPluginActivity(tempPluginActivity);
			proxyActivity.setPluginActivity(pluginActivity);
			// A non-null return is the proxy that lost its activity; null means a new activity was
			// created.
			return oldProxyActivity;
		}
		return null;
	}

	public void removeActivity(PluginActivity activity) {
		Iterator<WeakReference<PluginActivity>> iterator = this.activities
				.iterator();
		while (iterator.hasNext()) {
			PluginActivity data = iterator.next().get();
			// The same pass also prunes entries whose referent has been collected.
			if (data == null || data == activity) {
				iterator.remove();
			}
		}
	}

	private PluginActivity findReusableActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		String pkg = component.getPackageName();
		String clazz = component.getClassName();
		int flags = intent.getFlags();

		WeakReference<PluginActivity> target = null;
		PluginActivity activity =null;

		// 清除task
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// Finishes every tracked activity and empties the stack, so later checks find nothing
			// and a new activity is created.
			this.finishAll();
		}

		// 清除目标activity之上的activity
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			synchronized (this.activities) {
				Iterator<WeakReference<PluginActivity>> iterator = this.activities
						.iterator();
				// Scans bottom to top: the first match becomes the target, and every live entry
				// above it is removed and its proxy finished. For example, [A, B, C] with target B
				// finishes C and keeps A and B.
				while (iterator.hasNext()) {
					target = iterator.next();
					PluginActivity item = target.get();
					// 如果pluginActivity为空
					if (item == null) {
						iterator.remove();
					} else if (activity != null) {
						// 移除目标之上的activity
						iterator.remove();
						item.setPluginActivityManager(null);
						item.getProxy().finish();
					}
					// 寻找与pkg和clazz相同的activity
					else if (this.matches(pkg, clazz, item)) {
						activity = item;
					}
				}
			}
		}

		// Single top reuses only the top live entry, and only when it matches the component.
		if (activity== null && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			// 直接取出栈顶
			activity = this.peekTopActivity(component);
		}

		// 遍历已有的所有activity
		if (activity==null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			synchronized (this.activities) {
				Iterator<WeakReference<PluginActivity>> iterator = this.activities
						.iterator();
				while (iterator.hasNext()) {
					target = iterator.next();
					PluginActivity item = target.get();
					if (item == null) {
						iterator.remove();
					} else if (this.matches(pkg, clazz, item)) {
						// 只匹配第一个，移到栈顶
						activity = item;
						// The match is removed from its position and pushed back on top after the
						// loop, reusing the reference still held in target because of the break.
						iterator.remove();
						break;
					}
				}
				// reorder to front
				if (activity != null) {
					this.activities.push(target);
				}
			}
		}

		return activity;
	}

	/**
	 * Pops collected entries off the top until a live one appears, and returns it only if it
	 * matches. A non-matching live top stays in place and gives null, as does an empty stack.
	 */
	public PluginActivity peekTopActivity(ComponentName component) {
		PluginActivity activity = null;
		while (activity == null && !this.activities.isEmpty()) {
			activity = this.activities.peek().get();
			if (activity == null) {
				this.activities.pop();
			} else if (this.matches(component.getPackageName(),
					component.getClassName(), activity)) {
				return activity;
			} else {
				break;
			}
		}
		return null;
	}

	/**
	 * Any live entry of the stack that matches the component, or null.
	 */
	public PluginActivity findActivity(ComponentName component) {
		synchronized (this.activities) {
			// Searches bottom to top, so the oldest matching entry is returned.
			for (WeakReference<PluginActivity> item : this.activities) {
				PluginActivity activity = item.get();
				if (activity != null && this.matches(component.getPackageName(), component.getClassName(), activity)) {
					return activity;
				}
			}
		}
		return null;
	}

	private PluginActivity createActivity(String pkg, String clazz) {
		try {
			// The push happens only after a successful instantiation; any failure is rethrown
			// unchecked, wrapping the original exception.
			PluginActivity pluginActivity = pluginManager.loadPlugin(pkg).newComponent(clazz);
			this.activities.push(new WeakReference<PluginActivity>(
					pluginActivity));
			return pluginActivity;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finishes every live activity, then clears all entries, including collected ones.
	 */
	private void finishAll() {
		for (WeakReference<PluginActivity> item : this.activities) {
			PluginActivity pluginActivity = item.get();
			if (pluginActivity != null) {
				pluginActivity.setPluginActivityManager(null);
				pluginActivity.getProxy().finish();
			}
		}
		this.activities.clear();
	}

	private boolean matches(String pkg, String clazz,
			PluginActivity pluginActivity) {
		// The class name comes from the runtime class, so it must equal the component's fully
		// qualified name exactly.
		return pluginActivity.getPackageName().equals(pkg)
				&& pluginActivity.getClass().getName().equals(clazz);
	}
}
