/*
 * Gives static, synchronized access to the shared database from ComicDBHelper. It holds two
 * operations: listing favorite comics joined with their metadata, and creating the next unused
 * local comic id, "m" followed by a number. That number is kept in the meta_comic row of
 * sqlite_sequence.
 */
package net.nornevo.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.model.OnlineComic;

public class DBUtil {

	/**
	 *  return shared SQLWriteableDatabase linked to context.
	 *  all instance will return same reference
	 */
	public synchronized static SQLiteDatabase getmDB(Context ctx) {
		return ComicDBHelper.getDB(ctx);
	}
	

    /**
     * Only rows with storeFlag 1 are listed, newest timestamp first. The column order matches the
     * getString indices 0 to 3 below.
     */
    private final static String SQL_GET_ALL_FAVORITE_COMIC = "select f.comicID,m.comicName,m.ComicCover,m.comicAuthor"
            + " from favorite f,meta_comic m"
            + " where f.storeFlag = 1"
            + " and f.comicID = m.comicID"
            + " order by f.timestamp desc";
    
    /**
     * Returns an empty list when there are no favorites, and null when any exception is caught,
     * including one caused by a null database.
     */
    public synchronized static List<OnlineComic> getAllFavoriteComic(Context ctx) {
        Cursor c = null;
        try {
        	SQLiteDatabase mDB = getmDB(ctx);
            c = mDB.rawQuery(SQL_GET_ALL_FAVORITE_COMIC, null);
            List<OnlineComic> comics = new ArrayList<OnlineComic>();
            while (c.moveToNext()) {
                OnlineComic comic = new OnlineComic();
                comic.id = c.getString(0);
                comic.name = c.getString(1);
                comic.coverPath = c.getString(2);
                comic.author = c.getString(3);
                comics.add(comic);
            }
            return comics;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    
    public synchronized static String getLocalUpComicId(Context ctx) {
    	return getLocalBookId(getmDB(ctx));
    }

    /**
     * Reads the stored sequence and adds a zero row if none exists. It then counts up until the id
     * is not used in meta_comic, and stores the number it reached. Example: seq 4, m5 taken, m6
     * free gives "m6" and stores 6, so the next call starts at m7.
     */
    public synchronized static String getLocalBookId(SQLiteDatabase db) {
        String id = "";
        int seq = 0;
        String sql = "select seq from sqlite_sequence where name = 'meta_comic'";
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, null);
            // if exist
            if (cur.moveToNext()) {
                // If this first block fails, seq stays 0 and the search starts at m1.
                seq = cur.getInt(cur.getColumnIndex("seq"));
            } else {
                sql = "insert into sqlite_sequence (name, seq) values ('meta_comic',0)";
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        boolean isExist = false;
        Cursor c = null;
        try {
            do {
                seq++;
                id = "m" + Integer.toString(seq);

                sql = "select * from meta_comic where comicID = ?";
                // Closes the previous iteration's cursor before replacing it; the finally block
                // closes the last one.
                if (c != null) {
                    c.close();
                }
                c = db.rawQuery(sql, new String[] {id});

                isExist = c.getCount() > 0;
            } while (isExist);

            sql = "update sqlite_sequence set seq = ? where name = 'meta_comic'";
            db.execSQL(sql, new Object[] { seq });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // If a query in the loop throws, the last id built is returned, or the empty string if
        // none was built.
        return id;
    }
}
