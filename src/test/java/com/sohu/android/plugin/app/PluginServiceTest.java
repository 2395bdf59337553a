/*
 * Tests starting, binding, stopping and unbinding the sample plugin's service, both from the host
 * through PluginHostHelper and from the plugin's own context. Robolectric does not run services by
 * itself, so the tests drive ProxyService by hand. For a start, the recorded intent is taken from
 * the shadow application and fed to a ProxyService the test builds. For a bind, proxyBindable
 * registers the proxy's stub binder so that any bind to ProxyService connects. The sample plugin's
 * log, read after idle(), shows which lifecycle calls reached the plugin service.
 */
package com.sohu.android.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.helper.PluginHostHelper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PluginServiceTest extends PluginTestCase {
	private static final String SERVICE = SAMPLE + ".SampleService";

	/** Records what the caller's connection got. */
	static class Connection implements ServiceConnection {
		/**
		 * Both fields hold the last values onServiceConnected received; they stay null if the
		 * connection never succeeds.
		 */
		ComponentName name;
		IBinder binder;

		public void onServiceConnected(ComponentName name, IBinder binder) {
			this.name = name;
			this.binder = binder;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/** A host's own proxy for the sample plugin's service. */
	public static class SampleProxyService extends ProxyService {
		@Override
		public ComponentName getPluginComponentName() {
			// This subclass fixes its plugin component here, and the failed-init test starts it
			// with no plugin intent at all.
			return new ComponentName(SAMPLE, SERVICE);
		}
	}

	private static Intent serviceIntent() {
		// An explicit intent naming the plugin's service class; the helpers rewrite it into one
		// aimed at the proxy.
		return new Intent().setClassName(SAMPLE, SERVICE);
	}

	/** Android binds the proxy: every bind to it gets the stub ProxyService.onBind returns. */
	private void proxyBindable() {
		// The stub comes from a freshly created ProxyService, which is given an empty intent in
		// onBind.
		IBinder stub = Robolectric.buildService(ProxyService.class).create().get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), stub);
	}

	@Test
	public void hostStartsPluginServiceAndPluginCodeStopsIt() throws Exception {
		shadowOf(app).clearStartedServices(); // the manager's PluginCoreService start
		// The helper only asks to start the proxy. Robolectric records that start request, and the
		// recorded intent is what the proxy receives next.
		PluginHostHelper.startPluginService(app, SAMPLE, serviceIntent().putExtra("extra", "one"));
		Intent started = shadowOf(app).getNextStartedService();
		// The test runs create and then startCommand(0, 1) as Android would, and idle() lets the
		// plugin service's onCreate and its first onStartCommand run.
		ProxyService proxy = Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1).get();
		idle();
		PluginHostHelper.startPluginService(app, SAMPLE, serviceIntent().putExtra("extra", "two"));
		// The second start goes to the same proxy, so the plugin service is created once and gets
		// two onStartCommand calls, with start ids 1 and 2.
		proxy.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		idle();
		assertEquals(Arrays.asList("application onCreate", "service onCreate", "service onStartCommand extra=one",
				"service onStartCommand extra=two"), sampleLog());

		// Plugin code stops the service with the plain plugin intent, and this must reach the
		// running service; its onDestroy becomes entry 4, after the four entries above.
		manager.loadPlugin(SAMPLE).getPluginBaseContext().stopService(serviceIntent());
		idle();
		assertEquals("service onDestroy", sampleLog().get(4));
	}

	@Test
	public void hostAndPluginCodeBindPluginService() throws Exception {
		proxyBindable();
		Connection conn = new Connection();
		// After idle() the connection reports the plugin's component name rather than the proxy's,
		// and it holds the binder of the plugin service.
		PluginHostHelper.bindPluginService(app, SAMPLE, serviceIntent(), conn, Context.BIND_AUTO_CREATE);
		idle();
		assertEquals(new ComponentName(SAMPLE, SERVICE), conn.name);
		assertEquals("com.example.sample.ISample", conn.binder.getInterfaceDescriptor());
		// Unbinding the only connection ends the plugin service, so the log shows onUnbind
		// followed by onDestroy.
		PluginHostHelper.unbindPluginService(app, conn);
		idle();
		assertEquals(Arrays.asList("application onCreate", "service onCreate", "service onBind", "service onUnbind",
				"service onDestroy"), sampleLog());

		Context plugin = manager.loadPlugin(SAMPLE).getPluginBaseContext();
		Connection own = new Connection();
		// A bind made from plugin code starts a new cycle of create, bind, unbind and destroy,
		// logged as entries 5 to 8.
		plugin.bindService(serviceIntent(), own, Context.BIND_AUTO_CREATE);
		idle();
		assertEquals("com.example.sample.ISample", own.binder.getInterfaceDescriptor());
		plugin.unbindService(own);
		idle();
		assertEquals(Arrays.asList("service onCreate", "service onBind", "service onUnbind", "service onDestroy"),
				sampleLog().subList(5, 9));

		// Unbound before the proxy has connected: nothing was taken, so nothing is released.
		Connection early = new Connection();
		PluginHostHelper.bindPluginService(app, SAMPLE, serviceIntent(), early, Context.BIND_AUTO_CREATE);
		PluginHostHelper.unbindPluginService(app, early);
		// Nothing is asserted after this; the test only requires that unbinding before the
		// connection completes does not throw.
		idle();
	}

	@Test
	public void pluginThatFailsToInitStopsItsProxyAndEndsTheBind() throws Exception {
		// The deploy path is taken by a folder, so the built-in plugin cannot be written there.
		new File(manager.loadPlugin(SAMPLE).getPluginInfo().pluginFile, "blocked").mkdirs();
		// Starting this proxy makes the plugin's init fail, and the proxy then stops itself.
		SampleProxyService own = Robolectric.buildService(SampleProxyService.class).create().startCommand(0, 1).get();
		idle();
		assertTrue(shadowOf(own).isStoppedBySelf());

		proxyBindable();
		PluginHostHelper.bindPluginService(app, SAMPLE, serviceIntent(), new Connection(), Context.BIND_AUTO_CREATE);
		idle();
		// The failed bind lets go of the proxy.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void missingServiceNeverConnectsAndUnknownConnectionGoesToPlatform() throws Exception {
		proxyBindable();
		Connection conn = new Connection();
		// The plugin has no class named Missing, so the bind fails and conn never receives a
		// binder.
		PluginHostHelper.bindPluginService(app, SAMPLE, new Intent().setClassName(SAMPLE, SAMPLE + ".Missing"), conn,
				Context.BIND_AUTO_CREATE);
		idle();
		assertNull(conn.binder);
		// The failed bind lets go of the proxy.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		PluginHostHelper.unbindPluginService(app, conn);
		idle();
		// Only the application started, so no service lifecycle entry was logged.
		assertEquals(Arrays.asList("application onCreate"), sampleLog());

		Connection never = new Connection();
		// This connection was never bound through a plugin, so it is passed on to the platform's
		// unbindService; it is recorded at index 2, after the two unbinds earlier in this test.
		manager.loadPlugin(SAMPLE).getPluginBaseContext().unbindService(never);
		assertSame(never, shadowOf(app).getUnboundServiceConnections().get(2));
	}
}
