/*
 * Records search terms with a timestamp in search_history and serves the six most recent,
 * upserting by term so a repeated search only refreshes its time. delSearchHistory clears every
 * row.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import net.nornevo.reader.model.SearchHistory;

/**
 * 搜索历史表
 */
public class TableSearchHistory {

	/**
	 * 表名
	 */
	static final String TABLE_NAME = "search_history";
	/**
	 * 字段名,自增主键
	 */
	static final String ITEM_NUMBER = "seach_id";
	/**
	 * 字段名，搜索词
	 */
	static final String ITEM_NAME = "seach_name";
	/**
	 * 创建表单的字段,时间戳
	 */
	static final String ITEM_TIMESTAMP = "timestamp";

	/**
	 * 创建表单语句
	 */
	private static final String CREATE_SQL = "create table if not exists " + TABLE_NAME
			+ "(" + ITEM_NUMBER + " integer primary key autoincrement,"
			+ ITEM_NAME + " text not null," + ITEM_TIMESTAMP + " text" + ")";

	/**
	 * 创建表单
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	
	/**
	 * 插入数据,存在则更新时间
	 */
	public static synchronized boolean insert(Context context, SearchHistory history) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put(ITEM_NAME, history.mSearchName);
		contentvalues.put(ITEM_TIMESTAMP, history.mTimeStamp);
		SQLiteDatabase mDb = DBUtil.getmDB(context);
		// Matching on the search text keeps each term to one row. A hit updates its timestamp and
		// returns true, and only a miss inserts a new row.
		int affectedRows = mDb.update(TABLE_NAME, contentvalues, ITEM_NAME + " = ? ", new String[]{history.mSearchName});
		if (affectedRows > 0) {
			// 更新时间
			return true;
		}
		//如果插入数据失败则会返回-1
		return mDb.insert(TABLE_NAME, null, contentvalues)>=0?true:false;
	}
	
	/**
	 * 获取最近6条搜索历史
	 */
	public static synchronized ArrayList<String> querySearchHistory(Context context) {
		// limit 0,6 means offset 0 and at most six rows. timestamp is a text column, so the order
		// follows string comparison of the stored values.
		String sql = "select * from " + TABLE_NAME+" order by "+ITEM_TIMESTAMP+" desc limit 0,6";
		Cursor cursor = null;
		ArrayList<String> mHistoryData = null;  
		try {
			cursor = DBUtil.getmDB(context).rawQuery(sql, null);
			// An empty table returns null rather than an empty list.
			if(cursor!=null && cursor.getCount()>0){
				mHistoryData = new ArrayList<String>();
				int INDEX_NAME = cursor.getColumnIndex(ITEM_NAME);
				while (cursor.moveToNext()) {
					String name=cursor.getString(INDEX_NAME);
					mHistoryData.add(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(cursor!=null)
				cursor.close();
		}
		return mHistoryData;
	}
	
	/**
	 * 删除历史记录
	 */
	public static synchronized  boolean delSearchHistory(Context context){
		int affectedRows=0;
		try {
			// A null where clause deletes all rows. An already empty table or an SQLiteException
			// leaves the count at 0, so the result is false.
			affectedRows=DBUtil.getmDB(context).delete(TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		if(affectedRows>0)
			return true;
		return false;
	}
}
