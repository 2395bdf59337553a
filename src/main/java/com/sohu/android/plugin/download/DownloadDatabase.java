/*
 * Persists download tasks in one SQLite table through a process-wide helper, turning each row into
 * a DownloadTask and back. Every public read or write opens the connection lazily through
 * openDatabase. When the connection cannot be opened, writes do nothing and reads return an empty
 * list or null. Memory-trim callbacks drop the connection, and the next call reopens it. Expired
 * rows are purged when the helper is built, and new tasks default to expiring thirty days after
 * they are constructed.
 */
package com.sohu.android.plugin.download;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase extends SQLiteOpenHelper{

	private SQLiteDatabase database;
	private static DownloadDatabase instance;

	/**
	 * Synchronized so that concurrent first calls build only one helper; the application context
	 * is kept so the singleton holds no activity.
	 */
	public static synchronized DownloadDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public DownloadDatabase(Context context) {
		// Schema version 6; a change here must be matched in onUpgrade, which rebuilds the table.
		super(context, "com.sohu.plugin.download.db", null, 6);
		// Opens the connection at construction, and it stays open until the first trim or
		// low-memory event or an explicit closeDatabase.
		deleteExpiredTasks();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {//ComponentCallbacks2  api_14  兼容旧版本加入版本判定
			// The callbacks only close the connection; the next call through openDatabase reopens
			// it, so callers never work with a closed handle.
			context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
				
				@Override
				public void onTrimMemory(int level) {
					closeDatabase();
				}
				
				@Override
				public void onLowMemory() {
					closeDatabase();
				}
				
				@Override
				public void onConfigurationChanged(Configuration newConfig) {
				}
			});
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// URL is UNIQUE, so inserting a second task with the same URL fails, while replaceTask
		// removes the old row that holds that URL.
		db.execSQL("CREATE TABLE IF NOT EXISTS TB_DOWNLOAD_TASK(ID INTEGER PRIMARY KEY"
				+ ",FILEID LONG"
				+ ",URL TEXT UNIQUE NOT NULL"
				+ ",REAL_URL TEXT"
				+ ",MD5 TEXT"
				+ ",LOCAL_PATH TEXT"
				+ ",ALLOWED_NET INT"
				+ ",SHOW_PROCESS INT"
				+ ",EXP_TIME LONG"
				+ ",CREATE_TIME LONG"
				+ ",TAG TEXT"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version below 6 drops the table, so stored tasks are lost on upgrade rather than
		// migrated.
		if (oldVersion < 6) {
			db.execSQL("DROP TABLE IF EXISTS TB_DOWNLOAD_TASK");
			onCreate(db);
		}
	}
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS TB_DOWNLOAD_TASK");
		onCreate(db);
	}

	/**
	 * Double-checked so concurrent callers share one connection; returns null when
	 * getWritableDatabase throws, and every caller treats that as a no-op.
	 */
	private SQLiteDatabase openDatabase() {
		if (database == null) {
			synchronized (this) {
				if (database == null) {
					try {
						database = getWritableDatabase();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return database;
	}

	public void closeDatabase() {
		if (database != null) {
			synchronized (this) {
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared even if close threw, so the next openDatabase always asks for a
					// fresh connection.
					database = null;
				}
			}
		}
	}

	private List<DownloadTask> queryTasks(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) { 
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return new ArrayList<DownloadDatabase.DownloadTask>(0);
		}
		// The cursor reads below use positional indexes, so this column order must stay in step
		// with them: index 0 is FILEID, 9 is ID and 10 is TAG.
		Cursor c = db.query("TB_DOWNLOAD_TASK", new String[]{"FILEID", "URL", "REAL_URL", "MD5", "LOCAL_PATH", "ALLOWED_NET", "SHOW_PROCESS", "EXP_TIME", "CREATE_TIME", "ID", "TAG"}, selection, selectionArgs, groupBy, having, orderBy);
		List<DownloadTask> list = new ArrayList<DownloadTask>(c.getCount());
		while (c.moveToNext()) {
			DownloadTask task = new DownloadTask();
			task.fileId = c.getLong(0);
			task.url = c.getString(1);
			task.realUrl = c.getString(2);
			task.md5 = c.getString(3);
			task.localPath = c.getString(4);
			task.allowedNet = c.getInt(5);
			task.showProcess = c.getInt(6);
			task.expTime = c.getLong(7);
			task.createTime = c.getLong(8);
			task.id = c.getLong(9);
			task.tag = c.getString(10);
			list.add(task);
		}
		c.close();
		return list;
	}
	
	public synchronized DownloadTask getTaskById(long id) {
		List<DownloadTask> list = queryTasks("ID=?", new String[]{String.valueOf(id)}, null, null, null);
		// Returns null when no row has that ID; ID is the primary key, so at most one row matches.
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public synchronized List<DownloadTask> getAllTasks() {
		return queryTasks(null, null, null, null, "ID");
	}

	public synchronized void insertTask(DownloadTask task) {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return;
		}
		insertTask(db, task);
	}
	
	private ContentValues toContentValues(DownloadTask task) {
		ContentValues cv = new ContentValues();
		cv.put("FILEID", task.fileId);
		cv.put("URL", task.url);
		cv.put("REAL_URL", task.realUrl);
		cv.put("MD5", task.md5);
		cv.put("LOCAL_PATH", task.localPath);
		cv.put("ALLOWED_NET", task.allowedNet);
		cv.put("SHOW_PROCESS", task.showProcess);
		// A createTime of 0 means unset and is stamped with the current time in the row only; the
		// task object itself keeps 0.
		cv.put("CREATE_TIME", task.createTime == 0 ? System.currentTimeMillis() : task.createTime);
		cv.put("EXP_TIME", task.expTime);
		cv.put("TAG", task.tag);
		// -1 marks a task not yet stored, so ID is left out and SQLite assigns one; a stored task
		// sends its ID, so replaceTask overwrites that row.
		if (task.id != -1) {
			cv.put("ID", task.id);
		}
		return cv;
	}
	
	private void insertTask(SQLiteDatabase db, DownloadTask task) {
		// insert returns -1 on failure, for example on a duplicate URL, and that value becomes the
		// task's id, marking it as unsaved again.
		task.id = db.insert("TB_DOWNLOAD_TASK", null, toContentValues(task));
	}

	public synchronized void replaceTask(DownloadTask task) {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return;
		}
		// REPLACE removes any row that clashes on ID or URL and then inserts; the new row ID is
		// written back to the task.
		task.id = db.replace("TB_DOWNLOAD_TASK", null, toContentValues(task));
	}

	public synchronized void deleteTask(DownloadTask task) {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return;
		}
		deleteTask(db, task);
	}
	
	private void deleteTask(SQLiteDatabase db, DownloadTask task) {
		// Matches by ID only, so a task whose id is still -1 deletes nothing.
		db.delete("TB_DOWNLOAD_TASK", "ID=?", new String[]{String.valueOf(task.id)});
	}

	public synchronized void deleteExpiredTasks() {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return;
		}
		// Removes every row whose expiry time is earlier than the current time.
		db.delete("TB_DOWNLOAD_TASK", "EXP_TIME<?", new String[]{String.valueOf(System.currentTimeMillis())});
	}
	
	public static class DownloadTask {
		public DownloadTask() {
			// Default expiry is 30 days ahead: 30*24*60*60 = 2,592,000 seconds, and multiplying by
			// 1000L gives 2,592,000,000 ms as a long, which avoids int overflow.
			expTime = System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000L;
		}
		public DownloadTask(Bundle b) {
			fileId = b.getLong("FILEID");
			url = b.getString("URL");
			realUrl = b.getString("REAL_URL");
			allowedNet = b.getInt("ALLOWED_NET");
			// The bundle carries SHOW_PROCESS as a boolean, stored here as 1 or 0; md5, localPath
			// and tag are not read from the bundle.
			showProcess = b.getBoolean("SHOW_PROCESS") ? 1 : 0;
			expTime = b.getLong("EXP_TIME");
			if (expTime == 0) {
				expTime = System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000L;
			}
		}
		public long fileId;
		public String md5;
		public String url;
		public String realUrl;
		public long createTime;
		public long expTime;
		public int allowedNet;
		public int showProcess;
		public String localPath;
		public String tag;
		/**
		 * Package-private; stays -1 until the task is inserted or read back from the table.
		 */
		long id = -1;
	}
}
