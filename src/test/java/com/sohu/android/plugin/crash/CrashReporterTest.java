/*
 * Checks CrashReporter against the stub server provided by StubServerTestCase. Native crash files
 * in files/jnicrash and saved Java errors in files/crash are sent by init and deleted only after
 * the server accepts them. sent() checks the query fields every report must carry and parses the
 * report's crash JSON. init installs the reporter as the default uncaught-exception handler, so
 * the handler that was in place when the test object was built is restored after each test.
 */
package com.sohu.android.plugin.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.sohu.android.plugin.StubServerTestCase;
import com.sohu.android.plugin.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class CrashReporterTest extends StubServerTestCase {
	/**
	 * This is captured when the test instance is constructed, before any init in that test
	 * replaces it.
	 */
	private final Thread.UncaughtExceptionHandler runtimeHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreRuntimeHandler() {
		Thread.setDefaultUncaughtExceptionHandler(runtimeHandler);
	}

	private static JSONObject sent(StubServer.Report report) throws Exception {
		// pid carries the app id that was passed to init, and apiVersion must equal the reporter's
		// protocol constant.
		assertEquals("test-app", report.query.get("pid"));
		assertEquals(CrashReporter.PROTOCOL_VERSION, report.query.get("apiVersion"));
		assertTrue(report.query.containsKey("p1") && report.query.containsKey("gid"));
		return new JSONObject(report.crashJson());
	}

	private File nativeCrash() throws Exception {
		// Writes one native crash file in the form the reporter reads: a millisecond time on the
		// first line, then the stack.
		File jniDir = new File(app.getFilesDir(), "jnicrash");
		jniDir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(jniDir, "1.stacktrace"));
		out.write("1700000000000\n#00 pc 00001234 libsample.so\n".getBytes("UTF-8"));
		out.close();
		return jniDir;
	}

	@Test
	public void reportsStayUntilTheServerTakesThemAndNeedNoPhonePermission() throws Exception {
		// The phone-state permission is denied, so the report must be built without it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		File jniDir = nativeCrash();
		// The server answers 500, so the report is sent but not accepted and its file must stay.
		server.setStatusOverride(500);
		CrashReporter.init(app, "test-app");
		waitFor(() -> server.getCrashReports().size() == 1);
		Thread.sleep(500); // the refused answer has reached the reporter
		assertEquals(1, jniDir.list().length);

		server.setStatusOverride(0);
		// A second init, with the server now accepting, sends the same file again and then deletes
		// it.
		CrashReporter.init(app, "test-app");
		waitFor(() -> server.getCrashReports().size() == 2 && jniDir.list().length == 0);
		// The stack is the file's content minus its first line.
		assertEquals("#00 pc 00001234 libsample.so\n", sent(server.getCrashReports().get(1)).getJSONObject("crashInfo").getString("stack"));
	}

	@Test
	public void savedErrorsAndCrashesAreSentByTheNextInit() throws Exception {
		File crashDir = new File(app.getFilesDir(), "crash");
		File jniDir = nativeCrash();
		CrashReporter.init(app, "test-app");
		waitFor(() -> server.getCrashReports().size() == 1 && jniDir.list().length == 0);
		JSONObject nativeCrash = sent(server.getCrashReports().get(0));
		assertEquals("#00 pc 00001234 libsample.so\n", nativeCrash.getJSONObject("crashInfo").getString("stack"));
		// The first line of the file becomes crashContext.ctime.
		assertEquals("1700000000000", nativeCrash.getJSONObject("crashContext").getString("ctime"));

		// saveError writes one file to the crash folder and leaves the process alive.
		CrashReporter.saveError(new RuntimeException("kept"));
		assertEquals(1, crashDir.list().length);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// On a device the process dies in killProcess; here Process only records it, so the
		// handler's System.exit that follows is refused.
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is refused.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			// The uncaught exception goes to the reporter's handler, which saves the crash and
			// calls killProcess; the SecurityException from the refused exit then ends the thread.
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			thread.join();
		} finally {
			// The manager is removed in finally so that it stays in force only for this thread's
			// run.
			System.setSecurityManager(null);
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The folder now holds two files: the saved error and the crash.
		assertEquals(2, crashDir.list().length);

		CrashReporter.init(app, "test-app");
		waitFor(() -> server.getCrashReports().size() == 3 && crashDir.list().length == 0);
		// The reports go in the order the folder lists them.
		List<StubServer.Report> reports = server.getCrashReports();
		JSONObject crash = sent(reports.get(1));
		JSONObject saved = sent(reports.get(2));
		// Because the order is not fixed, the two reports are swapped if needed so that crash
		// holds the one containing "boom".
		if (!crash.getJSONObject("crashInfo").getString("stack").contains("boom")) {
			JSONObject swap = crash;
			crash = saved;
			saved = swap;
		}
		assertTrue(crash.getJSONObject("crashInfo").getString("stack").contains("IllegalStateException: boom"));
		assertEquals(app.getPackageName(), crash.getJSONObject("crashContext").getString("packageName"));
		assertTrue(crash.getJSONObject("crashContext").has("machineId"));
		assertTrue(saved.getJSONObject("crashInfo").getString("stack").contains("kept"));
	}
}
