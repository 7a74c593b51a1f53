/*
 * Defines a SQLite view with one row per comic in history_book, joined with comic metadata and
 * site name, and reads it within a time window. create drops and rebuilds the view, so it must run
 * before getHistoryRecordByTime. The reader maps columns by position, so it depends on the SELECT
 * order in CREATE_SQL.
 */
package net.nornevo.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.SourceType;

public class ViewHistoryBook {	
	private static final String VIEW_NAME = "view_history";
	
	private static final String DROP_SQL = "drop view if exists " + VIEW_NAME;
	
	/**
	 * The join only matches history rows with storeFlag = 1, and the filter on m.comicID drops the
	 * rest. Grouping by bookID with max(timestamp) keeps each comic's latest read, and SQLite
	 * takes the other bare columns from the row that holds that maximum.
	 */
	private static final String CREATE_SQL = "CREATE VIEW view_history AS"
			+ " SELECT h.episodeName,h.source,h.sourceType,max(h.timestamp)as timestamp,h.resID"
			+ ",m.comicID,m.comicName,m.comicAuthor,m.ComicCover,s.site_name"
			+ " FROM history_book h "
			+ "left join meta_comic m on h.bookID = m.comicID and h.storeFlag = 1"
			+ " left join res_book b on b.resID = h.resId"
			+ " left join res_site s on b.siteID = s.siteID"
			+ " where m.comicID is not null"
			+ " group by h.bookID"
			+ " order by h.timestamp desc";
	
	public static void create(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * 查询数据
	 * 根据timestamp降序
	 */
	public synchronized static ArrayList<HistoryComic> getHistoryRecordByTime(Context ctx, String startTime, String endTime) {
		ArrayList<HistoryComic> list = null;
		HistoryComic book;
		Cursor cursor = null;
		
		try {
			// The window excludes startTime and includes endTime. For example, with "100" and
			// "200", a row at 100 is left out and a row at 200 is kept.
			cursor = DBUtil.getmDB(ctx).query(VIEW_NAME, 
					null, "timestamp >? and timestamp <=?", new String[]{startTime,endTime}, null, null, null);
			// No rows in the window gives null rather than an empty list.
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			list = new ArrayList<HistoryComic>();
			while (cursor.moveToNext()) {
				book = new HistoryComic();
				book.episodeName = cursor.getString(0);
				book.source = cursor.getString(1);
				// Column 2 holds the stored integer code, mapped back through SourceType.valueOf.
				// Column 4 (resID) is not read.
				book.sourceType = SourceType.valueOf(cursor.getInt(2));
				book.timestamp = cursor.getString(3);
				book.id = cursor.getString(5);
				book.name = cursor.getString(6);
				book.author = cursor.getString(7);
				book.coverPath = cursor.getString(8);
				book.siteName = cursor.getString(9);
				
				list.add(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure discards the partial list and returns null.
			list = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
}
