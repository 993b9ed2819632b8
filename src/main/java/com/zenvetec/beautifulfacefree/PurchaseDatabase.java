/*
 * Opens one writable SQLite connection in the constructor and keeps it for queries and inserts
 * until close releases it through the helper. The helper creates the single table the first time
 * the file is opened.
 */
package com.zenvetec.beautifulfacefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchased items, on the device. Each row is one product, its id in the column "_id".
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	static final String PURCHASED_PRODUCT_ID_COL = "_id";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening here runs the helper's onCreate on a new file, so the table exists before any
		// call below.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public Cursor queryAllPurchasedItems() {
		// Returns every row, with only the id column; the caller closes the returned cursor.
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_PRODUCT_ID_COL },
				null, null, null, null, null);
	}

	/**
	 * A product already recorded stays one row.
	 */
	void insertPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		mDb.insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The text primary key is what lets the insert's ignore mode keep duplicates out.
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " ("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
