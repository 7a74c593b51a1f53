/*
 * Keeps page-index bookmarks in book_mark, grouped by a source string and stamped with a
 * timestamp. The queries return open cursors that the caller must close. They alias a column as
 * _id, the name Android's CursorAdapter expects.
 */
package net.nornevo.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class TableBookMark {
    private TableBookMark() {
    };

    private static final String TABLE_NAME = "book_mark";
    private static final String ITEM_BOOKMARKID = "bookMarkID";
    public static final String ITEM_SRC = "source"; // indicate the comic source. like
                                                    // Name : `message` chapter
                                                    // no.
    public static final String ITEM_INDEX = "pageIndex";
    public static final String ITEM_TIMESTAMP = "timestamp";

    private static final String CREATE_SQL = "create table if not exists "
            + TABLE_NAME + "(" + ITEM_BOOKMARKID + " integer primary key autoincrement,"
            + ITEM_SRC + " text not null," + ITEM_INDEX + " integer not null,"
            + ITEM_TIMESTAMP + " text" + ")";

    public static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Returns one row per distinct source; the source text appears in the column named _id.
     */
    public synchronized static Cursor queryDistinctSource(Context ctx) {
    	return DBUtil.getmDB(ctx).query(true, TABLE_NAME,
                new String[] { ITEM_SRC + " as _id" }, null, null, null, null, null,
                null);
    }

    /**
     * Timestamps are stored as text, so "desc" sorts by string order.
     */
    public synchronized static Cursor queryBySource(Context ctx, String src) {
        String[] columns = new String[] { ITEM_BOOKMARKID + " as _id", ITEM_SRC, ITEM_INDEX,
                ITEM_TIMESTAMP };
        return DBUtil.getmDB(ctx).query(TABLE_NAME, columns, ITEM_SRC + " = ? ",
                new String[] { src }, null, null, ITEM_TIMESTAMP + " desc");
    }

    /**
     * True only when at least one row was deleted.
     */
    public synchronized static boolean deleteBySource(Context ctx, String src) {
        return DBUtil.getmDB(ctx).delete(TABLE_NAME, ITEM_SRC + " = ? ", new String[] { src }) > 0;
    }

    public synchronized static boolean deleteBySourceAndIndex(Context ctx, String src, int index) {
        String whereClause = ITEM_SRC + " = ? AND " + ITEM_INDEX + " = ?";
        String[] whereArgs = new String[] { src, String.valueOf(index) };
        // A delete count is never negative, so this is true even when no row matched.
        return DBUtil.getmDB(ctx).delete(TABLE_NAME, whereClause, whereArgs) >= 0;
    }

    public synchronized static boolean deleteAll(Context ctx) {
        // As above, true whenever the call returns.
        return DBUtil.getmDB(ctx).delete(TABLE_NAME, null, null) >= 0;
    }
}
