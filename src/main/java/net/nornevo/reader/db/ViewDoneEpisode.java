/*
 * Defines a SQLite view of finished downloads and reads it back. The view joins download tasks
 * with episode, reading-history, site and comic metadata, giving one row per episode. create drops
 * and rebuilds the view, so it has to run on the database before any of the queries, which all go
 * through DBUtil.getmDB. queryLastReadTime returns the newest history timestamp for a comic,
 * queryByComicId builds LocalEpisode objects, and queryDoneComics builds MyComic objects. The last
 * two read columns by position, so they depend on the column order in CREATE_SQL.
 */
package net.nornevo.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.file.ScanDirectory;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.SourceType;

/**
 * @function create view_done_episode 用于快速查询已下载完成的章节
 */
public class ViewDoneEpisode {
	private static final String VIEW_NAME = "view_done_episode";
	
	private static final String DROP_SQL = "drop view if exists " + VIEW_NAME;
	
	// downStatus 4: download finished
	private static final String CREATE_SQL = "CREATE VIEW view_done_episode AS" 
			+ " SELECT t.sectionId as episodeId,e.episodeSource as source,e.episodeName,h.pageIndex,"
			+ "t.cartoonId as comicId,s.site_name,h.timestamp as htimestamp,t.resId"
			+ ",m.comicName,m.comicAuthor,m.ComicCover,m.timestamp"
			+ " FROM task_download t"
			+ " left join res_episode e on t.sectionId = e.episodeID"
			+ " left join history_book h on h.episodeID = e.episodeID and h.pageIndex >= 0"
			+ " left join res_book b on t.resId = b.resID"
			+ " left join res_site s on b.siteID = s.siteID"
			+ " left join meta_comic m on m.comicID = t.cartoonId"
			+ " where t.downStatus = 4"
			+ " and m.comicID is not null"
			+ " group by t.sectionId"
			+ " order by t.sectionId asc";
	
	/**
	 * Dropping first lets the view be rebuilt when its SQL changes. The view keeps only history
	 * rows with pageIndex >= 0 and drops tasks with no meta_comic row. Grouping by sectionId
	 * leaves one row per episode, taking the history values from one of the matching rows.
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * 用户已下载完成的章节查询
	 * 根据comicId查询
	 */
	public synchronized static String queryLastReadTime(
			Context context, String comicId) {
		// Stays null when the comic has no row or the query throws.
		String lastReadTime = null;
		Cursor cursor = null;
		
		try {
			// max() always yields exactly one row; with no matching episode its value is NULL, so
			// getString gives null.
			cursor = DBUtil.getmDB(context).query(VIEW_NAME, 
					new String[]{"max(htimestamp)"}, "comicId = ? ", new String[]{comicId}, null, null, null);
			// Only the first row is read; the break ends the loop after it.
			while(cursor.moveToNext()) {
				lastReadTime = cursor.getString(0);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lastReadTime;
	}
	
	public synchronized static List<LocalEpisode> queryByComicId(Context context, String comicId) {
		List<LocalEpisode> list = null;
		LocalEpisode episode;
		Cursor cursor = null;
		String[] picList;
		try {
			cursor = DBUtil.getmDB(context).query(VIEW_NAME, 
					null, "comicId = ? ", new String[]{comicId}, null, null, "episodeId asc");
			// No finished episode gives null, not an empty list, so callers must check for null.
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			list = new ArrayList<LocalEpisode>();
			while (cursor.moveToNext()) {
				episode = new LocalEpisode();
				// Indexes follow the SELECT order: 0 episodeId, 1 source, 2 episodeName, 3
				// pageIndex, 5 site_name, 6 htimestamp, 7 resId. The source column is used as the
				// episode's folder path.
				episode.id = cursor.getInt(0);
				episode.path = cursor.getString(1);
				episode.name = cursor.getString(2);
				// The cover is the first entry of the folder listing, and it is left unset when
				// the folder is empty or missing.
				picList = ScanDirectory.getFilesInFolder(episode.path);
				if( picList != null && picList.length > 0 ) episode.coverPath = picList[0];
				episode.siteName = cursor.getString(5);
				episode.hTimestamp = cursor.getString(6);
				episode.pageIndex = cursor.getInt(3);
				episode.resId = cursor.getInt(7);
				
				list.add(episode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading throws away the partly built list, and the method returns
			// null.
			list = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * 用户已下载完成的漫画书查询
	 */
	public static List<MyComic> queryDoneComics(Context context) {
		List<MyComic> list = null;
		MyComic book;
		Cursor cursor = null;
		
		try {
			// The view holds one row per episode, so a comic comes back once for each finished
			// episode, newest comic timestamp first.
			cursor = DBUtil.getmDB(context).rawQuery("select * from view_done_episode order by timestamp desc", null);
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			list = new ArrayList<MyComic>();
			while (cursor.moveToNext()) {
				book = new MyComic();
				// Indexes: 4 comicId, 8 comicName, 9 comicAuthor, 10 ComicCover, 11 timestamp, 6
				// htimestamp.
				book.id = cursor.getString(4);
				book.name = cursor.getString(8);
				book.author = cursor.getString(9);
				book.coverPath = cursor.getString(10);
				book.timestamp = cursor.getString(11);
				book.htimestamp = cursor.getString(6);
				book.sourceType = SourceType.DOWN;
				
				list.add(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
