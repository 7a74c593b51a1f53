/*
 * Keeps the res_episode table, with one row per episode keyed by episodeID and tied to its
 * resource through resID. insertEpisodes upserts episode metadata in a single transaction,
 * updateEpisodeSourcePath later fills in the episode's source path, and the query methods turn
 * rows back into Episode or LocalEpisode objects. Several single-column lookups share
 * getColumnById, and getComicIdByEpid chains into TableResBook to go from an episode to its comic
 * through the resource ID. Most methods are synchronized on the class, but insertEpisodes,
 * queryEpisodesByEpIds, create and drop are not.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.file.ScanDirectory;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.SourceType;

/**
 * 章节表
 */
public final class TableResEpisode {

	public static final String TABLE_NAME = "res_episode";
	private static final String ITEM_EPISODEID = "episodeID"; // 章节ID
	private static final String ITEM_EPISODENAME = "episodeName"; // 章节名称
	private static final String ITEM_RESOURCEID = "resID";// 章节所属漫画ID
	private static final String ITEM_SID = "serialID"; // 章节连载次数
	private static final String ITEM_PAGECOUNT = "pageCount"; // 章节页数
	private static final String ITEM_EPSTATUS = "status"; // 章节完结状态
	private static final String ITEM_EPISODE_TYPE = "episodeType"; // 章节状态，是否下载完
	private static final String ITEM_SOURCE = "episodeSource"; // 章节内容预留接口

	/** 以下为废弃字段 **/
	@Deprecated
	private static final String ITEM_TIMESTAMP = "timestamp"; // 章节更新时间

	/**
	 * The timestamp column is still created, but no method here reads or writes it.
	 */
	private static final String CREATE_SQL = "create table if not exists "
			+ TABLE_NAME + "(" + ITEM_EPISODEID + " integer primary key,"
			+ ITEM_RESOURCEID + " integer," + ITEM_EPISODENAME
			+ " text not null," + ITEM_SID + " integer," + ITEM_PAGECOUNT
			+ " integer," + ITEM_EPSTATUS + " integer," + ITEM_EPISODE_TYPE
			+ " text," + ITEM_SOURCE + " text," + ITEM_TIMESTAMP + " text" + ")";

	private static final String DROP_SQL = "drop table if exists " + TABLE_NAME;

	private TableResEpisode() {
	}

