package com.sohu.android.plugin.app;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;

/**
 * What a plugin's content providers extend; {@link ProxyContentProvider} makes and calls them.
 */
public abstract class PluginContentProvider extends ContentProvider {

	private String[] authorities = new String[0];

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		if (info != null && info.authority != null) {
			// Several authorities arrive joined by ';', so "a;b" gives {"a", "b"}. When info or
			// its authority is null the array stays empty and no authority matches.
			authorities = info.authority.split(";");
		}
		super.attachInfo(context, info);
	}

	public boolean matchesPluginOurAuthorities(String authority) {
		for (String item : authorities) {
			if (item.equals(authority)) {
				return true;
			}
		}
		return false;
	}
}
