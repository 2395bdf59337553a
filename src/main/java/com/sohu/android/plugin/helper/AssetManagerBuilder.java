package com.sohu.android.plugin.helper;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes an AssetManager over the given APK or jar paths.
 */
public class AssetManagerBuilder {
	private List<String> paths = new ArrayList<String>();

	public AssetManagerBuilder addAssetPath(String path) {
		paths.add(path);
		return this;
	}

	/**
	 * @return the AssetManager, or null when it can not be made or a path can not be added
	 */
	public AssetManager build() {
		try {
			AssetManager assetManager = new AssetManager();
			for (String path : paths) {
				// addAssetPath returns 0 for a path it can not add, and one bad path fails the
				// whole build.
				if (assetManager.addAssetPath(path) == 0) {
					return null;
				}
			}
			return assetManager;
		} catch (Throwable e) {
			// Any Throwable, including linkage errors, ends in null rather than propagating.
			e.printStackTrace();
			return null;
		}
	}
}
