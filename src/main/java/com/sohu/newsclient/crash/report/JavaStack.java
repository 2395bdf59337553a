/*
 * Appends the calling thread's stack trace, from the fifth frame on, to a file as UTF-8 and also
 * logs it; write and close failures are silently swallowed.
 */
package com.sohu.newsclient.crash.report;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class JavaStack {

	public static void getJavaStack(String filename) {
		// 收集当前线程的堆栈信息
		String stack = buildJavaStackTrace();
		Log.w("womendejia", "zheshisjidjfai" + stack);
		FileOutputStream fos = null;
		try {

			File dumpFile = new File(filename);

			// Append mode lets repeated calls accumulate traces in the same file instead of
			// overwriting it.
			fos = new FileOutputStream(dumpFile, true);

			fos.write(stack.getBytes("utf-8"));
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception e) {
			}
		}
	}

	private static String buildJavaStackTrace() {
		Thread thread = Thread.currentThread();
		if (null == thread) {
			return "Not Java Thread";
		}

		StackTraceElement[] stackElements = thread.getStackTrace();
		// 过滤过短的堆栈，跳过前4帧

		if (null == stackElements || stackElements.length <= 4) {

			// With four or fewer frames nothing would remain after the skip, so a placeholder is
			// returned.
			return "Unknown Java Stack";

		}

		StringBuilder sb = new StringBuilder();

		sb.append("====Java Stack Trace ====\n");

		for (int i = 4; i < stackElements.length; ++i) {

			sb.append(stackElements[i].toString()).append("\n");

		}

		return sb.toString();

	}
}
