/*
 * Reads comics from a table marked @Deprecated, which create sets up when it does not yet exist.
 * getLocalBooks picks rows with source type 0 or 1 and reads the five selected columns into Comic
 * objects. It returns an empty list when no rows match and null if the query throws.
 */
package net.nornevo.reader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.SourceType;

@Deprecated
public class TableMetaBook {
	/** 表名 */
	public static final String TABLE_NAME = "meta_book";
	private static final String CREATE_SQL = "create table if not exists "
			+ TABLE_NAME + "(bookID integer primary key autoincrement,"
			+ "name text not null,author  text," + "description text,"
			+ "cover text," + "source text not null," + "sourceType integer,"
			+ "lastIndex integer," + "timestamp text)";
	private static final String ITEM_BOOKID = "bookID";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_AUTHOR = "author";
	private static final String ITEM_DESC = "description";
	private static final String ITEM_COVER = "cover";
	private static final String ITEM_SRC = "source";
	private static final String ITEM_SRCTYPE = "sourceType";
	private static final String ITEM_LASTINDEX = "lastIndex";
	private static final String ITEM_TIMESTAMP = "timestamp";

	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	public synchronized static List<Comic> getLocalBooks(SQLiteDatabase db) {
		Cursor c = null;

		try {
			String[] columns = new String[] { ITEM_NAME, ITEM_COVER, ITEM_SRC,
					ITEM_SRCTYPE, ITEM_TIMESTAMP };
			// The two type values are bound as strings; SQLite's integer affinity on sourceType
			// converts them, so they compare as numbers.
			String selection = ITEM_SRCTYPE + " in(?,?)";
			String[] selectionArgs = new String[] { "0", "1" };
			c = db.query(TABLE_NAME, columns, selection, selectionArgs, null,
					null, null);
			List<Comic> list = new ArrayList<Comic>();
			// The getters read by position, so the indexes 0 to 4 must follow the order of the
			// columns array.
			while (c.moveToNext()) {
				Comic item = new Comic();
				// The stored bookID is not read; each Comic's id comes from DBUtil.getLocalBookId,
				// called once per row.
				item.id = DBUtil.getLocalBookId(db);
				item.name = c.getString(0);
				item.coverPath = c.getString(1);
				item.source = c.getString(2);
				item.sourceType = SourceType.valueOf(c.getInt(3));
				item.timestamp = c.getString(4);
				list.add(item);
			}
			return list;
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
