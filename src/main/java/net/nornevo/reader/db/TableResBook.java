/*
 * Stores one row per resource in the res_book table, linking a resource ID to a comic ID, a site
 * ID and the name of the latest episode. insert writes a batch of resources as upserts, while the
 * two queries map a comic ID to a site ID and a resource ID back to a comic ID. TableResSite
 * builds its join from the comic, resource, site and episode-name column constants, which is why
 * those are not private; create and drop manage the table's schema.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.nornevo.reader.model.Resource;

public class TableResBook {
	public static final String TABLE_NAME = "res_book";
	public static final String ITEM_COMICID = "comicID";
	public static final String ITEM_MAXEPISODENAME = "max_episode_name";
	static final String ITEM_RESOURCEID = "resID";
	static final String ITEM_SITEID = "siteID";
	/**
	 * 创建 漫画信息表
	 */
	private static final String CREATE_SQL = "create table if not exists "
			+ TABLE_NAME + "(" + ITEM_RESOURCEID + " integer primary key,"
			+ ITEM_COMICID + " text not null," + ITEM_SITEID
			+ " integer not null," + ITEM_MAXEPISODENAME + " text" + ")";

	private static final String DROP_SQL = "drop table if exists " + TABLE_NAME;

	/**
	 * 插入数据 ,存在则更新
	 */
	public static synchronized Boolean insert(Context context,
			List<Resource> resources) {
		// Each resource is tried as an update keyed on resID and inserted only when no row
		// matched, so repeated batches replace rows rather than duplicate them. The whole loop
		// runs in one transaction, and an exception skips setTransactionSuccessful, so
		// endTransaction rolls every write back.
		SQLiteDatabase db = DBUtil.getmDB(context);
		db.beginTransaction();
		try {
		String whereClause = ITEM_RESOURCEID + " = ?";
		for (Resource r : resources) {
			ContentValues cv = new ContentValues();
			cv.put(ITEM_RESOURCEID, r.resId);
			cv.put(ITEM_COMICID, r.comicId);
			cv.put(ITEM_SITEID, r.site_id);
			cv.put(ITEM_MAXEPISODENAME, r.max_episode_name);
			int affectedRows = db.update(TABLE_NAME, cv, whereClause,
					new String[] { r.resId + "" });
			if (affectedRows <= 0) {
				db.insert(TABLE_NAME, null, cv);
			}
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
		// Reached only when no exception escaped the loop, so the result is always true.
		return true;
	}

	/**
	 * 根据comicID查询siteID,不存在返回-1
	 */
	public static synchronized int querySiteIdByComicId(Context context,
			String comicId) {
		String selection = ITEM_COMICID + " = ?";
		String[] columns = { ITEM_SITEID };
		String[] selectionArgs = { comicId };
		Cursor cu = null;
		try {
			cu = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection,
					selectionArgs, null, null, null);
			// comicID is not unique, so a comic stored under several resources returns the siteID
			// of whichever matching row the query yields first.
			boolean hasSite = cu.moveToFirst();
			if (!hasSite) {
				return -1;
			} else {
				return cu.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cu != null)
				cu.close();
		}
		return -1;
	}

	/**
	 * 根据resID查询comicID,不存在返回null
	 */
	public static synchronized String queryComicIdByResId(Context context,
			int resId) {

		String selection = ITEM_RESOURCEID + " = ? ";
		String[] selectionArgs = { String.valueOf(resId) };

		Cursor cursor = null;
		try {
			cursor = DBUtil.getmDB(context).query(TABLE_NAME,
					new String[] { ITEM_COMICID }, selection, selectionArgs,
					null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 创建漫画表
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * 删除漫画表
	 */
	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
	}
}
