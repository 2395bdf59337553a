/*
 * No-op ILogCollect handed out when the log plugin is unavailable, so callers can log without null
 * checks.
 */
package com.sohu.android.plugin.log.collector.api;

public class LogCollectEmpty implements ILogCollect {
    @Override
    public void initLog(int loglevel) {

    }

    @Override
    public void saveLogNow() {

    }

    @Override
    public void addLog(int level, String log) {

    }

    @Override
    public void addLogAndPostNow(int level, String log) {

    }

}
