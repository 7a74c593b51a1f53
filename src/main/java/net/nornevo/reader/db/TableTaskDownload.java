/*
 * Persists download tasks for comic episodes in one SQLite table, one row per episode keyed in
 * practice by sectionId, and exposes static helpers to enqueue, query, move between states and
 * delete them. A download worker typically takes a waiting row with findNewTask or
 * findNewTaskById, reports progress through updateCurrLength and updateFaultNum, and ends with
 * setTaskDone or setTaskRefresh, while pause, start and stop helpers rewrite status and interrupt
 * together. Most methods are static synchronized, so they serialize on the class lock. Many
 * writers send the same ACTION_DOWNLOAD_CHANGED broadcast afterwards so listeners can re-read the
 * table.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadInterrupt;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.LocalEpisode;

/**
 * Static-only holder of the table's column names, schema and data-access helpers; the private
 * constructor prevents instances.
 */
public final class TableTaskDownload {
    private TableTaskDownload() {}
    
    /**
     * Column names below are used both in CREATE_SQL and in every query, so renaming one changes
     * the stored schema for new databases only, because CREATE_SQL uses "if not exists".
     */
    public static final String TABLE_NAME = "task_download";
    public static final String ITEM_CARTOONID = "cartoonId";
    public static final String ITEM_SECTIONNAME = "sectionName";
    public static final String ITEM_TOTALLENGTH = "sectionTotalLength";
    public static final String ITEM_CURRLENGTH = "sectionCurrLength";
    public static final String ITEM_STATUS = "downStatus";
    /**
     * Still declared in CREATE_SQL, so these columns occupy positions 5 and 6 of a full row even
     * though the row readers skip those indexes.
     */
    @Deprecated
    public static final String ITEM_CURRSIZE = "sectionCurrSize";
    @Deprecated
    public static final String ITEM_TOTALSIZE = "sectionTotalSize";
    public static final String ITEM_SECTIONID = "sectionId";
    public static final String ITEM_INTERRUPT = "interrupt";
    public static final String ITEM_TIMESTAMP = "taskCreateTime";
    public static final String ITEM_FAULTNUM = "faultNum";
    public static final String ITEM_RESID = "resId";

    /**
     * Column order here fixes the positional indexes 0 to 11 that getNextElement and the other
     * full-row readers use, so inserting or reordering columns shifts every getInt and getString
     * index. There is no primary key; the check rejects rows whose total length is zero or
     * negative, and interrupt, faultNum and resId get defaults when an insert omits them.
     */
    public static final String CREATE_SQL = "create table if not exists "
            + TABLE_NAME + "(" + ITEM_CARTOONID + " text not null,"
            + ITEM_SECTIONNAME + " text," + ITEM_TOTALLENGTH + " integer check(" + ITEM_TOTALLENGTH + ">0)," + ITEM_CURRLENGTH + " integer,"
            + ITEM_STATUS + " integer," + ITEM_CURRSIZE + " integer DEFAULT 0," + ITEM_TOTALSIZE + " integer DEFAULT 0," 
            + ITEM_SECTIONID + " integer," + ITEM_INTERRUPT + " integer DEFAULT 1," + ITEM_FAULTNUM + " integer DEFAULT 0,"
            + ITEM_RESID + " integer DEFAULT 0," + ITEM_TIMESTAMP + " text" 
            + ")";

