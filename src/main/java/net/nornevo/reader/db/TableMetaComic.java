/*
 * Reads and writes rows of the meta_comic SQLite table, one row per comic keyed by comicID,
 * holding name, author, description, cover path, source path, an integer source type and a text
 * timestamp. Every statement runs on the handle returned by DBUtil.getmDB, and most methods are
 * static synchronized, so they lock the class object and never overlap with each other. Writes
 * build ContentValues through toContentValues, which drops empty fields, so insertBook's
 * update-then-insert keeps stored values for those columns. Readers copy cursor columns into
 * Comic, OnlineComic, MyComic or LocalEpisode objects and close the cursor in a finally block. Two
 * readers join other tables: getDownTasks joins task_download and queryUploadComics joins
 * history_book.
 */
package net.nornevo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

public final class TableMetaComic {

    public static final String TABLE_NAME = "meta_comic";

    private static final String TAG = TableMetaComic.class.getSimpleName();

    static final String ITEM_COMICID = "comicID";

    static final String ITEM_NAME = "comicName";

    static final String ITEM_AUTH = "comicAuthor";

    private static final String ITEM_DESC = "description";

    static final String ITEM_COVER = "ComicCover";

    private static final String ITEM_SRC = "source";

    /**
     * Stored as text, so the "timestamp desc" orderings compare strings character by character:
     * "9" sorts above "10" unless values share a fixed width.
     */
    private static final String ITEM_TIMESTAMP = "timestamp";

    /**
     * Holds the integer from SourceType.getValue(); readers turn it back with
     * SourceType.valueOf(int).
     */
    private static final String ITEM_SRCTYPE = "sourceType";

    /**
     * Only static members are used, so no instance is ever needed.
     */
    private TableMetaComic(){};

    /**
     * Column names are spelled out literally here, so renaming any ITEM_ constant also requires
     * editing this string, or queries will name columns the table lacks.
     */
    public static final String CREATE_SQL = "create table if not exists meta_comic("
            + "comicID text primary key,comicName text not null,comicAuthor text,"
            + "description text,ComicCover text,source text,"
            + "sourceType integer,timestamp text)";
    
    /**
     * The "if not exists" clause makes repeated calls harmless, so this can run on every database
     * open.
     */
    public static void create(SQLiteDatabase db){
        db.execSQL(CREATE_SQL);
    }
    
