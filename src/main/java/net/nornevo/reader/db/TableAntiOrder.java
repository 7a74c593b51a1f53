/*
 * Stores one reverse-order flag per comic and resource in anti_order, keyed by a text id. insert
 * updates the row with that id and inserts one only when nothing matched. Lookups build the id by
 * joining comicId and resId and read the row back.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.nornevo.reader.model.AntiOrder;

public class TableAntiOrder {
	private TableAntiOrder() {};

	static final String TABLE_NAME = "anti_order";
	static String ITEM_ID = "_id";
	static final String ITEM_COMICID = "comicID";
	static final String ITEM_RESID = "resId";
	static final String ITEM_ISREVERSE = "isReverse";
	
	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
			+ ITEM_ID + " text primary key,"
			+ ITEM_COMICID + " text not null,"
	        + ITEM_RESID + " integer not null,"
	        + ITEM_ISREVERSE + " integer default 0)";

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Returns true on every path that does not throw.
	 */
	public synchronized static boolean insert(Context ctx, AntiOrder antiOrder) {
		SQLiteDatabase mDB = DBUtil.getmDB(ctx);
		String whereClause = ITEM_ID + " = ?";
		ContentValues cv = new ContentValues();
		cv.put(ITEM_ID, antiOrder.getId());
		cv.put(ITEM_COMICID, antiOrder.comicId);
		cv.put(ITEM_RESID, antiOrder.resId);
		cv.put(ITEM_ISREVERSE, antiOrder.isReverse ? 1 : 0);
		// Update first, then insert only when no row matched, so each id keeps a single row.
		int affectedRows = mDB.update(TABLE_NAME, cv, whereClause, new String[] { antiOrder.getId() });
		if (affectedRows <= 0) {
			mDB.insert(TABLE_NAME, null, cv);
		}
		return true;
	}

	public synchronized static boolean isReverse(Context ctx, String comicId, int resId) {
		AntiOrder antiOrder = findByComicInfo(ctx, comicId, resId);
		// A missing row or a failed read gives false.
		return antiOrder != null ? antiOrder.isReverse : false;
	}

	public synchronized static AntiOrder findByComicInfo(Context ctx, String comicId, int resId) {
		// String concatenation: comicId "abc" with resId 3 gives "abc3".
		String id = comicId + resId;
		return findById(ctx, id);
	}
	
	public synchronized static AntiOrder findById(Context ctx, String id) {
		Cursor c = null;
		String whereClause = ITEM_ID + " = ?";
		try {
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, null, whereClause, new String[] { id }, null, null, null);
			if (c.moveToNext()) {
				AntiOrder a = new AntiOrder();
				// Indices follow the create order: 0 _id, 1 comicID, 2 resId, 3 isReverse. The
				// query passes null columns, so every column comes back in table order.
				a.comicId = c.getString(1);
				a.resId = c.getInt(2);
				a.isReverse = 1 == c.getInt(3);
				return a;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
