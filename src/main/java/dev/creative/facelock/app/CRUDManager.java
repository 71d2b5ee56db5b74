/*
 * Wraps the SQLite database named by Constant.DB_NAME and stores protected apps in its app table,
 * one row per package name. Every query method opens a writable database, runs one statement and
 * closes the helper again, so the db field is only meaningful between open and close. instance
 * returns a new object on each call, so callers share nothing but the database file. The helper's
 * onCreate makes no tables, so the app table has to come from an existing database file, such as
 * the one copyDataBase copies from the assets.
 */
package dev.creative.facelock.app;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ve.facelock.to.PInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class CRUDManager {
	private static final String TAG = CRUDManager.class.getSimpleName();

	private static final int DATABASE_VERSION = 1;
	private Context context = null;

	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, Constant.DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS users");
			onCreate(db);
		}
	}

	private DatabaseHelper DBHelper;

	public CRUDManager(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public void copyDataBase(String dbPath) throws IOException {
		try {

			InputStream myInput = context.getAssets()
					.open(Constant.DB_NAME);

			File dir = new File(dbPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// dbPath is joined by plain concatenation, so it must end with a separator: /data/db/
			// gives /data/db/facepass.db. Any exception, including a missing asset, is logged and
			// not rethrown.
			String outFileName = dbPath + Constant.DB_NAME;

			OutputStream myOutput = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();
			Log.i(TAG, "  copyDataBase  success ");

		} catch (Exception e) {
			Log.e(TAG, "Error : copyDataBase  " + e.toString());
		}
	}

	public void open() throws SQLException {
		db = DBHelper.getWritableDatabase();
	}

	public void close() {
		DBHelper.close();
	}
	
	public SQLiteDatabase getDB() {
		return db;
	}

	/**********************************************************
	 * App table
	 **********************************************************/

	public Map<String, PInfo> getApps() throws SQLException {
		Map<String, PInfo> op = new HashMap<String, PInfo>();

		open();

		/**
		 * cursor get data list
		 */

		String query = "SELECT  appname,pname FROM app";
		Log.i("", "getApps  : " + query);
		Cursor cursor = db.rawQuery(query, null);

		while (cursor.moveToNext()) {
			PInfo app = new PInfo();
			app.setAppname(cursor.getString(0));
			app.setPname(cursor.getString(1));
			// Keyed by package name, so when two rows share a pname the later row replaces the
			// earlier one; an empty table gives an empty map.
			op.put(app.getPname(), app);

		}

		/**
		 * close cursor
		 */
		cursor.close();
		close();
		return op;
	}

	public PInfo getApp(String pname) throws SQLException {
		PInfo op = null;

		open();

		/**
		 * cursor get data list
		 */

		String query = "SELECT  appname,pname FROM app WHERE pname=?";

		Log.i("", "getApp  : " + query);
		// String.valueOf turns a null pname into the text null. If several rows match, the last
		// one read wins; with no match the method returns null.
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(pname) });

		while (cursor.moveToNext()) {
			PInfo app = new PInfo();
			app.setAppname(cursor.getString(0));
			app.setPname(cursor.getString(1));
			op = app;
		}

		/**
		 * close cursor
		 */
		cursor.close();
		close();
		return op;
	}

	public void insertApp(PInfo app) {
		try {
			open();
			ContentValues initialValues = new ContentValues();
			initialValues.put("appname", app.getAppname());
			initialValues.put("pname", app.getPname());
			// Any exception from opening the database or inserting the row is logged and not
			// rethrown.
			db.insert("app", null, initialValues);
			close();
		} catch (Exception e) {
			Log.e(TAG, "Error : insertApp  " + e.toString());
		}
	}

	public void deleteApp(PInfo app) {
		try {
			open();
			// Removes every row with this package name; deleting a package that is not stored
			// affects no rows.
			db.delete("app", "pname=?", new String[] { String.valueOf(app.getPname()) });
			close();
		} catch (Exception e) {
			Log.e(TAG, "Error : deleteApp  " + e.toString());
		}
	}
    
	/**************************
	 * Factory: new instance per call
	 **************************/

	public static CRUDManager instance(Context context) {
		return new CRUDManager(context);
	}
	
	/**************************
	 * checking whether the database file exists
	 **************************/
	private boolean isDataBaseExist(String dbPath) {
		// Checks the same path copyDataBase writes to, so dbPath again needs a trailing separator.
		File dbFile = new File(dbPath + Constant.DB_NAME);
		return dbFile.exists();
	}
}
