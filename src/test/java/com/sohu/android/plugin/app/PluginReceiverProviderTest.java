/*
 * Checks that broadcasts and content-provider calls made by the host reach code in the sample
 * plugin. The receiver tests load the plugin and send through the host application, then call
 * idle() so queued deliveries run before the plugin's log or a local list is compared. The
 * provider test goes through the host's ContentResolver, using URIs that UriGenerator builds from
 * the plugin's own authority.
 */
package com.sohu.android.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.utils.UriGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PluginReceiverProviderTest extends PluginTestCase {
	/**
	 * The action the sample's manifest receiver is expected to match; it is built on SAMPLE so it
	 * lies inside the plugin's package name.
	 */
	private static final String PING = SAMPLE + ".action.PING";

	@Test
	public void manifestReceiverGetsHostBroadcastOnceApplicationStarts() throws Exception {
		// getApplication starts the plugin's application, which lets its manifest receivers get
		// broadcasts; this is why the log's first entry is the application's onCreate.
		manager.loadPlugin(SAMPLE).getApplication();
		app.sendBroadcast(new Intent(PING).putExtra("extra", "x"));
		// Broadcast delivery is queued, so the log is checked only after idle() has drained it.
		idle();
		assertEquals(Arrays.asList("application onCreate", "receiver " + PING + " data=null extra=x"), sampleLog());
	}

	@Test
	public void pluginCodeRegistersAndUnregistersReceiver() throws Exception {
		PluginContext context = (PluginContext) manager.loadPlugin(SAMPLE).getPluginBaseContext();
		final List<String> got = new ArrayList<String>();
		PluginBroadcastReceiver receiver = new PluginBroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getStringExtra("extra"));
			}
		};
		// The receiver is registered through the plugin's own context, yet broadcasts sent by the
		// host must still reach it.
		context.registerReceiver(receiver, new IntentFilter("plugin.action.OWN"));
		app.sendBroadcast(new Intent("plugin.action.OWN").putExtra("extra", "first"));
		idle();
		// Once it is unregistered, the "second" broadcast must not arrive, so got holds only
		// "first".
		context.unregisterReceiver(receiver);
		app.sendBroadcast(new Intent("plugin.action.OWN").putExtra("extra", "second"));
		idle();
		assertEquals(Arrays.asList("first"), got);
	}

	@Test
	public void explicitBroadcastGoesThroughProxyReceiver() throws Exception {
		// This explicit intent names the plugin's receiver class and carries a data URI and an
		// extra, so the log line shows that the action, the data and the extra all come through.
		Intent direct = new Intent(SAMPLE + ".action.DIRECT", Uri.parse("sample://item/1"))
				.setClassName(SAMPLE, SAMPLE + ".SampleReceiver").putExtra("extra", "z");
		// The loader wraps the plugin intent in one aimed at its proxy receiver, and the host
		// sends that wrapper instead of the original.
		app.sendBroadcast(manager.loadPlugin(SAMPLE).getProxyBroadcastIntent(direct));
		idle();
		// Index 1, because entry 0 is the application onCreate that loading the plugin caused.
		assertEquals("receiver " + SAMPLE + ".action.DIRECT data=sample://item/1 extra=z", sampleLog().get(1));
	}

	@Test
	public void hostContentResolverReachesPluginProvider() {
		ContentResolver resolver = app.getContentResolver();
		// The plugin's own content URI is wrapped so that the host resolver can route it to the
		// plugin's provider.
		Uri uri = UriGenerator.generateUri(SAMPLE, Uri.parse("content://" + SAMPLE + ".provider/items"));
		Cursor first = resolver.query(uri, null, null, null, null);
		Cursor second = resolver.query(uri, null, null, null, null);
		first.moveToFirst();
		second.moveToFirst();
		assertEquals("/items", first.getString(0));
		// The second column must be equal in both queries, so two separate calls see the same
		// provider state.
		assertEquals(first.getInt(1), second.getInt(1));
		ContentValues values = new ContentValues();
		values.put("name", "n1");
		// The values asserted here come from the sample provider: insert appends the name to the
		// URI, update reports 1 row and delete reports 2.
		assertEquals("content://" + SAMPLE + ".provider/items/n1", resolver.insert(uri, values).toString());
		assertEquals(1, resolver.update(uri, values, null, null));
		assertEquals(2, resolver.delete(uri, null, null));
		assertEquals("vnd.android.cursor.dir/sample", resolver.getType(uri));

		// No plugin declares this authority, so query returns null and delete returns 0 rather
		// than throwing.
		Uri unknown = UriGenerator.generateUri(SAMPLE, Uri.parse("content://nobody.provider/items"));
		assertNull(resolver.query(unknown, null, null, null, null));
		assertEquals(0, resolver.delete(unknown, null, null));
	}
}
