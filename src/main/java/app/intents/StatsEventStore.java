/*
 * Stores event strings as pending rows of StatsDatabase, reads them back by id, marks them
 * completed and lists the ids not yet completed. Callers keep the id that insertEvent returns and
 * pass it to the other methods. Status values come from SdkManager's constants.
 */
package app.intents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * RalmeRa - Stats Event Store
 * 
 * Stores the stats events as rows of the StatsDatabase and tells which are still unfinished.
 * 
 */
public class StatsEventStore {

	private static StatsEventStore instance = null;
	
	private final StatsDatabase database;
	
	private StatsEventStore(Context context) {
		
		// Uses the StatsDatabase instance, so this store and direct StatsDatabase calls work on
		// the same connection and table.
		database = StatsDatabase.getInstance(context);
		
	}
	
	public static synchronized StatsEventStore getInstance(Context context) {
		
		if (instance == null) {
			instance = new StatsEventStore(context);
		}
		return instance;
		
	}
	
	/**
	 * Stores a new pending row and returns its id.
	 */
	public long insertEvent(String event) {
		
		ContentValues values = new ContentValues();
		values.put(StatsDatabase.COLUMN_EVENT, event);
		values.put(StatsDatabase.COLUMN_STATUS, SdkManager.STATUS_PENDING);
		// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be added.
		return database.getWritableDatabase().insert(StatsDatabase.TABLE, null, values);
		
	}
	
	public String getEventString(long rowId) {
		
		Cursor cursor = database.getReadableDatabase().query(StatsDatabase.TABLE, new String[] {StatsDatabase.COLUMN_EVENT},
				StatsDatabase.COLUMN_ID + " = ?", new String[] {String.valueOf(rowId)}, null, null, null);
		try {
			// null when no row has this id, e.g. after StatsDatabase.completeEvent deleted it.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
		
	}
	
	public void markCompleted(long rowId) {
		
		// Marks the row but does not delete it; it stays in the table until
		// StatsDatabase.completeEvent removes it.
		database.setStatus(rowId, SdkManager.STATUS_COMPLETED);
		
	}
	
	/**
	 * The ids of every row that is not completed.
	 */
	public long[] getUnfinishedIds() {
		
		// Selects rows whose status is anything but completed (pending or dispatched, or any other
		// value), ordered by id so the oldest come first.
		Cursor cursor = database.getReadableDatabase().query(StatsDatabase.TABLE, new String[] {StatsDatabase.COLUMN_ID},
				StatsDatabase.COLUMN_STATUS + " != ?", new String[] {String.valueOf(SdkManager.STATUS_COMPLETED)},
				null, null, StatsDatabase.COLUMN_ID);
		try {
			// The array is sized from the cursor count. moveToNext starts before the first row, so
			// each row fills one slot, and no rows gives an empty array.
			long[] ids = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				ids[i] = cursor.getLong(0);
			}
			return ids;
		} finally {
			cursor.close();
		}
		
	}
	
}
