/*
 * Singleton over a private SharedPreferences file, offering string reads and a small editor whose
 * writes land on commit.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * 负责将key-value存入SharedPreferences的单例管理类.
 * 
 */
public class PrefsStore {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object; the first
     * caller's application context is kept for the process.
     */
    private static volatile PrefsStore instance;

    /**
     * Inner class so it reaches the outer prefs; each instance wraps its own editor.
     */
    public class Editor {
        SharedPreferences.Editor editor;

        public Editor() {
            editor = prefs.edit();
        }

        public Editor putString(String key, String valueStr) {
            editor.putString(key, valueStr);
            return this;
        }

        public void commit() {
            // Writes synchronously; the boolean result is dropped.
            editor.commit();
        }
    }

    public static PrefsStore getInstance(Context context) {
        if (null == instance) {
            synchronized (PrefsStore.class) {
                if (null == instance) {
                    instance = new PrefsStore(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private Context context;
    private SharedPreferences prefs;

    /**
     * Public, so a second object over the same file can bypass the singleton.
     */
    public PrefsStore(Context context) {
        this.context = context;

        // The file is named sohusdk_kv.
        prefs = this.context.getSharedPreferences("sohusdk_kv", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public Editor edit() {
        return new Editor();
    }
}