    /**
     * Returns up to limit upload-type comics, newest timestamp first, as LocalEpisode objects that
     * carry the source path in path.
     */
    public synchronized static List<LocalEpisode> queryLimitedUploadComics(Context ctx, int limit) {
        String[] columns = {ITEM_COMICID, ITEM_SRCTYPE, ITEM_NAME, ITEM_COVER, ITEM_SRC, ITEM_TIMESTAMP};
        String selection = ITEM_SRCTYPE + " = ? ";
        String[] selectionArgs = {SourceType.UPLOAD.toString()};
        String orderby = ITEM_TIMESTAMP + " desc";
        Cursor c = null;
        
        List<LocalEpisode> items = null;
        try {
            // The limit string "0,limit" means offset 0 and row count limit, so limit 5 gives
            // "0,5" and the five newest rows.
            c = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderby,"0," + limit);        
            // The list is created only after the query returns, so a failing query yields null,
            // while an exception part-way through the loop returns the rows read so far.
            items = new ArrayList<LocalEpisode>();
            while (c.moveToNext()) {
                LocalEpisode episode = new LocalEpisode();
                // Indexes 0 to 5 follow the order of the columns array above; reordering that
                // array requires changing these reads.
                episode.comicId = c.getString(0);
                episode.sourceType = SourceType.valueOf(c.getInt(1));
                episode.name = c.getString(2);
                episode.coverPath = c.getString(3);
                episode.path = c.getString(4);
                episode.timestamp = c.getString(5);
                items.add(episode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return items;
    }
    
    /**
     * Upserts by comicID: an update is tried first, and only when it matches no row is the comic
     * inserted. Because toContentValues omits empty fields, an update with an empty author leaves
     * the stored author as it was.
     */
    public synchronized static boolean insertBook(Context mContext, Comic book) {
        ContentValues values = toContentValues(book);
        SQLiteDatabase db = DBUtil.getmDB(mContext);
        int result = db.update(TABLE_NAME, values, ITEM_COMICID + " = ? ", new String[]{book.id});
        if (result <= 0) {
            // SQLiteDatabase.insert returns the new row id or -1 on failure, so a row that breaks
            // the not-null name rule gives false.
            return db.insert(TABLE_NAME, null, values) >= 0 ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Inserts only, with no update step, inside one transaction on the caller's database handle;
     * this method is not synchronized. A duplicate comicID makes that one insert return -1 without
     * throwing, and the loop goes on with the others.
     */
    public static void insertBooks(SQLiteDatabase db, List<Comic> localBooks) {
        db.beginTransaction();
        for (Comic tmpBook : localBooks) {
            ContentValues values = toContentValues(tmpBook);
            db.insert(TABLE_NAME, null, values);
        }
        // Marking the transaction successful before endTransaction commits the inserts; without
        // this call endTransaction rolls all of them back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns a Comic with only id filled, taken from the first row whose source equals bookPath,
     * or null when none matches or the query fails.
     */
    public synchronized static Comic getComicBySource(
            Context context, String bookPath) {
        String[] columns = new String[]{ITEM_COMICID};
        String selection = ITEM_SRC + " = ? ";
        String[] selectionArgs = {bookPath};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (c.getCount() <= 0) {
                return null;
            }
            c.moveToFirst();
            Comic item = new Comic();
            item.id = c.getString(0);

            return item;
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
     * Sets only the cover column. Any non-negative row count gives true, so a comicID with no row
     * also returns true.
     */
    public synchronized static boolean updateComicCoverById(Context mContext,
            String comicCover, String comicID) {
        ContentValues values = new ContentValues();
        values.put(ITEM_COVER, comicCover);
        SQLiteDatabase db = DBUtil.getmDB(mContext);
        int result = db.update(TABLE_NAME, values, ITEM_COMICID + " = ? ", new String[]{comicID});
        return result >= 0 ? true : false;
    }

    /**
     * Sets only the author column; like the cover update, zero matched rows still returns true.
     */
    public synchronized static boolean updateAuthorById(Context mContext, String comicAuthor,
            String comicID) {
        ContentValues values = new ContentValues();
        values.put(ITEM_AUTH, comicAuthor);
        SQLiteDatabase db = DBUtil.getmDB(mContext);
        int result = db.update(TABLE_NAME, values, ITEM_COMICID + " = ? ", new String[]{comicID});
        return result >= 0 ? true : false;
    }

    /**
     * Same lookup by source as getComicBySource, but also fills coverPath; null when no row
     * matches or the query throws.
     */
    public synchronized static Comic queryComicBySource(
            Context context, String source) {
        String[] columns = new String[]{ITEM_COMICID, ITEM_COVER};
        String selection = ITEM_SRC + " = ? ";
        String[] selectionArgs = {source};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            Comic item = new Comic();
            item.id = c.getString(0);
            item.coverPath = c.getString(1);
            return item;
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
     * Fills name, author and sourceType from the first row with this source; id stays unset on the
     * returned Comic.
     */
    public synchronized static Comic queryBookInfoBySource(
            Context context, String bookPath) {
        String[] columns = new String[]{ITEM_NAME, ITEM_AUTH, ITEM_SRCTYPE};
        String selection = ITEM_SRC + " = ? ";
        String[] selectionArgs = {bookPath};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context)
                        .query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            Comic item = new Comic();
            item.name = c.getString(0);
            item.author = c.getString(1);
            item.sourceType = SourceType.valueOf(c.getInt(2));
            return item;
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
     * Returns null both when no row has this id and when the query throws, whereas
     * getCoverByBookId returns an empty string for the no-row case.
     */
    public synchronized static String queryCoverPathByComicId(Context context, String comicId) {
        String path = null;
        String[] columns = new String[]{ITEM_COVER};
        String selection = ITEM_COMICID + " = ? ";
        String[] selectionArgs = {comicId};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            path = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * Any non-negative count of deleted rows gives true, so deleting an id that has no row also
     * returns true.
     */
    public synchronized static boolean delBookRecordById(
            Context context, String id) {
        SQLiteDatabase db = DBUtil.getmDB(context);
        int result = db.delete(TABLE_NAME, ITEM_COMICID + " = ? ", new String[]{id});
        return result >= 0 ? true : false;
    }


    /**
     * Returns the cover of the first row whose source matches, or null when none matches or the
     * query fails.
     */
    public synchronized static String getCoverBySource(
            Context context, String source) {
        String[] columns = new String[]{ITEM_COVER};
        String selection = ITEM_SRC + " = ? ";
        String[] selectionArgs = {source};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(0);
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
     * Wraps name in % so it matches anywhere in the comic name: "cat" becomes "%cat%". comicID is
     * aliased as _id because Android's CursorAdapter needs that column. The open cursor belongs to
     * the caller, who must close it.
     */
    public synchronized static Cursor getNameCursor(Context context, String name) {
        String selection = ITEM_NAME + " LIKE ? ";
        String[] selectionArgs = {"%" + name + "%"};
        String[] columns = new String[]{ITEM_COMICID + " as _id", ITEM_NAME};
        return DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
    }

    // Doubles single quotes so the value can sit inside an SQL string literal.
    private static String escapeQuotes(String str) {
        return str.replace("'", "''");
    }


    /**
     * Builds the LIKE pattern inline after doubling quotes, so "O'Neil" becomes '%O''Neil%'. The
     * columns are _id plus "*", so comicID appears twice in the result. The caller owns and must
     * close the returned cursor.
     */
    public synchronized static Cursor getTableBookCursorLikeName(Context context, String name) {
        name = escapeQuotes(name);
        String selection = ITEM_NAME + " LIKE '%" + name + "%' ";
        Log.i(TAG, " in getTableBookCursorLikeName.selection is: " + selection);
        String[] columns = new String[]{ITEM_COMICID + " as _id", "*"};
        return DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, null, null, null, null);

    }

    public synchronized static String getCoverByBookId(Context context, String id) {
        String selection = ITEM_COMICID + " = ?";
        String[] selectionArgs = {id};
        String[] columns = new String[]{ITEM_COVER};
        // The empty-string default is returned when no row matches or the query throws, so callers
        // get "" rather than null.
        String path = "";
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * Fills id from the argument rather than from the cursor, plus name, author, cover and
     * description; on a fresh cursor moveToNext reaches the first row just as moveToFirst would.
     */
    public synchronized static OnlineComic getBookInfoById(Context context, String id) {
        String selection = ITEM_COMICID + "=?";
        String[] selectionArgs = {id};
        String[] columns = {ITEM_NAME, ITEM_AUTH, ITEM_COVER, ITEM_DESC};
        Cursor cursor = null;
        try {

            cursor = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            if (!cursor.moveToNext()) {
                return null;
            }
            OnlineComic book = new OnlineComic();
            book.id = id;
            book.name = cursor.getString(0);
            book.author = cursor.getString(1);
            book.coverPath = cursor.getString(2);
            book.description = cursor.getString(3);
            return book;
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
     * Reads the same three columns as queryBookInfoBySource but looks the row up by comicID; id is
     * not set on the result.
     */
    public synchronized static Comic getComicById(Context context, String id) {
        String selection = ITEM_COMICID + " = ?";
        String[] selectionArgs = {id};
        String[] columns = new String[]{ITEM_NAME, ITEM_AUTH, ITEM_SRCTYPE};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context)
                        .query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            Comic item = new Comic();
            item.name = c.getString(0);
            item.author = c.getString(1);
            item.sourceType = SourceType.valueOf(c.getInt(2));

            return item;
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
     * Writes source and sourceType together in one update; the result is false only when update
     * returns -1.
     */
    public synchronized static boolean updateSourceAndTypeFromComic(Context context,
                                                                    String cartoonId, String source, int sourceType) {
        ContentValues values = new ContentValues();
        values.put(ITEM_SRC, source);
        values.put(ITEM_SRCTYPE, sourceType);
        String whereclause = ITEM_COMICID + " = ?";
        String[] whereArgs = {cartoonId};
        return DBUtil.getmDB(context).update(TABLE_NAME, values, whereclause, whereArgs) != -1 ? true : false;
    }

    /**
     * Changes only the source column for this comicID and leaves sourceType as stored.
     */
    public synchronized static boolean updatePathToComic(Context context,
            String cartoonId, String path) {
        ContentValues values = new ContentValues();
        values.put(ITEM_SRC, path);
        String whereclause = ITEM_COMICID + " = ?";
        String[] whereArgs = {cartoonId};
        return DBUtil.getmDB(context).update(TABLE_NAME, values, whereclause, whereArgs) != -1 ? true : false;
    }

    /**
     * Changes only the sourceType column; the value is put exactly as the String argument given.
     */
    public synchronized static boolean updateSourceTypeToComic(Context context,
            String cartoonId, String sourceType) {
        ContentValues values = new ContentValues();
        values.put(ITEM_SRCTYPE, sourceType);
        String whereclause = ITEM_COMICID + " = ?";
        String[] whereArgs = {cartoonId};
        return DBUtil.getmDB(context).update(TABLE_NAME, values, whereclause, whereArgs) != -1 ? true : false;
    }

    /**
     * Returns the stored source for this id, or null when no row matches or the query throws.
     */
    public synchronized static String getSourceByComicId(Context context, String id) {
        String selection = ITEM_COMICID + " = ? ";
        String[] selectionArgs = {id};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, new String[]{ITEM_SRC}, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                return c.getString(0);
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
     * Returns -1 when no row matches or the query throws, so callers can tell a missing comic from
     * a stored type value.
     */
    public synchronized static int getSourceTypeFromComic(Context context, String cartoonId) {
        int sourcetype = -1;
        String whereclause = ITEM_COMICID + " = ?";
        String[] whereArgs = {cartoonId};
        String[] columns = new String[]{ITEM_SRCTYPE};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, whereclause, whereArgs, null, null, null);
            if (c.moveToFirst()) {
                sourcetype = c.getInt(c.getColumnIndex(ITEM_SRCTYPE));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sourcetype;
    }



    /**
     * Returns finished download tasks from task_download whose cartoonId is in cartoonIds, each
     * joined with its meta_comic row. The timestamp comes from taskCreateTime, not from
     * meta_comic. Unlike most readers here, there is no catch block, so exceptions reach the
     * caller after the cursor is closed.
     */
    public synchronized static List<LocalEpisode> getDownTasks(Context context,
                                                               List<String> cartoonIds, int limit) {
        String ids = "";
        int len = cartoonIds.size();
        String[] args = new String[len];
        // Builds one placeholder per id, with commas between them, so three ids give "?,?,?" and
        // args holds the ids in the same order.
        for (int i = 0; i < len; i++) {
            args[i] = cartoonIds.get(i);
            ids = ids + "?";
            if (i != len - 1) {
                ids = ids + ",";
            }
        }

        // Finished downloads (downStatus 4) joined with their comic metadata
        String sql = "select distinct l." + ITEM_COMICID
                + " as " + ITEM_COMICID + " ,l." + ITEM_SRCTYPE
                + " as " + ITEM_SRCTYPE + ",l." + ITEM_NAME
                + " as " + ITEM_NAME + ",l." + ITEM_COVER
                + " as " + ITEM_COVER + ",l." + ITEM_SRC
                + " as " + ITEM_SRC + ",d.taskCreateTime"
                + " from task_download d,"
                + TABLE_NAME + " l"
                + " where l." + ITEM_COMICID
                + " = d.cartoonId"
                + " and d.downStatus"
                + " = 4 and d.cartoonId"
                + " in (" + ids + ")";
        // A limit of zero or less adds no limit clause, so every matching row is returned; 10
        // appends " limit 0,10".
        if (limit > 0) {
            sql += " limit 0," + String.valueOf(limit);
        }
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).rawQuery(sql, args);
            List<LocalEpisode> tasks = new ArrayList<LocalEpisode>();

            // Indexes are looked up by the aliases given in the select, so changing an alias in
            // sql requires changing the matching lookup here.
            int INDEX_CARTOONID = c.getColumnIndex(
                    ITEM_COMICID);
            int INDEX_SRCTYPE = c.getColumnIndex(
                    ITEM_SRCTYPE);
            int INDEX_NAME = c.getColumnIndex(
                    ITEM_NAME);
            int INDEX_SRC = c.getColumnIndex(
                    ITEM_SRC);
            int INDEX_COVER = c.getColumnIndex(
                    ITEM_COVER);
            int INDEX_TIMESTAMP = c.getColumnIndex("taskCreateTime");

            while (c.moveToNext()) {
                LocalEpisode task = new LocalEpisode();
                task.comicId = c.getString(INDEX_CARTOONID);
                task.name = c.getString(INDEX_NAME);
                task.coverPath = c.getString(INDEX_COVER);
                task.path = c.getString(INDEX_SRC);
                task.sourceType = SourceType.valueOf(c.getInt(INDEX_SRCTYPE));
                task.timestamp = c.getString(INDEX_TIMESTAMP);
                tasks.add(task);
            }
            return tasks;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Finds upload-type comics whose name contains key. The type value is written into the SQL as
     * a number, and key is quote-doubled and inlined between % signs.
     */
    public synchronized static List<LocalEpisode> searchUploadComics(Context context, String key) {
        key = escapeQuotes(key);
        String selection = TableMetaComic.ITEM_SRCTYPE
                + " = " + SourceType.UPLOAD.getValue()
                + " and " + TableMetaComic.ITEM_NAME
                + " LIKE '%" + key + "%' ";

        String[] columns = new String[]{TableMetaComic.ITEM_COMICID,
                TableMetaComic.ITEM_NAME, TableMetaComic.ITEM_SRC,
                TableMetaComic.ITEM_COVER};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(context).query(TABLE_NAME, columns, selection, null, null, null, null);
            List<LocalEpisode> tasks = new ArrayList<LocalEpisode>();

            while (c.moveToNext()) {
                LocalEpisode task = new LocalEpisode();
                task.comicId = c.getString(0);
                task.name = c.getString(1);
                task.path = c.getString(2);
                task.coverPath = c.getString(3);
                // The selection already restricts rows to uploads, so the type is set directly
                // instead of being read from a column.
                task.sourceType = SourceType.UPLOAD;
                tasks.add(task);
            }
            return tasks;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A thrown exception gives null, while a query with no match gives an empty list.
        return null;
    }

    /**
     * Deletes every row whose comicID is in the list; two ids give the clause "comicID in(?,?)"
     * with the ids as arguments. It returns true whatever number of rows was deleted.
     */
    public synchronized static boolean deleteByComicIds(Context context, List<String> comicIds) {
        String where = TableMetaComic.ITEM_COMICID + " in(";
        int len = comicIds.size();
        String[] whereArgs = new String[len];
        for (int i = 0; i < len; i++) {
            whereArgs[i] = comicIds.get(i);
            where += "?";
            if (i != len - 1) {
                where += ",";
            } else {
                where += ")";
            }
        }
        SQLiteDatabase db = DBUtil.getmDB(context);
        db.delete(TableMetaComic.TABLE_NAME, where, whereArgs);
        return true;
    }

    /**
     * Returns a MyComic with id, name, author and cover for this comicID, or null when no row
     * matches or the query throws.
     */
    public synchronized static MyComic findComicById(Context ctx,
                                                              String comicID) {
        String[] columns = new String[]{ITEM_COMICID, ITEM_NAME, ITEM_AUTH, ITEM_COVER};
        String selection = ITEM_COMICID + " = ?";
        String[] selectionArgs = new String[]{comicID};
        Cursor c = null;
        try {
            c = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            MyComic item = new MyComic();
            item.id = c.getString(0);
            item.name = c.getString(1);
            item.author = c.getString(2);
            item.coverPath = c.getString(3);
            return item;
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
     * Returns upload-type comics newest first as MyComic objects. An empty result gives null
     * rather than an empty list, so callers must check for null.
     */
    public synchronized static List<MyComic> findUploadComics(
            Context ctx) {
        String[] columns = new String[]{ITEM_COMICID, ITEM_NAME, ITEM_AUTH,
                ITEM_COVER, ITEM_TIMESTAMP, ITEM_SRCTYPE};
        String selection = ITEM_SRCTYPE + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(SourceType.UPLOAD
                .getValue())};
        String orderby = TableMetaComic.ITEM_TIMESTAMP + " desc";
        Cursor c = null;
        try {
            c = DBUtil.getmDB(ctx).query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderby);
            if (c != null && c.getCount() > 0) {
                List<MyComic> items = new ArrayList<MyComic>();
                while (c.moveToNext()) {
                    MyComic item = new MyComic();
                    item.id = c.getString(0);
                    item.name = c.getString(1);
                    item.author = c.getString(2);
                    item.coverPath = c.getString(3);
                    item.timestamp = c.getString(4);
                    item.sourceType = SourceType.valueOf(c.getInt(5));
                    items.add(item);
                }
                return items;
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
     * Built once in the static block below from the column constants, so it stays in step with
     * them.
     */
    private static final String SQL_QUERY_UPLOAD_COMICS;
    
    static {
        // The left join keeps upload comics that have no history_book row, giving them a null
        // htimestamp. A comic with several matching history rows appears once per row.
        SQL_QUERY_UPLOAD_COMICS = "select m."+ITEM_COMICID+", m."+ITEM_NAME+", m."+ITEM_AUTH+", m."+ITEM_COVER+", m."+ITEM_TIMESTAMP+", m."+ITEM_SRCTYPE+", h.timestamp as htimestamp "
                + "from " +TABLE_NAME+ " m "
                + " left join history_book h on m."+ITEM_COMICID+"= h.bookID "
                + "where m."+ITEM_SRCTYPE+"="+SourceType.UPLOAD.getValue()
                ;
    }

    /**
     * Unlike its neighbours this method is not synchronized, and the SQL has no order by, so row
     * order is whatever SQLite returns. No rows gives null.
     */
    public static List<MyComic> queryUploadComics(Context ctx) {
        Cursor c = null;
        try {
            c = DBUtil.getmDB(ctx).rawQuery(SQL_QUERY_UPLOAD_COMICS,null);
            if (c != null && c.getCount() > 0) {
                List<MyComic> items = new ArrayList<MyComic>();
                while (c.moveToNext()) {
                    MyComic item = new MyComic();
                    
                    item.id = c.getString(0);
                    item.name = c.getString(1);
                    item.author = c.getString(2);
                    item.coverPath = c.getString(3);
                    item.timestamp = c.getString(4);
                    item.sourceType = SourceType.valueOf(c.getInt(5));
                    item.htimestamp = c.getString(6);
                    items.add(item);
                }
                return items;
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
     * Returns the stored source for this comicID, or null when no row matches or the query throws.
     */
    public synchronized static String findSourceById(Context ctx,
            String comicID) {
        String[] columns = new String[]{ITEM_SRC};
        String selection = ITEM_COMICID + " = ?";
        String[] selectionArgs = new String[]{comicID};
        Cursor c = null;
        String src = null;
        try {
            c = DBUtil.getmDB(ctx)
                        .query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                src = c.getString(c.getColumnIndex(ITEM_SRC));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return src;
    }

    /**
     * Copies each Comic field that is non-empty, and sourceType when non-null, into ContentValues.
     * Omitted fields are left unchanged by an update, and they take their defaults on insert.
     * Because of that, an insert from a Comic with an empty name breaks the not-null rule on
     * comicName and fails.
     */
    public static ContentValues toContentValues(Comic info) {
        ContentValues values = new ContentValues();
        if (!ComicUtil.isEmpty(info.id)) {
            values.put(ITEM_COMICID, info.id);
        }
        if (!ComicUtil.isEmpty(info.name)) {
            values.put(ITEM_NAME,  info.name);
        }
        if (!ComicUtil.isEmpty(info.author)) {
            values.put(ITEM_AUTH, info.author);
        }
        if (!ComicUtil.isEmpty(info.description)) {
            values.put(ITEM_DESC, info.description);
        }
        if (!ComicUtil.isEmpty(info.coverPath)) {
            values.put(ITEM_COVER, info.coverPath);
        }
        if (info.sourceType != null) {
            // sourceType is stored as its integer value, matching the integer column and the
            // SourceType.valueOf(int) reads.
            values.put(ITEM_SRCTYPE, info.sourceType.getValue());
        }
        if (!ComicUtil.isEmpty(info.source)) {
            values.put(ITEM_SRC, info.source);
        }
        if (!ComicUtil.isEmpty(info.timestamp)) {
            values.put(ITEM_TIMESTAMP, info.timestamp);
        }
        return values;
    }

    /**
     * Writes the description as given, so a null argument stores null; any non-negative row count,
     * zero included, returns true.
     */
    public static synchronized boolean updateDescriptionByComicId(Context mContext, String description, String comicID) {
        ContentValues values = new ContentValues();
        values.put(TableMetaComic.ITEM_DESC, description);
        SQLiteDatabase db = DBUtil.getmDB(mContext);
        int result = db.update(TableMetaComic.TABLE_NAME, values, TableMetaComic.ITEM_COMICID + " = ? ", new String[]{comicID});
        return result >= 0 ? true : false;
    }

    /**
     * Returns the description for this comicID, or null when no row matches, the stored value is
     * null, or the query throws.
     */
    public static synchronized String getDescriptionByComicId(Context mContext, String comicID) {
        String result = null;
        Cursor c = null;
        
        String[] columns = {ITEM_DESC};
        String selection = ITEM_COMICID + " = ?";
        String[] selectionArgs = {comicID};
        
        try {
            c = DBUtil.getmDB(mContext).query(
                    TableMetaComic.TABLE_NAME, 
                    columns, 
                    selection, 
                    selectionArgs, 
                    null, null, null);
            if(c.moveToFirst()){
                int index = c.getColumnIndex(ITEM_DESC);
                result = c.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }
        
        return result;
    }
    
}
