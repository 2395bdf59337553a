/*
 * Loads the nativeCrash library from the app's native library directory and registers crash info
 * with it; unregistering and crash generation call straight into native code.
 */
package com.sohu.newsclient.crash.report;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Java-JNI通信桥接类
 */

public class NativeCrashInit {

	public static void registerForNativeCrash(Context context, String crashInfo) {

		if (null == crashInfo) {
			return;
		}

		String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;

		File libFile = new File(nativeLibDir, "libnativeCrash.so");

		// Checking the file first skips loading quietly when the library is not packaged.
		if (libFile.exists()) {
			// Throwable is caught so an UnsatisfiedLinkError from loading or linking is printed
			// rather than thrown.
			try {
				// Load libnativeCrash.so
				System.loadLibrary("nativeCrash");
				// Register for crash.

				boolean result = nRegisterForNativeCrash(crashInfo);
				if (!result) {
					Log.e("Steamer", "Could not register for native crash as nativeCrashHandler_onLoad was not called in JNI context");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	public static void unregisterForNativeCrash() {

		// Needs the library loaded by registerForNativeCrash first; otherwise this call throws
		// UnsatisfiedLinkError.
		nUnregisterForNativeCrash();
	}

	/**
	 * 调用本地代码 使其产生异常
	 */
	public static void generateCrash() {
		makecrash();
	}

	// Native interface declarations
	private static native boolean nRegisterForNativeCrash(String crashInfo);

	private static native void nUnregisterForNativeCrash();

	private static native void makecrash();

}