	/**
	 * 插入数据,存在则更新
	 */
	public static boolean insertEpisodes(Context context,
			List<Episode> episodes) {
		String whereClause = ITEM_EPISODEID + " = ? ";
		SQLiteDatabase db = DBUtil.getmDB(context);
		db.beginTransaction();
		try {
		for (Episode e : episodes) {
			// The values omit episodeSource and episodeType, so updating an existing row keeps its
			// stored source path and type, and a newly inserted row leaves both columns null.
			ContentValues cv = new ContentValues();
			cv.put(ITEM_EPISODENAME, e.name);
			cv.put(ITEM_SID, e.sid);
			cv.put(ITEM_EPISODEID, e.id);
			cv.put(ITEM_PAGECOUNT, e.pageCount);
			cv.put(ITEM_EPSTATUS, e.end);
			cv.put(ITEM_RESOURCEID, e.resId);
			// This uses the same update-then-insert pattern as TableResBook.insert. An episode
			// whose id already exists is overwritten in place; otherwise a new row is added, all
			// within one transaction that rolls back on any exception.
			int affectedRows = db.update(TABLE_NAME, cv, whereClause,
					new String[] { e.id + "" });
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
	 * 更新单个章节的章节源路径
	 */
	public static synchronized boolean updateEpisodeSourcePath(
			Context context, String episodeSourcePath, int episodeId) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_SOURCE, episodeSourcePath);
		String whereClause = ITEM_EPISODEID + " = ?";
		String[] whereArgs = { String.valueOf(episodeId) };
		SQLiteDatabase db = DBUtil.getmDB(context);
		// update returns the number of matched rows, so an unknown episodeId updates nothing and
		// still yields true; only a -1 result gives false.
		int ret = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		if (ret == -1)
			return false;
		return true;
	}

	/**
	 * 根据epid获取漫画的comicID
	 */
	public static synchronized String getComicIdByEpid(Context context, int id) {

		String comicId = null;
		// resID is read back as text through getColumnById and then parsed. A missing episode or a
		// non-numeric value yields null.
		String rid = getColumnById(context, id, ITEM_RESOURCEID);
		if (!TextUtils.isEmpty(rid)) {
			int resId = -1;
			try {
				resId = Integer.parseInt(rid);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return comicId;
			}
			comicId = TableResBook.queryComicIdByResId(context, resId);
		}
		return comicId;
	}

	/**
	 * 根据章节ID查找章节源
	 */
	public static synchronized String getSourceById(Context context, int episodeId) {
		return getColumnById(context, episodeId, ITEM_SOURCE);
	}

	/**
	 * 根据epid获取resid,失败返回-1
	 */
	public static synchronized int getResIdByEpid(Context context, int episodeId) {
		// A missing row makes rid null, and Integer.parseInt throws NumberFormatException for null
		// as it does for non-numeric text, so both cases return -1.
		String rid = getColumnById(context, episodeId, ITEM_RESOURCEID);
		int resId=-1;
		try {
			resId = Integer.parseInt(rid);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return resId;
		}
		return resId;
	}

	/**
	 * Returns one column of the episode row as a string.
	 * Returns null when there is no row or on any error.
	 */
	private static synchronized String getColumnById(Context context, int id,
			String column) {
		String selection = ITEM_EPISODEID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };
		Cursor cu = null;
		try {
			cu = DBUtil.getmDB(context).query(TABLE_NAME, new String[] { column },
					selection, selectionArgs, null, null, null);
			boolean hasEpisodes = cu.moveToFirst();
			// getString on the integer resID column yields its text form, e.g. 42 becomes "42",
			// which is what the resID callers parse back.
			return hasEpisodes ? cu.getString(cu.getColumnIndex(column)) : null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cu != null)
				cu.close();
		}
		return null;
	}

	/**
	 * 根据resId查找保存在本地的章节信息
	 */
	public static synchronized List<Episode> queryEpisodesByResId(
			Context context, int resId) {

		String selection = ITEM_RESOURCEID + " = ? ";

		String[] columns = { ITEM_EPISODEID, ITEM_EPISODENAME, ITEM_RESOURCEID,
				ITEM_SOURCE, ITEM_EPISODE_TYPE,ITEM_PAGECOUNT };

		String[] selectionArgs = { String.valueOf(resId) };

		Cursor cursor = null;
		List<Episode> episodes = null;
		try {
			// With no matching rows the result is an empty list, but any exception, including one
			// from the status conversion, returns null instead.
			cursor = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
			episodes = new ArrayList<Episode>();
			while (cursor.moveToNext()) {
				Episode e = new Episode();
				// Reads by position, so the indexes 0 to 5 must follow the order of the columns
				// array above.
				e.id = cursor.getInt(0);
				e.name = cursor.getString(1);
				e.resId = cursor.getInt(2);
				e.path = cursor.getString(3);
				// episodeType is stored as text but is read with getInt before conversion to a
				// DownloadStatus.
				e.downStatus = DownloadEpisode.DownloadStatus.valueOf(cursor
						.getInt(4));
				e.pageCount = cursor.getInt(5);

				episodes.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(cursor!=null) cursor.close();
		}
		return episodes;
	}

	/**
	 * 根据章节id 查找章节
	 */
	public static synchronized Episode getEpisodeById(Context context,
			int episodeId) {
		Episode episode = null;
		String selection = ITEM_EPISODEID + " = ?";
		String[] selectionArgs = { String.valueOf(episodeId) };
		Cursor cu = null;
		try {
			// A null column list selects every column, so each field is looked up by name; page
			// count, status and type are not copied into the Episode.
			cu = DBUtil.getmDB(context).query(TABLE_NAME, null, selection,
					selectionArgs, null, null, null);
			if (cu.moveToNext()) {
				episode = new Episode();
				episode.id = cu.getInt(cu.getColumnIndex(ITEM_EPISODEID));
				episode.name = cu.getString(cu
						.getColumnIndex(ITEM_EPISODENAME));
				episode.path = cu.getString(cu.getColumnIndex(ITEM_SOURCE));
				episode.resId = cu.getInt(cu.getColumnIndex(ITEM_RESOURCEID));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cu != null)
				cu.close();
		}
		return episode;
	}

	/**
	 * 通过章节ID获取其对应章节
	 */
	public static List<LocalEpisode> queryEpisodesByEpIds(Context context,
			List<Integer> episodeIds) {
		if (episodeIds != null) {
			// Joins the integer IDs into a comma list for the IN clause, e.g. [3, 7] gives "3,7".
			// The rows come back sorted by episodeID ascending, not in list order.
			String sections = "";
			int len = episodeIds.size();
			for (int i = 0; i < len; i++) {
				sections += episodeIds.get(i);
				if (i < len - 1)
					sections += ",";
			}

			String sql = "select * from " + TABLE_NAME + " where "
					+ ITEM_EPISODEID + " in (" + sections + ") order by "
					+ ITEM_EPISODEID + " asc";
			Cursor cursor = null;
			List<LocalEpisode> sectionDatas = null;
			try {
				cursor = DBUtil.getmDB(context).rawQuery(sql, null);
				sectionDatas = new ArrayList<LocalEpisode>();
				// Column indexes are resolved once before the loop instead of once per row.
				int INDEX_SECTIONID = cursor.getColumnIndex(ITEM_EPISODEID);
				int INDEX_ITEM_SOURCE = cursor.getColumnIndex(ITEM_SOURCE);
				int INDEX_ITEM_SECTIONNAME = cursor
						.getColumnIndex(ITEM_EPISODENAME);
				while (cursor.moveToNext()) {
					LocalEpisode sectionData = new LocalEpisode();
					sectionData.id = (cursor.getInt(INDEX_SECTIONID));
					String path = cursor.getString(INDEX_ITEM_SOURCE);
					sectionData.path = (path);
					sectionData.name = (cursor
							.getString(INDEX_ITEM_SECTIONNAME));
					// The cover is the first entry ScanDirectory returns for the episode's folder, if any.
					String[] picList = ScanDirectory.getFilesInFolder(path);
					if (picList != null && picList.length > 0) sectionData.coverPath = picList[0];
					sectionData.sourceType = SourceType.DOWN;
					sectionDatas.add(sectionData);
				}
				return sectionDatas;
			} catch (Exception e) {
				e.printStackTrace();
				// An exception after the list is created returns the rows read so far; one raised
				// earlier returns null.
				return sectionDatas;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// A null ID list returns null rather than an empty list.
		return null;
	}

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
	}

}
