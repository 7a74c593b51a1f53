/*
 * Keeps per-comic reading history in one SQLite table, reached through DBUtil.getmDB. insert is
 * the single write path: it first looks up the comic's newest row, then decides whether to insert
 * a row, update every row of the comic, or update rows by episode. The query methods each rebuild
 * a HistoryComic from the first row of their cursor, and return null when nothing matches or an
 * exception is caught. clean and deleteByComicId never remove rows; they set storeFlag to 0, and a
 * later insert sets it back to 1.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.SourceType;

/**
 * 历史记录类型：<br/>
 * bookID:漫画ID<br/>
 * resID:场景ID<br/>
 * episodeID:章节ID<br/>
 * episodeName：章节名称<br/>
 * source:场景信息<br/>
 * pageIndex:翻页位置<br/>
 * timestamp:阅读时间戳<br/>
 * sourceType:漫画来源<br/>
 * storeFlag:标记记录是否有效，清理或删除时置为0
 * 
 * @see SourceType
 */
public class TableHistoryBook {
	/** 表名 */
	static final String TABLE_NAME = "history_book";
	/**
	 * storeFlag defaults to 1, so rows written without the column still count as stored; timestamp
	 * is a text column, so "desc" ordering below compares it as text.
	 */
	private static final String CREATE_SQL = "create table if not exists "
			+ TABLE_NAME
			+ "(bookID text not null,"
			+ "resID integer,"
			+ "episodeID integer,"
			+ "episodeName text,"
			+ "source text,"
			+ "pageIndex integer,"
			+ "timestamp text,"
			+ "sourceType integer,"
			+ "storeFlag integer default 1)";

