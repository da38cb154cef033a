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
	private static final int PUSH_MESSAGE_ID = 2;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, HMMsgDefines.DB_TABLE_NAME, PUSH_MESSAGES);
		sUriMatcher.addURI(AUTHORITY, HMMsgDefines.DB_TABLE_NAME + "/#", PUSH_MESSAGE_ID);
	}

	private PushDbHelper mDbHelper;

	private static class PushDbHelper extends SQLiteOpenHelper {

		PushDbHelper(Context context) {
			super(context, HMMsgDefines.DB_NAME, null, HMMsgDefines.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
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
			db.execSQL("DROP TABLE IF EXISTS " + HMMsgDefines.DB_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new PushDbHelper(getContext());
		return true;
	}

	/**
	 * 单条记录的Uri把 _id=? 加到条件里，参数随selectionArgs一起传入
	 */
	private String whereWithId(String selection) {
		String where = BaseColumns._ID + "=?";
		if (selection != null && selection.length() > 0) {
			where = where + " AND (" + selection + ")";
		}
		return where;
	}

	private String[] argsWithId(Uri uri, String[] selectionArgs) {
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor;
		switch (sUriMatcher.match(uri)) {
		case PUSH_MESSAGES:
			cursor = db.query(HMMsgDefines.DB_TABLE_NAME, projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		case PUSH_MESSAGE_ID:
			cursor = db.query(HMMsgDefines.DB_TABLE_NAME, projection, whereWithId(selection),
					argsWithId(uri, selectionArgs), null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case PUSH_MESSAGES:
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + HMMsgDefines.DB_TABLE_NAME;
		case PUSH_MESSAGE_ID:
			return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + HMMsgDefines.DB_TABLE_NAME;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != PUSH_MESSAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = db.insert(HMMsgDefines.DB_TABLE_NAME, null, values);
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(PUSH_CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(PUSH_CONTENT_URI, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case PUSH_MESSAGES:
			count = db.delete(HMMsgDefines.DB_TABLE_NAME, selection, selectionArgs);
			break;
		case PUSH_MESSAGE_ID:
			count = db.delete(HMMsgDefines.DB_TABLE_NAME, whereWithId(selection),
					argsWithId(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(PUSH_CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case PUSH_MESSAGES:
			count = db.update(HMMsgDefines.DB_TABLE_NAME, values, selection, selectionArgs);
			break;
		case PUSH_MESSAGE_ID:
			count = db.update(HMMsgDefines.DB_TABLE_NAME, values, whereWithId(selection),
					argsWithId(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(PUSH_CONTENT_URI, null);
		}
		return count;
	}
}
