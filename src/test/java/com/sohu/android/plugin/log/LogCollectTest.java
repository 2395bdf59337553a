/*
 * Checks that LogInstance gives a LogCollectEmpty until the log plugin is installed and inited,
 * and the plugin's LogManager after that. It also checks that uploadPluginUpdateLog for SAMPLE
 * from version 1 to 2 reaches that LogManager as one addLogAndPostNow line at level 1. In that
 * line the c and id values vary, and the tail names the plugin and both versions.
 */
package com.sohu.android.plugin.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.log.collector.api.LogCollectEmpty;
import com.sohu.android.plugin.log.collector.api.LogInstance;
import com.sohu.android.plugin.utils.LogUploadHelper;

import org.junit.Test;

public class LogCollectTest extends PluginTestCase {

	@Test
	public void logCollectIsEmptyUntilTheLogPluginIsInitedThenItsLogManager() throws Exception {
		assertTrue(LogInstance.getLogInstance(app).getLogCollect() instanceof LogCollectEmpty);
		install(LOG).init();
		assertEquals(LOG + ".LogManager", LogInstance.getLogInstance(app).getLogCollect().getClass().getName());

		LogUploadHelper.uploadPluginUpdateLog(app, SAMPLE, 1, 2);
		String log = logged("LogPlugin").get(0);
		assertTrue(log, log.startsWith("addLogAndPostNow 1 c="));
		assertTrue(log, log.contains("&p=a&id="));
		assertTrue(log, log.endsWith("&Type=steamer&statType=upgrade&objType=" + SAMPLE + "&old-v=1&new-v=2"));
	}
}
