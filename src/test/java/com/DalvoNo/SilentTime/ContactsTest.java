/*
 * Robolectric tests for caller exceptions. They cover adding, listing and deleting exceptions on
 * the Exceptions screen, letting an excepted caller ring through while an event is active, and
 * upgrading a schema-3 database whose exceptions hold contact ids. Before every test,
 * phoneWithAContact inserts the contact Ann. pickAnn plays the pick-contact round trip and answers
 * the event dialog, row reads one list row, and ring broadcasts an incoming call.
 */
package com.DalvoNo.SilentTime;

import static android.media.AudioManager.*;
import static com.DalvoNo.SilentTime.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Ann's content URI; it is the pick result handed back to the screen, and its last segment is
	 * the contact id the upgrade test stores.
	 */
	Uri ann;

	@Before
	public void phoneWithAContact() {
		Start.installPhone();
		ContentValues values = new ContentValues();
		values.put(Contacts.LOOKUP_KEY, "ann-key");
		values.put(Contacts.DISPLAY_NAME, "Ann");
		values.put("number", "5551234");
		ann = app().getContentResolver().insert(Contacts.CONTENT_URI, values);
	}

	/**
	 * Renders the row at position with no recycled view and joins the person and event texts, e.g.
	 * "Ann/Work".
	 */
	static String row(Exceptions screen, int position) {
		ListView list = screen.getListView();
		android.view.View row = list.getAdapter().getView(position, null, list);
		return HomeTest.text(row, R.id.person_name) + "/" + HomeTest.text(row, R.id.person_event);
	}

	void pickAnn(Exceptions screen, int button) {
		((android.view.ViewGroup) screen.getListView().getParent()).getChildAt(0).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ann));
		assertEquals("Applicable Events", title(dialog()));
		// A button of 0 means clicking the dialog's first list item; any other value is a dialog
		// button to press.
		if (button == 0)
			shadowOf(dialog()).clickOnItem(0);
		else
			press(dialog(), button);
	}

	@Test
	public void exceptionsAreAddedListedAndDeleted() {
		event("Work", 60, 120, 0);
		Exceptions screen = Robolectric.setupActivity(Exceptions.class);
		// Three picks leave two rows, so one of the three answers stores nothing.
		pickAnn(screen, 0);
		pickAnn(screen, DialogInterface.BUTTON_POSITIVE);
		pickAnn(screen, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, screen.getListView().getCount());
		assertEquals("Ann/Work", row(screen, 0));
		assertEquals("Ann/All", row(screen, 1));

		ListView list = screen.getListView();
		// Clicking a row asks "Confirm Delete"; confirming removes that row and leaves only
		// "Ann/All".
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		assertEquals("Confirm Delete", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, screen.getListView().getCount());
		assertEquals("Ann/All", row(screen, 0));
	}

	static void ring(String number) {
		// broadcast idles the main looper, so the receiver has finished before the ringer is read.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	@Test
	public void anExceptedCallerRingsThroughWhileAnEventIsActive() throws Exception {
		// The event starts in an hour, so it stays inactive until setActive makes it active.
		long id = event("Work", 60, 120, Database.FLAG_DISABLE_SOUND);
		Database db = new Database(app());
		db.createException("ann-key", id);
		ScheduleTest.setRinger(RINGER_MODE_VIBRATE);
		// With no active event, even Ann's call leaves the vibrate setting alone.
		ring("5551234");
		assertEquals(RINGER_MODE_VIBRATE, ringer());

		db.setActive(id);
		// An unknown number does not change the ringer, even while the event is active.
		ring("5550000");
		assertEquals(RINGER_MODE_VIBRATE, ringer());
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The call state must read ringing when Ann's broadcast arrives for the ringer to switch
		// to normal.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ring("5551234");
		assertEquals(RINGER_MODE_NORMAL, ringer());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Polls up to 100 times at 100 ms, about ten seconds, idling the looper each time until
		// the ringer goes silent again after the call.
		for (int i = 0; i < 100 && ringer() != RINGER_MODE_SILENT; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(RINGER_MODE_SILENT, ringer());
		db.close();
	}

	@Test
	public void upgradeFromSchema3FillsEachLookup() {
		// A hand-built version-3 database under the app's file name, so opening Database must
		// upgrade it.
		SQLiteDatabase old = app().openOrCreateDatabase("SilentTime", Context.MODE_PRIVATE, null);
		old.execSQL("create table events (_id integer primary key autoincrement, position int, enabled int, active int default 0, "
				+ "name text, days text, start text, end text, flags int)");
		old.execSQL("create table exceptions (_id integer primary key autoincrement, person int, event int)");
		// One exception points at Ann's contact id and one at 999, which matches no contact.
		for (long person : new long[] { Long.parseLong(ann.getLastPathSegment()), 999 }) {
			ContentValues values = new ContentValues();
			values.put("person", person);
			values.put("event", -1);
			old.insert("exceptions", null, values);
		}
		old.setVersion(3);
		old.close();

		Database db = new Database(app());
		Cursor c = db.getReadableDatabase().query(Database.TABLE_EXCEPTIONS, null, null, null, null, null, "_id");
		c.moveToFirst();
		// The upgrade replaces Ann's id with her lookup key, and leaves a null key for the id with
		// no contact.
		assertEquals("ann-key", c.getString(c.getColumnIndexOrThrow(Database.EXCEPTIONS_LOOKUP)));
		c.moveToNext();
		assertNull(c.getString(c.getColumnIndexOrThrow(Database.EXCEPTIONS_LOOKUP)));
		c.close();
		// After the upgrade a new event also gets a cancel column that starts at "0".
		assertEquals("0", column(db.createEvent(0, "Work", 1, "09:00 AM", "10:00 AM", 0), Database.EVENT_CANCEL));
		db.close();
	}
}