    /**
     * Safe to call on every open because the statement only creates the table when it is absent.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Upserts a batch of tasks in one transaction and always returns true. The update that writes
     * sectionId onto itself changes nothing and serves as an existence probe: a positive row count
     * means the episode already has a row, which keeps its current progress and status, and only
     * unmatched episodes get a full insert. Example: for ids 10 and 11 where 10 already exists,
     * only 11 is inserted.
     */
    public synchronized static boolean insertTasks(final Context ctx, final List<DownloadEpisode> downEps) {
    	SQLiteDatabase db = DBUtil.getmDB(ctx);
    	db.beginTransaction();
    	String updateWhereClause = ITEM_SECTIONID + " = ?";
        for (DownloadEpisode de:downEps) {
        	ContentValues cv = new ContentValues();
        	cv.put(ITEM_SECTIONID, de.id);
        	int updateRows = db.update(TABLE_NAME, cv, updateWhereClause, new String[] {String.valueOf(de.id)});
        	if (updateRows <= 0) {
        		cv = de.toContentValues();  
        		db.insert(TABLE_NAME, null, cv);
        	}
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Sent once after the whole batch commits, not once per episode.
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
        return true;
    }
    
    /**
     * Two separate updates, each sending its own broadcast, so listeners are notified twice and
     * may briefly see the interrupt flag changed before the status.
     */
    public synchronized static void setTaskDone(final Context ctx, int episodeId){
    	updateTask(ctx, episodeId, ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue());
    	updateTask(ctx, episodeId, ITEM_STATUS, DownloadEpisode.DownloadStatus.DONE.getValue());
    }
    
    /**
     * Marks the task interrupted first and then sets the REFRESH status, again as two independent
     * updates with two broadcasts.
     */
    public synchronized static void setTaskRefresh(final Context ctx, int episodeId){
    	updateTask(ctx, episodeId, ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.INTERRUPT.getValue());
    	updateTask(ctx, episodeId, ITEM_STATUS, DownloadEpisode.DownloadStatus.REFRESH.getValue());
    }
    
    public synchronized static void updateFaultNum(final Context ctx, int episodeId, int faultNum){
    	updateTask(ctx, episodeId, ITEM_FAULTNUM, faultNum);
    }
    
    public synchronized static void updateCurrLength(final Context ctx, int episodeId, int currLength){
    	updateTask(ctx, episodeId, ITEM_CURRLENGTH, currLength);
    }
    
    /**
     * Shared single-column writer. It targets every row whose sectionId matches and broadcasts
     * even when no row matched, so callers cannot tell from this method whether anything changed.
     */
    private synchronized static void updateTask(Context ctx, int sectionId, String column, int value) {
    	ContentValues cv = new ContentValues();
        cv.put(column, value);
        String whereClause = ITEM_SECTIONID + " = ?";
        String[] whereArgs = {String.valueOf(sectionId)};
        DBUtil.getmDB(ctx).update(TABLE_NAME, cv, whereClause, whereArgs);
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
    }
    
    /**
     * Moves a comic's episodes whose status is 2 or 5 back to WAIT and clears the interrupt flag;
     * rows in any other status are left as they are. All comics are updated in one transaction,
     * and unlike pauseEpisodes this method sends no broadcast.
     */
    public synchronized static void startComics(Context ctx, List<String> comicIds) {
        ContentValues cv = new ContentValues();  
        cv.put(ITEM_STATUS, DownloadEpisode.DownloadStatus.WAIT.getValue());
        cv.put(ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue());
        // The status values are inlined here rather than taken from DownloadStatus, so they must
        // stay in step with that enum.
        String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS + " in(2,5)";
        SQLiteDatabase db = DBUtil.getmDB(ctx);
        db.beginTransaction();
        for (String comicId : comicIds) {
            db.update(TABLE_NAME, cv, selection, new String[] { comicId });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same transition as startComics but selected per episode id; an id whose row is not in status
     * 2 or 5 is silently skipped, and no broadcast is sent.
     */
    public synchronized static void startEpisodes(Context ctx, List<Integer> epIds) {
        ContentValues cv = new ContentValues();
        cv.put(ITEM_STATUS, DownloadEpisode.DownloadStatus.WAIT.getValue());
        cv.put(ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue());
        String selection = ITEM_SECTIONID + " = ? and " + ITEM_STATUS + " in(2,5)";
        SQLiteDatabase db = DBUtil.getmDB(ctx);
        db.beginTransaction();
        for (Integer epId : epIds) {
            db.update(TABLE_NAME, cv, selection, new String[] {epId + ""});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Moves a comic's episodes whose status is 1 or 3 to STOP with the interrupt flag set, in one
     * transaction; this variant does not broadcast.
     */
    public synchronized static void pauseComics(Context ctx, List<String> comicIds) {
        ContentValues cv = new ContentValues();
        cv.put(ITEM_STATUS, DownloadEpisode.DownloadStatus.STOP.getValue());
        cv.put(ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.INTERRUPT.getValue());
        String selection = ITEM_CARTOONID + "= ? and " + ITEM_STATUS +" in(1,3)";
        SQLiteDatabase db = DBUtil.getmDB(ctx);
        db.beginTransaction();
        for (String comicId : comicIds) {
            db.update(TABLE_NAME, cv, selection, new String[] { comicId });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Per-episode counterpart of pauseComics that also broadcasts once after the transaction
     * commits.
     */
    public synchronized static void pauseEpisodes(Context ctx, List<Integer> epIds) {
        ContentValues cv = new ContentValues();
        cv.put(ITEM_STATUS, DownloadEpisode.DownloadStatus.STOP.getValue());
        cv.put(ITEM_INTERRUPT, DownloadEpisode.DownloadInterrupt.INTERRUPT.getValue());
        String selection = ITEM_SECTIONID + "= ? and " + ITEM_STATUS +" in(1,3)";
        SQLiteDatabase db = DBUtil.getmDB(ctx);
        db.beginTransaction();
        for (Integer epId : epIds) {
            db.update(TABLE_NAME, cv, selection, new String[] {epId + ""});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
    }
    
    /**
     * Returns the stored interrupt value, or -1 when the episode has no row or the query fails.
     */
    public synchronized static int getInterruptFlag(Context ctx, int sectionId){
    	return getTaskValue(ctx, sectionId, TableTaskDownload.ITEM_INTERRUPT);
    }
    
    /**
     * Returns the raw status integer, or -1 under the same conditions as getInterruptFlag.
     */
    public synchronized static int getDownStatus(Context ctx, int sectionId){
    	return getTaskValue(ctx, sectionId, TableTaskDownload.ITEM_STATUS);
    }
    
    /**
     * 获得一个task不同类型的标识
     */
    private synchronized static int getTaskValue(Context ctx, int sectionId, String column){
		// Only the first matching row is read, so if duplicates of a sectionId exist the result
		// comes from whichever row SQLite returns first.
		String selection = TableTaskDownload.ITEM_SECTIONID + " = ?";
		String[] selectionArgs = {Integer.toString(sectionId)};
		Cursor cursor = null; 
		try{
			cursor = DBUtil.getmDB(ctx).query(TableTaskDownload.TABLE_NAME, new String[]{column}, selection, 
				selectionArgs, null, null, null);
			if(cursor.moveToFirst()){
				return cursor.getInt(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		// Reached both when no row matches and when the query threw, so -1 covers both cases.
		return -1;
    }
    
    /**
     * Returns one row in DOWNING status, with no ORDER BY, so which row is returned when several
     * match is up to SQLite; null when none matches or on failure.
     */
    public synchronized static DownloadEpisode findDowningTask(Context ctx) {
        Cursor cursor = null;
        String selection = ITEM_STATUS + " = ? ";
        String[] selectionArgs = { DownloadEpisode.DownloadStatus.DOWNING
                .toString() };
        try {
            cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, selection, 
                    selectionArgs, null, null, null);
	        // The cursor is still closed by the finally block after getNextElement has copied the
	        // row into a new object.
	        return getNextElement(ctx, cursor);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }
    
    /**
     * Advances the cursor by one row and copies it into a new DownloadEpisode, or returns null
     * when the cursor is exhausted. It needs a cursor over all columns in CREATE_SQL order;
     * indexes 5 and 6, the deprecated size columns, are skipped.
     */
    private static DownloadEpisode getNextElement(Context ctx, Cursor cursor) {
    	DownloadEpisode item = null;
    	if (cursor.moveToNext()) {
            item = new DownloadEpisode();
            item.comicId = cursor.getString(0);
            item.name = cursor.getString(1);
            item.pageCount = cursor.getInt(2);
            item.donePage = cursor.getInt(3);
            item.downStatus = DownloadStatus
                    .valueOf(cursor.getInt(4));
            item.id = cursor.getInt(7);
            item.interrupt = DownloadInterrupt.valueOf(cursor.getInt(8));
            item.faultNum = cursor.getInt(9);
            item.resId = cursor.getInt(10);
            item.timestamp = cursor.getString(11);
        }
	    return item;
    }
    
    /**
     * Picks the waiting task with the smallest sectionId, so episodes are handed out in ascending
     * id order across all comics. It only reads; the caller is responsible for changing the
     * status.
     */
    public synchronized static DownloadEpisode findNewTask(Context ctx) {
        Cursor cursor = null;
        String selection = ITEM_STATUS + " = ? ";
        String[] selectionArgs = { DownloadEpisode.DownloadStatus.WAIT
                .toString() };
        String orderBy = ITEM_SECTIONID + " ASC";
        DownloadEpisode item = null;
        try {
            cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, selection, 
                    selectionArgs, null, null, orderBy);
            item = getNextElement(ctx, cursor);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return item;
    }
    
    /**
     * Claims the next waiting episode of one comic, lowest sectionId first or highest when
     * isReverse is true. Example: waiting ids 3, 5 and 8 yield 3, or 8 when reversed.
     */
    public synchronized static DownloadEpisode findNewTaskById(Context ctx, String comicId, boolean isReverse) {
        String selection = ITEM_CARTOONID + " = ? AND " + ITEM_STATUS + " = ?";
        String[] selectionArgs = { comicId, String.valueOf(DownloadStatus.WAIT)};
		String orderBy = ITEM_SECTIONID + (isReverse? " DESC":" ASC");
        Cursor cursor = null;
        DownloadEpisode item = null;
        try{
        	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, selection, 
                    selectionArgs, null, null, orderBy);
        	item = getNextElement(ctx, cursor);
        	if (item != null) {
        	    // Marks the picked row DOWNING inside this method so the next call does not return
        	    // it again; the returned object still carries the status read before this update,
        	    // and updateTask also broadcasts.
        	    updateTask(ctx, item.id, ITEM_STATUS, DownloadStatus.DOWNING.getValue());
        	}
        }catch(Exception e){
        	e.printStackTrace();
        	// Returns null immediately on failure, even if an item had already been read, while
        	// the finally block still closes the cursor.
        	return null;
        }finally{
        	if (cursor != null) {
        		cursor.close();
                cursor = null;
        	}
        }
        return item;
    }
    
    /**
     * Not synchronized, unlike its neighbours. Rows are ordered by status value ascending and then
     * sectionId, so the first non-DONE row with the lowest status wins and sectionId breaks ties;
     * null when every row of the comic is DONE or none exists.
     */
    public static DownloadEpisode findUnFinishedEpisode(Context ctx, String comicId) {
        Cursor cursor = null;
        String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS
                + " != ?";
        String[] selectionArgs = { comicId,
                DownloadEpisode.DownloadStatus.DONE.getValue() + "" };
        String orderBy = ITEM_STATUS + "," + ITEM_SECTIONID + " ASC";
        try {
            cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, selection, 
                    selectionArgs, null, null, orderBy);
            // Copies the row with the same column indexes as getNextElement, which depends on the
            // CREATE_SQL column order.
            if (cursor.moveToNext()) {
                DownloadEpisode item = new DownloadEpisode();
                item.comicId = cursor.getString(0);
                item.name = cursor.getString(1);
                item.pageCount = cursor.getInt(2);
                item.donePage = cursor.getInt(3);
                item.downStatus = DownloadStatus
                        .valueOf(cursor.getInt(4));
                item.id = cursor.getInt(7);
                item.interrupt = DownloadInterrupt.valueOf(cursor.getInt(8));
                item.faultNum = cursor.getInt(9);
                item.resId = cursor.getInt(10);
                item.timestamp = cursor.getString(11);
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }
    
    /**
     * Lists every non-DONE episode of a comic, ordered by status ascending and then by sectionId
     * in the direction isReverse selects. Returns an empty list when nothing matches, and null
     * only when the query itself throws before the list is created.
     */
    public synchronized static List<DownloadEpisode> findUnFinishedEpisodes(Context ctx, String comicId, boolean isReverse) {
        Cursor cursor = null;
        String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS
                + " != ?";
        String[] selectionArgs = { comicId,
                DownloadEpisode.DownloadStatus.DONE.getValue() + "" };
        String orderBy = ITEM_STATUS + " ASC," + ITEM_SECTIONID + (isReverse? " DESC":" ASC");
        List<DownloadEpisode> items = null;
        try {
            cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, null, selection,
                    selectionArgs, null, null, orderBy);
            // A failure while reading rows leaves the items already added, so the caller may
            // receive a partial list.
            items = new ArrayList<DownloadEpisode>();
            while (cursor.moveToNext()) {
            	DownloadEpisode item = new DownloadEpisode();
            	item.comicId = cursor.getString(0);
            	item.name = cursor.getString(1);
            	item.pageCount = cursor.getInt(2);
            	item.donePage = cursor.getInt(3);
            	item.downStatus = DownloadStatus.valueOf(cursor.getInt(4));
            	item.id = cursor.getInt(7);
            	item.interrupt = DownloadInterrupt.valueOf(cursor.getInt(8));
            	item.faultNum = cursor.getInt(9);
            	item.resId = cursor.getInt(10);
            	item.timestamp = cursor.getString(11);
            	items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return items;
    }
    
    /**
     * 查找未下载完毕的漫画列表
     * @param ctx context
     * @return 未下载完毕的漫画(cartoonid为key)列表, 并且这些列表中储存的都是这些cartoonid的 未下载完成的 章节
     * 用户获取 漫画cartoonid，总页数(totalpages)，已下载的页数(donepage)，下载状态(downstatus),章节名字(filename)
     */
    public synchronized static Map<String, List<DownloadEpisode>> findUnFinishedComics(Context ctx) {
    	// Runs in two phases: a grouped query collects each comic id that has any non-DONE row,
    	// and then one query per comic loads its unfinished episodes. Returns null when no comic
    	// has unfinished work or when anything throws.
    	Cursor cursor = null;
        try {
        	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME,
                    new String[] { ITEM_CARTOONID },
                    ITEM_STATUS + " != ? ",
                    new String[] { DownloadEpisode.DownloadStatus.DONE.getValue() + "" },
                    ITEM_CARTOONID, null, ITEM_TIMESTAMP + " desc");
        	List<String> cartoonIds = new ArrayList<String>();
	        if (cursor != null && cursor.getCount() > 0) {
            	while(cursor.moveToNext()){
            		cartoonIds.add(cursor.getString(0));
            	}
            	// The first cursor must be closed here because the variable is reused for the
            	// per-comic queries and the finally block only closes the last one.
            	if (null != cursor) {
            		cursor.close();
            		cursor = null;
            	}
            	
        		// This HashMap does not keep the timestamp order of cartoonIds.
        		Map<String, List<DownloadEpisode>> items = new HashMap<String, List<DownloadEpisode>>();
                String orderBy = ITEM_STATUS + "," + ITEM_SECTIONID + " ASC";
                // Only these five columns are read, so the episodes in the map have no comicId,
                // id, interrupt, faultNum or resId set.
                String[] selectionCol = new String[] { ITEM_CURRLENGTH, ITEM_STATUS, ITEM_TOTALLENGTH, ITEM_SECTIONNAME, ITEM_TIMESTAMP};
	    		for(int i=0; i<cartoonIds.size(); i++) {
	    			String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS + " != ? ";
	    			String[] selectionArgs = {cartoonIds.get(i), DownloadEpisode.DownloadStatus.DONE.getValue() + ""};
	    			cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, selectionCol, selection, 
	    					selectionArgs, null, null, orderBy);
	    			// A comic whose rows became DONE between the two phases returns an empty
	    			// cursor and gets no entry in the map.
	    			if (null != cursor && cursor.getCount() > 0) {
	    				List<DownloadEpisode> episodes = new ArrayList<DownloadEpisode>();
		    			while(cursor.moveToNext()){
		    				DownloadEpisode item = new DownloadEpisode();
		    				item.donePage = cursor.getInt(0);
		    				item.downStatus = DownloadEpisode.DownloadStatus.valueOf(cursor.getInt(1));
		    				item.pageCount = cursor.getInt(2);
		    				item.name = cursor.getString(3);
		    				item.timestamp = cursor.getString(4);
		    				episodes.add(item);
		    			}
		    			items.put(cartoonIds.get(i), episodes);
	    			}
	    			// Each per-comic cursor is closed before the next iteration replaces it.
	    			if (null != cursor) {
	            		cursor.close();
	            		cursor = null;
	            	}
	    		}
	    		return items;
	         }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }
    
    /**
     * Returns each comic id that has at least one row matching the DONE status value, with GROUP
     * BY collapsing duplicates. The list is empty when none match and null when the query throws.
     */
    public synchronized static List<String> queryComicIdsHasDoneTask(Context ctx) {
        Cursor cursor = null;
        String[] columns = { ITEM_CARTOONID };
        String selection = ITEM_STATUS + " = ?";
        String[] selectionArgs = { DownloadEpisode.DownloadStatus.DONE + "" };
        String groupBy = ITEM_CARTOONID;
        List<String> comicIds = null;
        try {
            cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, 
                    selectionArgs, groupBy, null, null);
            comicIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                comicIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return comicIds;
    }

    /**
     * Stops every task that is downloading, waiting or refreshing in one UPDATE, setting STOP and
     * the interrupt flag together, then broadcasts whether or not any row changed.
     */
    public static synchronized void stopTasks(Context ctx) {
        String updateWhereClause = ITEM_STATUS + " in(?,?,?)";
        String[] updateWhereArgs = {
                DownloadEpisode.DownloadStatus.DOWNING.toString(),
        		DownloadEpisode.DownloadStatus.WAIT.toString(),
        		DownloadEpisode.DownloadStatus.REFRESH.toString()
        };
        ContentValues cv = new ContentValues();
        cv.put(ITEM_INTERRUPT, DownloadInterrupt.INTERRUPT.getValue());
        cv.put(ITEM_STATUS, DownloadStatus.STOP.getValue());
        DBUtil.getmDB(ctx).update(TABLE_NAME, cv,
                updateWhereClause, updateWhereArgs);
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
    }

    /**
     * Puts tasks that were mid-download back into WAIT and clears the interrupt flag, so the
     * finders that look for WAIT can hand them out again.
     */
    public static synchronized void stopDowningTasks(Context ctx) {
        String updateWhereClause = ITEM_STATUS + "=?";
        String[] updateWhereArgs = { DownloadEpisode.DownloadStatus.DOWNING
                .toString() };
        ContentValues cv = new ContentValues();
        cv.put(ITEM_INTERRUPT, DownloadInterrupt.UN_INTERRUPT.getValue());
        cv.put(ITEM_STATUS, DownloadStatus.WAIT.getValue());
        DBUtil.getmDB(ctx).update(TABLE_NAME, cv, updateWhereClause, 
                updateWhereArgs);
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
    }
    
    /**
     * Not synchronized; runs one query per comic and appends the sectionIds of all non-DONE rows.
     * A query that throws is logged and that comic is skipped while the others continue, and an
     * empty comicIds list yields an empty result.
     */
    public static List<Integer> queryUnFinishedEpIdsByComicIds(Context ctx, List<String> comicIds) {
        List<Integer> sectionIds = new ArrayList<Integer>();
        String[] columns = new String[] { ITEM_SECTIONID };
        String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS
                + " != ? ";
        for (String comicId : comicIds) {
            String[] selectionArgs = { comicId,
                    DownloadEpisode.DownloadStatus.DONE.getValue() + "" };
            Cursor cursor = null;
            try {
            	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, 
                        selection, selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    sectionIds.add(cursor.getInt(0));
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return sectionIds;
    }
    
    /**
     * Mirror of queryUnFinishedEpIdsByComicIds that keeps only rows whose status equals DONE, with
     * the same per-comic failure handling.
     */
    public static List<Integer> queryFinishedEpIdsByComicIds(Context ctx, List<String> comicIds) {
        List<Integer> sectionIds = new ArrayList<Integer>();
        String[] columns = new String[] { ITEM_SECTIONID };
        String selection = ITEM_CARTOONID + " = ? and " + ITEM_STATUS
                + " = ? ";
        for (String comicId : comicIds) {
            String[] selectionArgs = { comicId,
                    DownloadEpisode.DownloadStatus.DONE.getValue() + "" };
            Cursor cursor = null;
            try {
            	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, 
                        selection, selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    sectionIds.add(cursor.getInt(0));
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return sectionIds;
    }
    
    /**
     * Returns false without touching the database for a null or empty list, otherwise deletes
     * every row of each id inside one transaction and returns true even if no row matched.
     */
    public static boolean deleteByEpIds(Context ctx, List<Integer> epIds) {
    	if (epIds == null || epIds.size() == 0) {
    		return false;
    	}
    	SQLiteDatabase db = DBUtil.getmDB(ctx);
    	db.beginTransaction();
    	for (Integer epId : epIds) {
    		String deleteWhereClause = ITEM_SECTIONID + " = ? ";
        	String[] deleteWhereArgs = {String.valueOf(epId)};
            db.delete(TABLE_NAME, deleteWhereClause, deleteWhereArgs);
    	}
    	db.setTransactionSuccessful();
        db.endTransaction();
        // One broadcast after the transaction rather than one per deleted id.
        ctx.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
        return true;
    }
    
    /**
     * Converts the id to its decimal string and delegates, so both overloads share the same query
     * and the same -1 result.
     */
    public synchronized static int findDownStatusById(Context ctx, int episodeId) {
    	return findDownStatusById(ctx, episodeId + "");
    }
    
    /**
     * Reads only the first matching row's status; -1 when no row exists or the query fails.
     */
    public synchronized static int findDownStatusById(Context ctx, String episodeId) {
        String selection = ITEM_SECTIONID + " = ?";
        String[] selectionArgs = { episodeId };
        String[] columns = new String[] { ITEM_STATUS };
        Cursor cursor = null;
        try {
        	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, 
                    selectionArgs, null, null, null);
        	if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return -1;
    }
    
    /**
     * Builds a sectionId to status map for all rows of a comic, sized to the row count. Should two
     * rows share a sectionId, the later one overwrites the earlier. Returns null if the query
     * throws.
     */
    public synchronized static SparseIntArray findStatusFromTaskById(Context ctx, String cartoonId) {
    	Cursor cursor = null;
    	SparseIntArray sia = null;
        String selection = ITEM_CARTOONID + " = ?";
        String[] selectionArgs = {cartoonId};
        String[] columns = {ITEM_SECTIONID, ITEM_STATUS };
        try {
        	cursor = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, 
                    selectionArgs, null, null, null);
        	sia = new SparseIntArray(cursor.getCount());
        	while(cursor.moveToNext()) {
        		int sectionId = cursor.getInt(0);
        		int status = cursor.getInt(1);
        		sia.put(sectionId, status);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return sia;
    }
    
    /**
     * Finds episodes of comics whose name contains the keyword by joining with meta_comic on the
     * comic id and keeping only rows with status 4, then hands the matching sectionIds to
     * TableResEpisode.queryEpisodesByEpIds. Returns null when nothing matches or on failure.
     */
    public synchronized static List<LocalEpisode> searchDownComics(Context context, String strKeyWord) {
        String sql = "select d." + ITEM_SECTIONID + " from " + TABLE_NAME + " d," +
                "meta_comic l where d." + ITEM_CARTOONID + "=l.comicID and " +
                "d." + ITEM_STATUS + "=4" +
                " and l.comicName like '%" + strKeyWord.replace("'", "''") + "%'";
        Cursor cursor = null;
        List<Integer> sectionIds = null;
        try {
            cursor = DBUtil.getmDB(context).rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                sectionIds = new ArrayList<Integer>();
                // The column index is looked up by name once, before the loop, instead of on every
                // row.
                final int INDEX_SECTIONID = cursor.getColumnIndex(ITEM_SECTIONID);
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(INDEX_SECTIONID);
                    sectionIds.add(id);
                }
            }
            if (sectionIds == null || sectionIds.size() == 0) {
                return null;
            }
            // The cursor is closed in the finally block only after this delegate call has
            // returned.
            return TableResEpisode.queryEpisodesByEpIds(context, sectionIds);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    
}
