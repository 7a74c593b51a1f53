/*
 * Stores one row per source site, keyed by siteID with its URL and name, and resolves which sites
 * carry a given comic. insert upserts site rows taken from Resource objects in one transaction,
 * and getSiteInfo joins this table with res_book to list every site entry for a comic ID.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.model.Resource;

public class TableResSite {
	public static final String TABLE_NAME = "res_site";

	static final String ITEM_SITEID = "siteID";
	static final String ITEM_SITENAME = "site_name";

	private static final String ITEM_SITEURL = "site_url";
	
	/**
	 * Inner join on siteID, filtered by comicID. It yields one row per res_book entry whose site
	 * also exists here, with site name, comic ID, resource ID and latest episode name in that
	 * column order.
	 */
	private static final String QUERY_SQL ="select s."+ITEM_SITENAME +",b."+TableResBook.ITEM_COMICID +" ,b."
			+TableResBook.ITEM_RESOURCEID +" ,b."+TableResBook.ITEM_MAXEPISODENAME
			+" from "+TABLE_NAME+" s,"+TableResBook.TABLE_NAME+" b"
			+" where s."+ITEM_SITEID+" = b."+TableResBook.ITEM_SITEID
			+" and b."+TableResBook.ITEM_COMICID+" = ?";

	private static final String CREATE_SQL = "create table if not exists " + TABLE_NAME
			+ "(" + ITEM_SITEID + " integer primary key," + ITEM_SITEURL + " text not null,"
			+ ITEM_SITENAME + " text" + ")";

	private static final String DROP_SQL = "drop table if exists " + TABLE_NAME;

	/**
	 * 插入数据,存在则更新
	 */
	public static synchronized Boolean insert(Context context,
			List<Resource> resources) {
		SQLiteDatabase db = DBUtil.getmDB(context);
		db.beginTransaction();
		try {
		for (Resource r : resources) {
			ContentValues cv = new ContentValues();
			cv.put(ITEM_SITEID, r.site_id);
			cv.put(ITEM_SITEURL, r.site_url);
			cv.put(ITEM_SITENAME, r.site_name);
			// Several resources on the same site upsert that one site row in turn, so the last
			// resource in the list decides the stored URL and name.
			int affectedRows = db.update(TABLE_NAME, cv, ITEM_SITEID
					+ " = ? ", new String[] { r.site_id + "" });
			if (affectedRows <= 0) {
				db.insert(TABLE_NAME, null, cv);
			}
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
		return true;
	}

	/**
	 * 删除表
	 */
	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
	}

	/**
	 * 创建表
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * 获取漫画的源
	 */
	public static synchronized ArrayList<Resource> getSiteInfo(Context context,String comicId) {
		if(TextUtils.isEmpty(comicId))
			return null;
		Cursor cu = null;
		ArrayList<Resource> siteInfos = null;
		try {
			cu = DBUtil.getmDB(context).rawQuery(QUERY_SQL, new String[] { comicId });
			// No rows gives null, not an empty list; only SQLiteException is caught, so other
			// exceptions reach the caller.
			if (cu == null || cu.getCount() == 0)
				return null;
			siteInfos = new ArrayList<Resource>();
			while (cu.moveToNext()) {
				Resource si = new Resource();
				si.site_name = cu.getString(0);
				si.comicId =cu.getString(1);
				si.resId=cu.getInt(2);
				si.max_episode_name=cu.getString(3);
				siteInfos.add(si);
			}
			return siteInfos;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cu != null)
				cu.close();
		}
		return siteInfos;
	}
}
