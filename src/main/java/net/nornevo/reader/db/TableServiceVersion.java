/*
 * Drops the service_version table through drop; the class offers only that operation besides the
 * table name constant.
 */
package net.nornevo.reader.db;

import android.database.sqlite.SQLiteDatabase;

public final class TableServiceVersion {
	public static final String TABLE_NAME = "service_version";

	private static final String DROP_SQL = "drop table if exists " + TABLE_NAME;

	/**
	 * 删除表单
	 */
	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_SQL);
	}
}
