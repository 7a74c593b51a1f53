/*
 * Keeps favorites in the favorite table, one row per comic. storeFlag 1 marks a comic as in
 * favorites and 0 as removed, so removal keeps the row. insert sets the flag and timestamp,
 * updating by comicID or inserting when no row matched. queryStatusById reads the flag, and the
 * delete methods set it to 0. The favorites list query reads only rows with flag 1.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.nornevo.reader.model.OnlineComic;

public class TableFavorite {
	static final String TABLE_NAME = "favorite";
	static final String ITEM_COMICID = "comicID";
	private static final String ITEM_USERID = "uesrID";
	static final String ITEM_STOREFLAG = "storeFlag"; // 1 means in favorite 0 means delete
	private static final String ITEM_SRCTYPE = "sourceType";
	private static final String ITEM_SORTID = "sortId";
	static final String ITEM_TIMESTAMP = "timestamp";

	private static final String CREATE_SQL = "create table if not exists "
			+ TABLE_NAME + "("
			+ ITEM_COMICID + " text not null,"
			+ ITEM_USERID + " integer default 0,"
			+ ITEM_STOREFLAG + " integer," + ITEM_SRCTYPE + " integer,"
			+ ITEM_SORTID + " integer," + ITEM_TIMESTAMP + " text" + ")";

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	public synchronized static boolean insert(Context ctx, OnlineComic mOnlineComic) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_COMICID, mOnlineComic.id);
		cv.put(ITEM_STOREFLAG, "1");
		cv.put(ITEM_TIMESTAMP, mOnlineComic.timestamp);
		SQLiteDatabase mDB = DBUtil.getmDB(ctx);
		// Update runs first; insert runs only when no row matched. A failed insert returns -1,
		// which gives false.
		if (mDB.update(TABLE_NAME, cv, ITEM_COMICID + " = ? ",
				new String[] { mOnlineComic.id }) > 0
				|| mDB.insert(TABLE_NAME, null, cv) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the stored flag of the first matching row, or -1 when there is no row or an
	 * exception is caught.
	 */
	public synchronized static int queryStatusById(Context ctx, String id) {
		String selection = ITEM_COMICID + " = ?";
		String[] selectionArg = new String[] { id };
		String[] columns = new String[] { ITEM_STOREFLAG };
		Cursor c = null;
		try {
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, selectionArg, null, null, null);
			boolean hasComic = c.moveToFirst();
			return hasComic ? c.getInt(0) : -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * A null list sets the flag to 0 on every row. A non-null list updates each id, and an empty
	 * list changes nothing and returns true.
	 */
	public static boolean deleteByComicIds(Context ctx, List<String> deleteComicIds) {
		boolean success = true;
		SQLiteDatabase db = DBUtil.getmDB(ctx);
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STOREFLAG, 0);
		if (deleteComicIds != null) {
			// All updates for the list run in one transaction and are committed together.
			db.beginTransaction();
			for (String comicId : deleteComicIds) {
				db.update(TABLE_NAME, cv, ITEM_COMICID + " = ? ",
						new String[] { comicId });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			return success;
		}
		int affectedRows = db.update(TABLE_NAME, cv, null, null);
		return affectedRows >= 0;
	}

	/**
	 * True only when a row with this comicID existed and was updated.
	 */
	public static boolean deleteByComicId(Context ctx, String comicId) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STOREFLAG, "0");
		return DBUtil.getmDB(ctx).update(
				TABLE_NAME,
				cv,
				ITEM_COMICID + " = ? ",
				new String[] { comicId }) > 0;
	}
}
