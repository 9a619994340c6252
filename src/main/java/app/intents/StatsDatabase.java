/*
 * SQLite helper for a single table of stats event rows, opened as one process-wide instance from
 * the application context. StatsEventStore inserts the rows as pending. This class reads a row's
 * status, overwrites it, or deletes the row. getStatus returns -1 for an absent id, so a deleted
 * row and one never inserted look the same.
 */
package app.intents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * RalmeRa - Stats Database
 * 
 * The table of stats event rows: id, event string and status (one of SdkManager's STATUS_ values).
 * 
 */
public class StatsDatabase extends SQLiteOpenHelper {

	/**
	 * Package-visible so that StatsEventStore can query the same table and columns directly.
	 */
	static final String TABLE = "stats_events";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_EVENT = "event";
	static final String COLUMN_STATUS = "status";
	
	private static StatsDatabase instance = null;
	
	private StatsDatabase(Context context) {
		
		// Schema version 1; raising it makes SQLite call onUpgrade, which leaves the table as it
		// is.
		super(context, "ralmera_stats.db", null, 1);
		
	}
	
	public static synchronized StatsDatabase getInstance(Context context) {
		
		if (instance == null) {
			// The application context is kept rather than the caller's, so the instance does not
			// hold an Activity alive.
			instance = new StatsDatabase(context.getApplicationContext());
		}
		return instance;
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// With AUTOINCREMENT, SQLite never reuses the id of a deleted row, so an id a caller still
		// holds cannot point at a newer row.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_EVENT + " TEXT NOT NULL, " + COLUMN_STATUS + " INTEGER NOT NULL)");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * The row's status, or -1 for a row that does not exist.
	 */
	public int getStatus(long rowId) {
		
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] {COLUMN_STATUS}, COLUMN_ID + " = ?",
				new String[] {String.valueOf(rowId)}, null, null, null);
		try {
			// The cursor is closed in finally even when reading throws; with no matching row
			// moveToFirst is false and -1 is returned.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
		
	}
	
	public void setStatus(long rowId, int status) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		// Updating an id that does not exist changes zero rows and raises no error.
		getWritableDatabase().update(TABLE, values, COLUMN_ID + " = ?", new String[] {String.valueOf(rowId)});
		
	}
	
	public void updateStatus(long rowId, int status) {
		
		// Has the same effect as setStatus; both names lead to one update.
		setStatus(rowId, status);
		
	}
	
	/**
	 * Ends the life of a completed row.
	 */
	public void completeEvent(long rowId) {
		
		// The row is removed rather than marked, so afterwards getStatus gives -1 and
		// StatsEventStore no longer lists or finds it.
		getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] {String.valueOf(rowId)});
		
	}
	
}
