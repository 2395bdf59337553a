/*
 * Log collector contract: level-tagged entries, explicit save, and immediate-post variant.
 */
package com.sohu.android.plugin.log.collector.api;

public interface ILogCollect {
    void initLog(int loglevel);
    void saveLogNow();
    void addLog(int level, String log);
    void addLogAndPostNow(int level, String log);
}
