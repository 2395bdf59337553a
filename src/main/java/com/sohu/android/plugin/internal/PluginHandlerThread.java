package com.sohu.android.plugin.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The framework's one background thread, whose handler runs tasks in the order they are posted.
 */
public class PluginHandlerThread {
	private static HandlerThread handlerThread;
	private static Handler defaultHandler;
	private static Handler mainHandler;

	public static synchronized HandlerThread handlerThread() {
		// Synchronized, so simultaneous first calls start only one thread. Nothing here ever quits
		// it.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("PluginHandlerThread");
			handlerThread.start();
		}
		return handlerThread;
	}

	public static synchronized Handler defaultHandler() {
		if (defaultHandler == null) {
			// getLooper waits until the started thread has its looper, so tasks are never posted
			// to a missing looper.
			defaultHandler = new Handler(handlerThread().getLooper());
		}
		return defaultHandler;
	}

	public static synchronized Handler mainHandler() {
		if (mainHandler == null) {
			// Runs posted tasks on the main thread.
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
