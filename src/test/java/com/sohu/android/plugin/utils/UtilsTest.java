/*
 * Exercises the utils package helpers inside the test app: device ids and the scookie string,
 * PersonalEncryption round trips, ManifestParser on the sample plugin, resource id lookups, query
 * string decoding, file copy with recursive delete, and process name checks. Each helper is called
 * with the app context or plain values, and the results are compared with what Android or the file
 * system reports.
 */
package com.sohu.android.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.helper.ManifestParser;
import com.sohu.android.plugin.internal.SHPluginLoader;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UtilsTest extends PluginTestCase {

	@Test
	public void deviceIdsAreStableAndScookieInfoHoldsThem() {
		String gudid = DeviceUUIDUtils.getGUDID(app);
		String gusid = DeviceUUIDUtils.getGUSID(app);
		// A ContextWrapper must give the same ids as the app itself, so the ids cannot depend on
		// which context object is passed.
		assertEquals(gudid, DeviceUUIDUtils.getGUDID(new ContextWrapper(app)));
		assertEquals(gusid, DeviceUUIDUtils.getGUSID(new ContextWrapper(app)));
		String imei = ScookieInfo.getImei(app);
		String imsi = ScookieInfo.getImsi(app);
		// The IMEI must be a real value rather than the class's default, and repeated calls must
		// agree.
		assertNotEquals(ScookieInfo.DEFAULT_IMEI, imei);
		assertEquals(imei, ScookieInfo.getImei(app));
		assertEquals(imsi, ScookieInfo.getImsi(app));

		// The first argument appears as a=7; the device ids and the screen size of this display
		// must appear as the c, d and h fields.
		String scookie = new ScookieInfo(app, "7", "9").toString();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		assertTrue(scookie, scookie.startsWith("a=7&b="));
		assertTrue(scookie, scookie.contains("&c=" + gudid + "&d=" + gusid + "&"));
		assertTrue(scookie, scookie.contains("&h=" + metrics.widthPixels + "x" + metrics.heightPixels + "&"));

		String coded = PersonalEncryption.encode("private");
		assertEquals("private", PersonalEncryption.decode(coded));
		// A changed input makes decode answer null rather than throw or return garbage.
		assertNull(PersonalEncryption.decode("x" + coded));
	}

	@Test
	public void manifestParserReadsThePluginsFiltersAndAuthority() {
		SHPluginLoader loader = manager.loadPlugin(SAMPLE);
		loader.init();
		ManifestParser parser = new ManifestParser(loader.getAsset());
		parser.parse();

		assertEquals(SAMPLE, parser.getPackageName());
		Map<IntentFilter, String>[] filters = parser.getComponentFilters();
		// Index 0 holds SecondActivity's filter and index 2 holds SampleReceiver's, while index 1
		// is empty for this manifest; each map goes from filter to class name.
		IntentFilter show = filters[0].keySet().iterator().next();
		assertEquals(SAMPLE + ".action.SHOW", show.getAction(0));
		assertTrue(show.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(Collections.singletonMap(show, SAMPLE + ".SecondActivity"), filters[0]);
		assertTrue(filters[1].isEmpty());
		IntentFilter ping = filters[2].keySet().iterator().next();
		assertEquals(SAMPLE + ".action.PING", ping.getAction(0));
		assertEquals(Collections.singletonMap(ping, SAMPLE + ".SampleReceiver"), filters[2]);
		// Providers are keyed by authority, and each value is the component within the plugin
		// package.
		assertEquals(Collections.singletonMap(SAMPLE + ".provider", new ComponentName(SAMPLE, SAMPLE + ".SampleProvider")),
				parser.getProviderComponents());
	}

	@Test
	public void resourceQueryFileAndProcessUtilities() throws Exception {
		// By the R class (the name is retried in lower case), else by the host's resources.
		assertEquals(android.R.string.ok, CPResourceUtil.getIdentifier("OK", "string", "android"));
		// An unknown package gives 0 rather than an exception.
		assertEquals(0, CPResourceUtil.getIdentifier("ok", "string", "no.such.app"));
		assertEquals("Hello from the host", app.getString(CPResourceUtil.getStringRes(app, "hello")));

		// + decodes to a space, and the percent escapes are read as UTF-8. A repeated key keeps
		// both values in order, and a key with no = holds one null value.
		UrlParameterMultimap query = new Decoder(Charset.forName("UTF-8")).parseQueryString("a=1+2&b=%E4%BD%A0%21&a=x&c");
		assertEquals(Arrays.asList("1 2", "x"), query.get("a"));
		assertEquals(Arrays.asList("\u4f60!"), query.get("b"));
		assertEquals(Collections.singletonList(null), query.get("c"));

		File source = new File(app.getFilesDir(), "source.txt");
		Files.write(source.toPath(), "data".getBytes());
		File dir = new File(app.getFilesDir(), "a");
		// copyFile must create the missing directories a and a/b itself.
		File copy = new File(dir, "b/copy.txt");
		assertTrue(FileUtils.copyFile(source, copy));
		assertEquals("data", new String(Files.readAllBytes(copy.toPath())));
		// A missing source gives false instead of throwing.
		assertFalse(FileUtils.copyFile(new File(dir, "missing"), copy));
		// Removes the directory together with everything under it.
		FileUtils.deleteRecyle(dir);
		assertFalse(dir.exists());

		assertTrue(ProcessUtils.isMainProcess());
		assertEquals(app.getPackageName(), ProcessUtils.getProcessName());
	}
}
