package com.sohu.android.plugin;

/**
 * Version of this plugin framework, compared with a plugin's deploy.plugin.minSTeamerVersion and
 * sent to the update server.
 */
public class FrameworkBuild {
	public static final int FRAMEWORK_VERSION = 1;
}
