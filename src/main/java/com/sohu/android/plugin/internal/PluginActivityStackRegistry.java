/*
 * Hands out one PluginActivityStack per string key, creating and caching it on first request so
 * later lookups share it.
 */
package com.sohu.android.plugin.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * 对应PluginActivityStack的注册表。
 */
public class PluginActivityStackRegistry {
	private static Map<String, PluginActivityStack> stacks=new HashMap<String, PluginActivityStack>();
	
	public static PluginActivityStack getStack(String key){
		PluginActivityStack stack=stacks.get(key);
		if(stack==null){
			stack=new PluginActivityStack();
			stacks.put(key, stack);
		}
		return stack;
	}
}
