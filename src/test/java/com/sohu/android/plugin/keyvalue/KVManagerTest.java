package com.sohu.android.plugin.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.sohu.android.plugin.PluginTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The value is kept in several stores, and a read from any one of them rewrites the others.
 */
public class KVManagerTest extends PluginTestCase {

	@Test
	public void valueComesBackFromAnyStoreAndRepairsTheOthers() {
		app.getApplicationInfo().targetSdkVersion = 22; // below 23 Settings.System takes part
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the secret file's place
		KVManager.setValueForThisApp(app, "key", "value");
		assertEquals("value", KVManager.getValueFromThisApp(app, "key"));

		// Preferences lost: Settings gives the value back and the preferences are written again.
		SharedPreferences prefs = app.getSharedPreferences("sohusdk_kv", 0);
		prefs.edit().clear().commit();
		assertEquals("value", KVManager.getValueFromThisApp(app, "key"));
		assertEquals("value", prefs.getString("key", null));

		// Settings and preferences lost: the secret file gives it back to both.
		Settings.System.putString(app.getContentResolver(), "key", null);
		prefs.edit().clear().commit();
		assertEquals("value", KVManager.getValueFromThisApp(app, "key"));
		assertEquals("value", prefs.getString("key", null));
		// Settings holds the value in ChecksumCodec form, not as plain text.
		assertEquals("value", ChecksumCodec.decode(Settings.System.getString(app.getContentResolver(), "key")));

		// Cleared: no store keeps the old value to give back.
		KVManager.setValueForThisApp(app, "key", null);
		assertNull(KVManager.getValueFromThisApp(app, "key"));
	}

	@Test
	public void checksumCodecRefusesAChangedCheckDigit() {
		String coded = ChecksumCodec.encode("value");
		assertEquals("value", ChecksumCodec.decode(coded));
		// The last character is a decimal check digit. Adding 1 modulo 10 always changes it; for
		// example, 9 becomes 0.
		int digit = coded.charAt(coded.length() - 1) - '0';
		assertNull(ChecksumCodec.decode(coded.substring(0, coded.length() - 1) + (digit + 1) % 10));
	}
}
