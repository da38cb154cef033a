/*
 * A content provider over one SQLite table of push messages, reached through a single collection
 * URI. PushDbHelper creates the table on first open and recreates it on upgrade. onCreate only
 * builds the helper, so the database opens with the first query, insert or delete. Query cursors
 * watch the requested URI, and inserts and deletes notify PUSH_CONTENT_URI. Only the table URI
 * matches, so for the row URIs that insert returns, query, insert and delete throw
 * IllegalArgumentException and getType returns null.
 */
package com.syrovan.push;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syrovan.engine.HMMsgDefines;

/**
 * 推送消息的本地存储（see1000.db 的 table_push_message）
 */
public class PushProvider extends ContentProvider {
	public static final String AUTHORITY = "com.witeyes.client.push";
	public static final Uri PUSH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ HMMsgDefines.DB_TABLE_NAME);

	private static final int PUSH_MESSAGES = 1;
	/**
	 * match returns UriMatcher.NO_MATCH for any URI not added below, and that value fails each
	 * PUSH_MESSAGES check.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, HMMsgDefines.DB_TABLE_NAME, PUSH_MESSAGES);
	}

	private PushDbHelper mDbHelper;

	private static class PushDbHelper extends SQLiteOpenHelper {

		PushDbHelper(Context context) {
			super(context, HMMsgDefines.DB_NAME, null, HMMsgDefines.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID is assigned by SQLite. The flag and number columns default to 0, so an insert
			// that leaves them out stores 0.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + HMMsgDefines.DB_TABLE_NAME + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ HMMsgDefines.DB_COLUMN_SN + " TEXT, "
					+ HMMsgDefines.DB_COLUMN_USER + " TEXT, "
					+ HMMsgDefines.DB_COLUMN_IS_READ + " INTEGER DEFAULT 0, "
					+ HMMsgDefines.DB_COLUMN_TIME + " TEXT, "
					+ HMMsgDefines.DB_COLUMN_TYPE + " INTEGER DEFAULT 0, "
					+ HMMsgDefines.DB_COLUMN_CHANNEL + " INTEGER DEFAULT 0, "
					+ HMMsgDefines.DB_COLUMN_MESSAGE + " TEXT, "
					+ HMMsgDefines.DB_COLUMN_RESERVE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored message and starts again with an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + HMMsgDefines.DB_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened lazily by getReadableDatabase
		// or getWritableDatabase.
		mDbHelper = new PushDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (sUriMatcher.match(uri) != PUSH_MESSAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query(HMMsgDefines.DB_TABLE_NAME, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Observers registered on this URI are told when a notifyChange below reaches it, and the
		// cursor can then be re-queried.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		if (sUriMatcher.match(uri) != PUSH_MESSAGES) {
			return null;
		}
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + HMMsgDefines.DB_TABLE_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != PUSH_MESSAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// insert returns -1 on failure. With no null-column hack, empty values also fail, and the
		// method then returns null.
		long rowId = db.insert(HMMsgDefines.DB_TABLE_NAME, null, values);
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(PUSH_CONTENT_URI, rowId);
		// Notifies the collection URI rather than rowUri, so observers of the whole table hear of
		// every new row.
		getContext().getContentResolver().notifyChange(PUSH_CONTENT_URI, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != PUSH_MESSAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A null selection removes every row.
		int count = db.delete(HMMsgDefines.DB_TABLE_NAME, selection, selectionArgs);
		// Observers are notified only when at least one row was removed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(PUSH_CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
