/*
 * Tests the EditEvent screen. It covers creating an event from Home's Add button, refusing an
 * incomplete form, editing an event opened from a Home row, and deleting with a confirmation that
 * also drops the event's exceptions. open builds the activity through setup, pickTime answers its
 * time dialog, and check ticks a box. Results are read back from Database through Phone.column,
 * and from Home's list after a pause and resume.
 */
package com.DalvoNo.SilentTime;

import static com.DalvoNo.SilentTime.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

	static EditEvent open(Intent intent) {
		// setup runs create, start and resume, so the views exist before the test touches them.
		return Robolectric.buildActivity(EditEvent.class, intent).setup().get();
	}

	static void pickTime(EditEvent edit, int button, int hour, int minute) {
		// The time button opens a TimePickerDialog, found as the latest alert dialog; pressing OK
		// idles the looper.
		edit.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) dialog();
		picker.updateTime(hour, minute);
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	static void check(EditEvent edit, int id) {
		((CheckBox) edit.findViewById(id)).setChecked(true);
	}

	@Test
	public void addEventStoresItAndHomeListsIt() {
		ActivityController<Home> controller = Start.launchHome();
		Home home = controller.get();
		// Button 0 of Home's bar is Add; the intent it starts opens the editor.
		HomeTest.press(home, 0);
		EditEvent edit = open(shadowOf(home).getNextStartedActivity());
		((EditText) edit.findViewById(R.id.edit_name)).setText("Class");
		check(edit, R.id.edit_monday);
		check(edit, R.id.edit_wednesday);
		pickTime(edit, R.id.edit_start, 13, 5);
		pickTime(edit, R.id.edit_end, 14, 0);
		// The button shows 13:05 as "1:05 PM", while the database keeps the zero-padded "01:05 PM"
		// checked below.
		assertEquals("1:05 PM", ((Button) edit.findViewById(R.id.edit_start)).getText().toString());
		check(edit, R.id.edit_enable_vibration);
		edit.findViewById(R.id.edit_save).performClick();
		assertTrue(edit.isFinishing());

		// Pausing and resuming Home lets its list show the saved event.
		controller.pause().resume();
		View row = HomeTest.row(home, 0);
		assertEquals("Class", HomeTest.text(row, R.id.row_name));
		assertEquals("Mon, Wed", HomeTest.text(row, R.id.row_days));
		assertEquals("1:05 PM - 2:00 PM", HomeTest.text(row, R.id.row_time));
		long id = home.getListView().getAdapter().getItemId(0);
		assertEquals("01:05 PM", column(id, Database.EVENT_START));
		// Vibration was the only option ticked, so the stored flags equal FLAG_VIBRATE_ONLY alone.
		assertEquals(String.valueOf(Database.FLAG_VIBRATE_ONLY), column(id, Database.EVENT_FLAGS));
	}

	@Test
	public void createWithoutBothTimesStoresNothing() {
		EditEvent edit = open(new Intent(app(), EditEvent.class));
		// Only the start time is set, so saving shows "Form Incomplete", keeps the screen open and
		// stores nothing.
		pickTime(edit, R.id.edit_start, 9, 0);
		edit.findViewById(R.id.edit_save).performClick();
		assertEquals("Form Incomplete", title(dialog()));
		assertFalse(edit.isFinishing());
		Database db = new Database(app());
		assertEquals(0, db.getEvents().getCount());
		db.close();
	}

	@Test
	public void tappingARowEditsTheEvent() {
		long id = event("Old", 60, 120, 0);
		ActivityController<Home> controller = Start.launchHome();
		Home home = controller.get();
		ListView list = home.getListView();
		// A row click opens the editor in edit mode: the edit title, a Save button and a visible
		// delete button.
		list.performItemClick(HomeTest.row(home, 0), 0, list.getAdapter().getItemId(0));
		EditEvent edit = open(shadowOf(home).getNextStartedActivity());
		assertEquals("Silent Time | Edit Event", edit.getTitle().toString());
		assertEquals("Save", ((Button) edit.findViewById(R.id.edit_save)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_delete).getVisibility());
		assertEquals("Old", ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.edit_sunday)).isChecked());

		((EditText) edit.findViewById(R.id.edit_name)).setText("New");
		((CheckBox) edit.findViewById(R.id.edit_sunday)).setChecked(false);
		edit.findViewById(R.id.edit_save).performClick();
		assertTrue(edit.isFinishing());
		controller.pause().resume();
		assertEquals("New", HomeTest.text(HomeTest.row(home, 0), R.id.row_name));
		// Phone.event stores days 127; unticking Sunday, bit 1, leaves 127 - 1 = 126.
		assertEquals(String.valueOf(126), column(id, Database.EVENT_DAYS));
	}

	@Test
	public void deleteAsksThenRemovesTheEventAndItsExceptions() {
		long id = event("Gone", 60, 120, 0);
		Database db = new Database(app());
		// An exception on the event lets the test check that deleting the event removes it.
		db.createException("key", id);
		db.close();
		EditEvent edit = open(new Intent(app(), EditEvent.class).putExtra("_id", id));

		edit.findViewById(R.id.edit_delete).performClick();
		assertEquals("Confirm Delete", title(dialog()));
		// Cancelling the confirmation keeps the event.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Gone", column(id, Database.EVENT_NAME));

		edit.findViewById(R.id.edit_delete).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// column returns null once the event's row is gone.
		assertNull(column(id, Database.EVENT_NAME));
		db = new Database(app());
		assertEquals(0, db.getReadableDatabase().query(Database.TABLE_EXCEPTIONS, null, null, null, null, null, null).getCount());
		db.close();
	}
}
