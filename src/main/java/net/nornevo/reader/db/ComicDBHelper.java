/*
 * Opens one shared writable SQLite database for the app and builds or migrates its schema. getDB
 * creates the helper and the database handle lazily and keeps both in static volatile fields,
 * under the class lock and a lock on TAG. It turns on write-ahead logging unless a stored
 * preference has turned it off. onCreate enables foreign keys and then creates tables before
 * views. onUpgrade first handles versions 7 and lower by dropping older network tables and moving
 * local comics into meta_comic, then recreates tables, alters history_book and recreates views.
 */
package net.nornevo.reader.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.model.Comic;

/**
 * In android, we should not have more than one SQliteOpenHelper instances. 
 */
public final class ComicDBHelper extends SQLiteOpenHelper {

	private static final String TAG = ComicDBHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "nornevo";
    /**
     * Raising this number makes the platform call onUpgrade with the version stored on the device.
     */
    private static final int currentDbVersion = 15;
    
    private static volatile ComicDBHelper mInstance;
    private static volatile SQLiteDatabase mDB;
    
    private ComicDBHelper(Context context) {
        super(context, DATABASE_NAME, null, currentDbVersion);
    }


	/**
	 * Returns the cached handle, or opens one when it is missing. If opening fails, mDB stays null
	 * and null is returned, so a later call tries again. Disk and full-database errors also show a
	 * long toast.
	 */
	public synchronized static SQLiteDatabase getDB(Context context) {
		synchronized (TAG) {
			// Either field being null leads to an open; an existing helper is reused rather than
			// rebuilt.
			if (mDB == null || mInstance == null) {
				if (mInstance == null) {
					mInstance = new ComicDBHelper(context);
				}
				try {
					mDB = mInstance.getWritableDatabase();
					// The preference defaults to true, so write-ahead logging is on unless it was
					// switched off below.
					if (ComicKongApp.getApp().getBoolean("enableWriteAheadLogging", true)) {
						mDB.enableWriteAheadLogging();
					}
				} catch (SQLiteDiskIOException ex) {
					Toast.makeText(context, "你的内存已满，请删除不常用程序", Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				} catch (SQLiteCantOpenDatabaseException ex) {
					// Storing false means the next call that reaches this block skips enabling
					// write-ahead logging.
					ComicKongApp.getApp().putBoolean("enableWriteAheadLogging", false);
					ex.printStackTrace();
				} catch (SQLiteFullException ex) {
					Toast.makeText(context, "数据库已满，请清除应用数据", Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return mDB;
		}
	}
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Foreign keys are enabled only here, on the connection that creates the schema.
    	db.execSQL("PRAGMA foreign_keys=ON;");
    	// Tables come first because the views select from them.
    	createTables(db);
        createViews(db);
    }

    private void createTables(SQLiteDatabase db) {
        TableBookMark.create(db);
        TableResSite.create(db);
        TableResBook.create(db);
        TableMetaComic.create(db);
        TableResEpisode.create(db);
        TableTaskDownload.create(db);
        TableFavorite.create(db);
        TableHistoryBook.create(db);
        TableAntiOrder.create(db);
        TableSearchHistory.create(db);
    }

    private void createViews(SQLiteDatabase db) {
        ViewHistoryBook.create(db);
        ViewDoneEpisode.create(db);
    }

    private void dropTables(SQLiteDatabase db) {
        TableResSite.drop(db);
        TableResBook.drop(db);
        TableResEpisode.drop(db);
        TableServiceVersion.drop(db);
        db.execSQL("drop table if exists net_comic");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // if old version is 7 or lower
        if (oldVersion <= 7) {
            // delete old network data
            dropTables(db);
            // get old local comics
            List<Comic> localBooks = TableMetaBook.getLocalBooks(db);
            // create new Meta_comic table
            TableMetaComic.create(db);
            if (localBooks != null && localBooks.size() > 0) {
                // insert old localBooks into database
                TableMetaComic.insertBooks(db, localBooks);
            }
        }
        
        // This runs on every upgrade. The create statements shown here use "if not exists", so
        // tables that already exist are kept.
        createTables(db);
        // alter history_book table
        try {
            // SQLite rejects adding a column that already exists. Catching the error lets
            // databases that already have storeFlag finish the upgrade.
            db.execSQL("alter table history_book add column storeFlag integer default 1");
        } catch (SQLException e1) {
        	e1.printStackTrace();
        }
        //delete table
        db.execSQL("drop table if exists down_url");
        
        // Views are rebuilt last, after every table they read exists.
        createViews(db);
    }

}
