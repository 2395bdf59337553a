/*
 * Log collector of the log plugin. initLog and saveLogNow do nothing, and both add methods write
 * their level and text to the LogPlugin log tag, where tests read them back.
 */
package com.sohu.news.log;

import android.util.Log;

import com.sohu.android.plugin.log.collector.api.ILogCollect;

public class LogManager implements ILogCollect {
	public void initLog(int loglevel) {
	}

	public void saveLogNow() {
	}

	public void addLog(int level, String log) {
		Log.i("LogPlugin", "addLog " + level + " " + log);
	}

	public void addLogAndPostNow(int level, String log) {
		Log.i("LogPlugin", "addLogAndPostNow " + level + " " + log);
	}
}
