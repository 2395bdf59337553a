/*
 * Sample plugin provider whose answers are fixed, so tests can see which calls reach it. query
 * returns one row with the uri path and this instance's identity hash, which shows whether two
 * queries hit the same instance. insert appends the name value to the uri, delete always returns
 * 2, and update returns the number of values given.
 */
package com.example.sample;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sohu.android.plugin.app.PluginContentProvider;

public class SampleProvider extends PluginContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "path", "instance" });
		cursor.addRow(new Object[] { uri.getPath(), System.identityHashCode(this) });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/sample";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, values.getAsString("name"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 2;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return values.size();
	}
}
