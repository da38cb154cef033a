/*
 * Owns the single SQLite database that holds the traffic table and offers thin insert, update,
 * delete, query and upsert helpers over it. getInstance builds the instance lazily from the
 * application context. Its constructor sets the static dbHelper that the static ClearData also
 * uses, so ClearData needs getInstance to have run first. Every data method asks dbHelper for a
 * writable database on each call. destory closes the helper and drops the instance, so the next
 * getInstance creates a new one.
 */
package com.syrovan.trafficstat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrovan.app.YunApplication;

import java.io.File;

public class MyDbHelper {
    private static final String TAG = "MyDbHelper";

    /**
     * Number of save attempts TrafficStatistic.finish makes before giving up.
     */
    public static int RETRY_COUNT=3;

    public static String DATABASE_NAME = "trafficdata.db";
    /**
     * Raising this value makes onUpgrade run on existing installs, which drops the table along
     * with all stored rows.
     */
    private static final int DATABASE_VERSION = 3;

    private SQLiteDatabase mDb;
    private static DatabaseHelper dbHelper;
    private static MyDbHelper myDbHelper;
    public static   String DATABASE_PATH = "/data/data/com.syrovan.client/databases/"+DATABASE_NAME;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Create Table
        	db.execSQL(TrafficStatistcsDO.TABEL_CREATE);
        	Log.i(TAG, "DB onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	db.execSQL("DROP TABLE IF EXISTS " + TrafficStatistcsDO.DATABASE_TABLE);
        	db.execSQL(TrafficStatistcsDO.TABEL_CREATE);
        	Log.i(TAG, "DB onUpgrade");
        }
    }

    private MyDbHelper(Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
    }

    //释放单例
    public static synchronized void destory()
    {
    	if(myDbHelper!=null)
    	{
    		myDbHelper.close();
    		myDbHelper=null;
    	}
    }

    //单例模式，如果已经有了就获取，没有就新建
    public static synchronized MyDbHelper getInstance() {
        if (null == myDbHelper)
        	myDbHelper = new MyDbHelper(YunApplication.mContext);
        return myDbHelper;
    }
    
    public static void ClearData( )
    {	     
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db!=null){
        	Log.i(TAG, "DB clear All ");
        }
    }

    /**
     * Checks the database file at DATABASE_PATH directly, without opening the database.
     */
    public static boolean exists() {
        boolean flag = true;
		flag = new File(DATABASE_PATH).exists();

        return flag;
    }
    
    public SQLiteDatabase getDb() {
        this.mDb = dbHelper.getWritableDatabase();
        return this.mDb;
    }
    /**
     * Exceptions from either close are printed and not rethrown.
     */
    public void close() {
        try {
            dbHelper.close();
            mDb.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * The caller owns the returned cursor and must close it; null comes back when no database is
     * returned.
     */
    public Cursor query(String sql , String selsctionArgs[]) {
    	Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(null != db) {
            cursor = db.rawQuery(sql, selsctionArgs);
        }
        return cursor;
    }
    
    public boolean insert(String tableName , String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(null != db) {
            // SQLiteDatabase.insert returns -1 on failure, so any row id counts as success.
            return (db.insert(tableName, nullColumnHack, values) > -1);
        }
        return false;
    }
    public boolean update(String table,ContentValues values,String whereClause,String[] whereArgs)
    {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if(null != db) {
            // True only when at least one row changed; matching nothing counts as failure.
            return (db.update(table, values, whereClause, whereArgs) > 0);
        }
        return false;
    }
    
    /**
     * Upsert: with a where clause, it selects matching _ID rows, updates them when any exist and
     * otherwise inserts values as a new row. With a null clause it always inserts. Exceptions are
     * printed and reported as false, and the probe cursor is closed in every case.
     */
    public boolean insertUpdate(String tableName, ContentValues values,
 			String WhereCause,String []args) {
		if(WhereCause!=null)
		{
			Cursor cursor=null;
			try {
				String sql = "SELECT _ID FROM " + tableName + " WHERE "+WhereCause;
				if ((cursor = query(sql, args)) != null) {
					if (cursor.getCount() > 0) {
						return update(tableName, values, WhereCause,args);
					}else
					{
						return insert(tableName,null,values);		
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}else
		{
			return insert(tableName,null,values);
		}

		return false;
	}
    
    public boolean delete(String tableName , String whereClause, String []args)
    {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	if(null != db) {
            // Returns false when nothing matched, so deleting from an empty table also gives
            // false.
            return (db.delete(tableName, whereClause , args ) > 0);
        }
        return false;
    }
    
}
