/*
 * Stores silence events and per-contact exceptions in a SQLite database and provides the queries
 * the receivers and the editor use. Each instance opens a writable handle in its constructor and
 * keeps it in mDb for the instance methods, so callers close the helper when done. Events keep
 * their days as a bitmask of the weekday constants. Their times are 12-hour strings written by
 * formatTime and read back by parseHour and parseMinute. Exceptions link a contact lookup key to
 * an event id, or to -1 for any event.
 */
package com.DalvoNo.SilentTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class Database extends SQLiteOpenHelper {

	public static final String TABLE_EVENTS = "events";
	public static final String ID = "_id";
	public static final String EVENT_POSITION = "position";
	public static final String EVENT_ENABLED = "enabled";
	public static final String EVENT_CANCEL = "cancel";
	public static final String EVENT_ACTIVE = "active";
	public static final String EVENT_NAME = "name";
	public static final String EVENT_DAYS = "days";
	public static final String EVENT_START = "start";
	public static final String EVENT_END = "end";
	public static final String EVENT_FLAGS = "flags";

	public static final String TABLE_EXCEPTIONS = "exceptions";
	private static final String EXCEPTIONS_PERSON = "person";
	public static final String EXCEPTIONS_LOOKUP = "lookup";
	public static final String EXCEPTIONS_EVENT = "event";

	/**
	 * Weekday bits for the days column; Monday and Wednesday together are 2|8=10.
	 */
	public static int SUNDAY = 1, MONDAY = 2, TUESDAY = 4, WEDNESDAY = 8, THURSDAY = 16, FRIDAY = 32;
	public static int SATURDAY = 64;

	/**
	 * Bits for the flags column, combined with bitwise OR.
	 */
	public static int FLAG_DISABLE_SOUND = 1;
	public static int FLAG_VIBRATE_ONLY = 2;
	public static int FLAG_QUICK_QUIET = 4;

	private SQLiteDatabase mDb;

	/**
	 * Kept so onUpgrade can reach the contacts provider.
	 */
	private Context context = null;

	public Database(Context c) {
		// Database version 5; a file created under an older version is passed through onUpgrade.
		super(c, "SilentTime", null, 5);
		context = c;
		mDb = getWritableDatabase();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Create Database
		try {
			// Create events table
			String query = "create table if not exists " + TABLE_EVENTS + " (" + ID + " integer primary key autoincrement, " + EVENT_POSITION
					+ " int, " + EVENT_ENABLED + " int, " + EVENT_CANCEL + " int default 0, " + EVENT_ACTIVE + " int default 0, " + EVENT_NAME
					+ " text, " + EVENT_DAYS + " text, " + EVENT_START + " text, " + EVENT_END + " text, " + EVENT_FLAGS + " int);";
			db.execSQL(query);

			// Create exceptions table
			query = "create table if not exists " + TABLE_EXCEPTIONS + " (" + ID + " integer primary key autoincrement, " + EXCEPTIONS_PERSON
					+ " int, " + EXCEPTIONS_LOOKUP + " text, " + EXCEPTIONS_EVENT + " int);";
			db.execSQL(query);
		} catch (Exception e) {
			// Failures are printed and not rethrown.
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 4) {
			String query = "ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN " + EVENT_CANCEL + " int default 0;";
			db.execSQL(query);
		}
		// Version 5 moves exceptions from contact row ids in person to contact lookup keys.
		if (oldVersion < 5) {
			String query = "ALTER TABLE " + TABLE_EXCEPTIONS + " ADD COLUMN " + EXCEPTIONS_LOOKUP + " text;";
			db.execSQL(query);

			Map<Long, String> lookups = new HashMap<Long, String>();
			Cursor cursor = db.query(TABLE_EXCEPTIONS, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				long person = cursor.getLong(cursor.getColumnIndexOrThrow(EXCEPTIONS_PERSON));
				// The map caches each person, so the contacts provider is queried once per person;
				// a person with no contact row gets no entry and keeps a null lookup.
				if (!lookups.containsKey(person)) {
					Cursor contact = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=" + person, null, null);
					if (contact.moveToFirst()) {
						String lookup = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
						lookups.put(person, lookup);
					}
					contact.close();
				}
			}
			cursor.close();

			for (Map.Entry<Long, String> e : lookups.entrySet()) {
				ContentValues values = new ContentValues();
				values.put(EXCEPTIONS_LOOKUP, e.getValue());
				db.update(TABLE_EXCEPTIONS, values, EXCEPTIONS_PERSON + "=" + e.getKey(), null);
			}
		}

	}

	// --------------------------------------------
	// Helper Methods
	// --------------------------------------------

	public static String formatTime(int hours, int minutes) {
		// Turns a 24-hour time into zero-padded 12-hour text: 0:05 gives 12:05 AM and 13:30 gives
		// 01:30 PM.
		String amPmString;

		if (hours < 12) {
			amPmString = "AM";
		} else {
			amPmString = "PM";
		}

		String hourString = String.format("%02d", (hours % 12 == 0 ? 12 : hours % 12));
		String minuteString = String.format("%02d", minutes);

		return hourString + ":" + minuteString + " " + amPmString;
	}

	public static int parseHour(String s) {

		// Expects formatTime's fixed layout: hours at 0-1, minutes at 3-4, AM or PM at 6-7. Hour
		// 12 maps to 0 first, so 12:30 PM gives 12 and 12:05 AM gives 0.
		String hourString = s.substring(0, 2);

		int hours = Integer.parseInt(hourString);
		if (hours == 12) {
			hours = 0;
		}

		if (s.substring(6, 8).equals("PM")) {
			hours += 12;
		}

		return hours;

	}

	public static int parseMinute(String s) {
		String minuteString = s.substring(3, 5);

		return Integer.parseInt(minuteString);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long createException(String lookup, long event) {

		ContentValues values = new ContentValues();
		values.put(EXCEPTIONS_LOOKUP, lookup);
		values.put(EXCEPTIONS_EVENT, event);
		return mDb.insert(TABLE_EXCEPTIONS, null, values);

	}

	public boolean deleteException(long rowID) {

		return mDb.delete(TABLE_EXCEPTIONS, ID + "=" + rowID, null) > 0;
	}

	/**
	 * New events start enabled; active and cancel take their column default of 0.
	 */
	public long createEvent(int position, String name, int days, String start, String end, int flags) {

		ContentValues values = new ContentValues();
		values.put(EVENT_ENABLED, 1);
		values.put(EVENT_POSITION, position);
		values.put(EVENT_NAME, name);
		values.put(EVENT_DAYS, days);
		values.put(EVENT_START, start);
		values.put(EVENT_END, end);
		values.put(EVENT_FLAGS, flags);

		return mDb.insert(TABLE_EVENTS, null, values);
	}

	public boolean deleteEvent(long rowID) {

		// Exceptions tied to this event are removed first; those with event -1 stay.
		mDb.delete(TABLE_EXCEPTIONS, EXCEPTIONS_EVENT + "=" + rowID, null);
		return mDb.delete(TABLE_EVENTS, ID + "=" + rowID, null) > 0;
	}

	/**
	 * Each getter returns its cursor already moved to the first row, and the caller closes it.
	 */
	public Cursor getEvent(long rowID) {
		Cursor c = mDb.query(true, TABLE_EVENTS, null, ID + "=" + rowID, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	public Cursor getDisplayEvents() {
		// Only rows with a non-negative position belong to the list; EditEvent uses their count as
		// the position of a newly created event.
		Cursor c = mDb.query(true, TABLE_EVENTS, null, EVENT_POSITION + ">=0", null, null, null, EVENT_POSITION + " ASC", null);
		c.moveToFirst();
		return c;
	}

	public Cursor getEvents() {
		Cursor c = mDb.query(true, TABLE_EVENTS, null, null, null, null, null, EVENT_POSITION + " ASC", null);
		c.moveToFirst();
		return c;
	}

	public Cursor getEvents(int weekday) {
		// Matches enabled events whose days bitmask contains the given bit; days 10 with weekday 8
		// gives 10&8=8, so the event matches.
		Cursor c = mDb.query(true, TABLE_EVENTS, null, EVENT_DAYS + "&" + weekday + ">0 AND " + EVENT_ENABLED + "=1", null, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	public boolean updateEvent(long rowID, Integer position, String name, Integer days, String start, String end, Integer flags, Boolean enabled) {

		// Null arguments leave their columns unchanged, and enabled maps true to 1 and false to 0.
		ContentValues values = new ContentValues();
		if (position != null) {
			values.put(EVENT_POSITION, position);
		}
		if (enabled != null && enabled) {
			values.put(EVENT_ENABLED, 1);
		}
		if (enabled != null && !enabled) {
			values.put(EVENT_ENABLED, 0);
		}
		if (name != null) {
			values.put(EVENT_NAME, name);
		}
		if (days != null) {
			values.put(EVENT_DAYS, days);
		}
		if (start != null) {
			values.put(EVENT_START, start);
		}
		if (end != null) {
			values.put(EVENT_END, end);
		}
		if (flags != null) {
			values.put(EVENT_FLAGS, flags);
		}
		// Any update clears the event's active and cancel marks, whatever arguments were given.
		values.put(EVENT_ACTIVE, 0);
		values.put(EVENT_CANCEL, 0);

		return mDb.update(TABLE_EVENTS, values, ID + "=" + rowID, null) > 0;
	}

	public boolean setActive(long rowID) {
		ContentValues values = new ContentValues();
		values.put(EVENT_ACTIVE, 1);
		return mDb.update(TABLE_EVENTS, values, ID + "=" + rowID, null) > 0;
	}

	public boolean setInactive(long rowID) {
		ContentValues values = new ContentValues();
		values.put(EVENT_ACTIVE, 0);
		return mDb.update(TABLE_EVENTS, values, ID + "=" + rowID, null) > 0;
	}

	/**
	 * Stores the boolean as 1 or 0; like setActive and setInactive, it reports whether a row with
	 * that id was changed.
	 */
	public boolean setCancel(long rowID, boolean value) {
		ContentValues values = new ContentValues();
		values.put(EVENT_CANCEL, value ? 1 : 0);
		return mDb.update(TABLE_EVENTS, values, ID + "=" + rowID, null) > 0;
	}

}