	/**
	 * Column names left package-visible can be used by other classes in the db package; episodeID
	 * and pageIndex stay private.
	 */
	static final String ITEM_BOOKID = "bookID";
	static final String ITEM_RESOURCEID = "resID";
	private static final String ITEM_EPISODEID = "episodeID";
	static final String ITEM_EPISODENAME = "episodeName";
	static final String ITEM_SRC = "source";
	private static final String ITEM_INDEX = "pageIndex";
	static final String ITEM_TIMESTAMP = "timestamp";
	static final String ITEM_SRCTYPE = "sourceType";
	static final String ITEM_STOREFLAG = "storeFlag";

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	/**
	 * Upload-type comics keep one row per comic; other types keep one row per episode. Example: a
	 * comic whose newest row has episode 5, read again at episode 7 with no row for 7, gets a new
	 * row, leaving two rows. Putting storeFlag 1 in cv means any row written here becomes stored
	 * again, even after clean.
	 */
	public synchronized static void insert(Context ctx, HistoryComic comic) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_BOOKID, comic.id);
		cv.put(ITEM_RESOURCEID, comic.resId);
		cv.put(ITEM_EPISODEID, comic.episodeId);
		cv.put(ITEM_EPISODENAME, comic.episodeName);
		cv.put(ITEM_INDEX, comic.pageIndex);
		cv.put(ITEM_TIMESTAMP, comic.timestamp);
		cv.put(ITEM_SRCTYPE, comic.sourceType.getValue());
		cv.put(ITEM_STOREFLAG, 1);
		cv.put(ITEM_SRC, comic.source);

		// 根据ComicId检查记录是否存在，不存在则直接插入。（首次阅读漫画）
		HistoryComic historyComic = queryNewestEpisodeByComicId(ctx, comic.id);
		// No row for this bookID at all means the comic is being read for the first time, so the
		// full row is inserted.
		if (historyComic != null) {
			// 上传类型：一个ComicId对应一条更新记录
			if (comic.sourceType == SourceType.UPLOAD) {
				updateByComicId(ctx, cv, comic.id);
			} else {
				// 单行本类型的处理方式：一个ComicId对应N条记录，一个Episode对应一条记录
				if (historyComic.episodeId <= 0) {
					// 如果原先是“上传”类型的记录，直接更新并返回
					updateByComicId(ctx, cv, comic.id);
				} else {
					// When the incoming record has no real episode (id 0 or below), only the
					// timestamp and flag of the newest episode's rows are refreshed; its episode,
					// page and name stay as they were.
					if (comic.episodeId <= 0) {
						// 没有具体章节：只刷新最新一集记录的时间戳和标志位
						ContentValues timeCv = new ContentValues();
						timeCv.put(ITEM_TIMESTAMP, comic.timestamp);
						timeCv.put(ITEM_STOREFLAG, 1);
						updateByEpisodeId(ctx, timeCv, historyComic.episodeId);
					} else {
						// 有更新到某一集，获取episode对应的历史记录，更新或者插入
						HistoryComic hri = queryByEpisodeId(ctx,
								comic.episodeId);
						// queryByEpisodeId and updateByEpisodeId match on episodeID alone, without
						// bookID.
						if (hri != null) {
							updateByEpisodeId(ctx, cv, comic.episodeId);
						} else {
							DBUtil.getmDB(ctx).insert(TABLE_NAME, null, cv);
						}
					}
				}
			}
		} else {
			// 插入一条原始记录
			DBUtil.getmDB(ctx).insert(TABLE_NAME, null, cv);
		}
	}

	/**
	 * Writes cv into every row whose bookID matches. The result is true whenever update returns a
	 * count, even zero rows; insert ignores it.
	 */
	private synchronized static boolean updateByComicId(Context ctx,
			ContentValues cv, String comicId) {
		String whereClause = ITEM_BOOKID + " = ? ";
		String[] whereArgs = new String[] { comicId };
		int re = DBUtil.getmDB(ctx).update(TABLE_NAME, cv, whereClause,
				whereArgs);
		return re >= 0 ? true : false;
	}

	/**
	 * 根据EpisodeId更新历史记录
	 */
	private synchronized static boolean updateByEpisodeId(Context ctx,
			ContentValues cv, int episodeId) {
		// Only episodeID is in the where clause, so every row with this episode id is updated,
		// whichever comic it belongs to.
		String localEpisodeWhere = ITEM_EPISODEID + "= ? ";
		String[] localEpisodeWhereValue = new String[] { String
				.valueOf(episodeId) };
		int re = DBUtil.getmDB(ctx).update(TABLE_NAME, cv, localEpisodeWhere,
				localEpisodeWhereValue);
		return re >= 0 ? true : false;
	}

	/**
	 * 根据EpisodeId查询历史记录
	 */
	public synchronized static HistoryComic queryByEpisodeId(Context ctx,
			int episodeId) {
		// Returns the first matching row with no ordering; queryNewestByEpisodeId is the version
		// ordered by newest timestamp. Any exception is printed and yields null, and the finally
		// block closes the cursor in every case.
		Cursor c = null;
		try {
			String localEpisodeWhere = ITEM_EPISODEID + " = ? ";
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, null, localEpisodeWhere,
					new String[] { episodeId + "" }, null, null, null);
			if (c.moveToNext()) {
				HistoryComic comic = new HistoryComic();
				comic.id = c.getString(c.getColumnIndex(ITEM_BOOKID));
				comic.episodeId = c.getInt(c.getColumnIndex(ITEM_EPISODEID));
				comic.episodeName = c.getString(c
						.getColumnIndex(ITEM_EPISODENAME));
				comic.resId = c.getInt(c.getColumnIndex(ITEM_RESOURCEID));
				comic.pageIndex = c.getInt(c.getColumnIndex(ITEM_INDEX));

				// The stored integer is turned back into the enum by SourceType.valueOf(int), the
				// reverse of the getValue() call in insert.
				comic.sourceType = SourceType.valueOf(c.getInt(c
						.getColumnIndex(ITEM_SRCTYPE)));
				comic.source = c.getString(c.getColumnIndex(ITEM_SRC));
				return comic;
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

	/**
	 * 根据ComicId查询最新记录
	 */
	private static HistoryComic queryNewestEpisodeByComicId(Context ctx,
			String comicId) {
		// Fetches only episodeID, as insert needs nothing more. The returned object has just
		// episodeId set, and id, sourceType and the other fields stay at their defaults.
		String selection = ITEM_BOOKID + " = ?";
		String[] selectionArgs = new String[] { comicId };
		String[] columnNames = new String[] { ITEM_EPISODEID };
		String orderBy = ITEM_TIMESTAMP + " desc";

		Cursor c = null;
		try {
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, columnNames, selection,
					selectionArgs, null, null, orderBy);
			if (c.moveToFirst()) {
				HistoryComic comic = new HistoryComic();
				comic.episodeId = c.getInt(0);
				return comic;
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

	/**
	 * 清理历史记录
	 */
	public synchronized static boolean clean(Context ctx) {
		// Null where arguments flag every row in the table, for all comics. The result is true
		// only if at least one row changed, so an empty table returns false.
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STOREFLAG, 0);
		int flag = DBUtil.getmDB(ctx).update(TABLE_NAME, cv, null, null);
		return flag > 0;
	}

	public synchronized static boolean deleteByComicId(Context ctx,
			String comicId) {
		// 根据ComicId将该漫画的所有记录标记为已删除
		String whereClause = ITEM_BOOKID + " = ? ";
		String[] whereArgs = new String[] { comicId };

		// Only storeFlag is set to 0. The rows stay in the table, and insert sets the flag back to
		// 1 when the comic is read again.
		ContentValues delCv = new ContentValues();
		delCv.put(ITEM_STOREFLAG, 0);
		int flag = DBUtil.getmDB(ctx).update(TABLE_NAME, delCv, whereClause,
				whereArgs);
		return flag > 0;
	}

	/**
	 * Returns the row with the latest timestamp: the single row for upload type, or the most
	 * recently read episode for other types. Rows whose storeFlag is 0 are not filtered out here.
	 */
	public synchronized static HistoryComic queryNewestByComicId(Context ctx,
			String comicId) {
		// 获取时间戳最新的一条记录：上传类型，最新的一条记录，单行本，最新一集的记录
		String whereClause = ITEM_BOOKID + " = ? ";
		String[] whereArgs = new String[] { comicId };

		Cursor c = null;
		try {
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, null, whereClause,
					whereArgs, null, null, ITEM_TIMESTAMP + " desc");
			if (c.moveToNext()) {
				HistoryComic comic = new HistoryComic();
				comic.id = c.getString(c.getColumnIndex(ITEM_BOOKID));
				comic.episodeId = c.getInt(c.getColumnIndex(ITEM_EPISODEID));
				comic.episodeName = c.getString(c
						.getColumnIndex(ITEM_EPISODENAME));
				comic.resId = c.getInt(c.getColumnIndex(ITEM_RESOURCEID));
				comic.pageIndex = c.getInt(c.getColumnIndex(ITEM_INDEX));

				comic.sourceType = SourceType.valueOf(c.getInt(c
						.getColumnIndex(ITEM_SRCTYPE)));
				comic.source = c.getString(c.getColumnIndex(ITEM_SRC));
				return comic;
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

	public synchronized static HistoryComic queryNewestByEpisodeId(
			Context ctx, int episodeId) {
		String whereClause = ITEM_EPISODEID + "=?";
		String[] whereArgs = new String[] { String.valueOf(episodeId) };
		String orderBy = ITEM_TIMESTAMP + " desc";
		Cursor cursor = null;
		try {
			cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, whereClause,
					whereArgs, null, null, orderBy);
			if (cursor.moveToNext()) {
				HistoryComic comic = new HistoryComic();
				comic.id = cursor.getString(cursor.getColumnIndex(ITEM_BOOKID));
				comic.episodeId = cursor.getInt(cursor
						.getColumnIndex(ITEM_EPISODEID));
				comic.episodeName = cursor.getString(cursor
						.getColumnIndex(ITEM_EPISODENAME));
				comic.resId = cursor.getInt(cursor
						.getColumnIndex(ITEM_RESOURCEID));
				comic.pageIndex = cursor.getInt(cursor
						.getColumnIndex(ITEM_INDEX));

				comic.sourceType = SourceType.valueOf(cursor.getInt(cursor
						.getColumnIndex(ITEM_SRCTYPE)));
				comic.source = cursor.getString(cursor
						.getColumnIndex(ITEM_SRC));
				return comic;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Returns the most recently stamped row for the resID, whatever its comic; null if there is
	 * none or the query fails.
	 */
	public synchronized static HistoryComic queryByResId(Context ctx, int resId) {
		Cursor c = null;
		String whereClause = ITEM_RESOURCEID + " = ? ";
		String[] whereArgs = new String[] { String.valueOf(resId) };
		String orderBy = ITEM_TIMESTAMP + " desc";
		try {
			c = DBUtil.getmDB(ctx).query(TABLE_NAME, null, whereClause,
					whereArgs, null, null, orderBy);
			if (c.moveToNext()) {
				HistoryComic comic = new HistoryComic();
				comic.id = c.getString(c.getColumnIndex(ITEM_BOOKID));
				comic.episodeId = c.getInt(c.getColumnIndex(ITEM_EPISODEID));
				comic.episodeName = c.getString(c
						.getColumnIndex(ITEM_EPISODENAME));
				comic.resId = c.getInt(c.getColumnIndex(ITEM_RESOURCEID));
				comic.pageIndex = c.getInt(c.getColumnIndex(ITEM_INDEX));

				comic.sourceType = SourceType.valueOf(c.getInt(c
						.getColumnIndex(ITEM_SRCTYPE)));
				comic.source = c.getString(c.getColumnIndex(ITEM_SRC));
				return comic;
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
