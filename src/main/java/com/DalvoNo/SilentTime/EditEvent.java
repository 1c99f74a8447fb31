/*
 * Screen for creating a silence event, or for editing the one whose id arrives in the _id extra.
 * In edit mode it loads the stored row into the form, and the start and end buttons open time
 * pickers that update the hour and minute fields. Save packs the day and option checkboxes into
 * bitmasks, writes the event with times from Database.formatTime and broadcasts the Schedule
 * action to Scheduler. Delete asks for confirmation, cancels the event through EventReceiver and
 * removes it. The activity's own Database stays open until onDestroy.
 */
package com.DalvoNo.SilentTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditEvent extends Activity implements View.OnClickListener {

	/**
	 * Null while creating a new event; holds the row id when editing.
	 */
	private Long mID = null;
	private Database mDB = null;
	/**
	 * Record whether each time was picked; only creation checks them.
	 */
	private boolean setStart = false, setEnd = false;
	private boolean mode24;
	/**
	 * Formats times for the buttons only; stored times use formatTime's 12-hour layout whatever
	 * this setting is.
	 */
	private SimpleDateFormat sdf;

	/**
	 * Held as 24-hour values that seed the pickers, so a new event's pickers open at 00:00.
	 */
	private int mStartHour = 0;
	private int mStartMinute = 0;
	private int mEndHour = 0;
	private int mEndMinute = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mDB = new Database(this);

		final SharedPreferences settings = this.getSharedPreferences("com.DalvoNo.SilentTime", MODE_PRIVATE);
		// With weeks starting on Monday, removing and re-adding the Sunday checkbox and its label
		// moves each to the end of its parent.
		if (settings.getBoolean("settings.mondayWeek", true)) {

			View sunday = findViewById(R.id.edit_sunday);
			ViewGroup parent = (ViewGroup) sunday.getParent();
			parent.removeView(sunday);
			parent.addView(sunday);

			sunday = findViewById(R.id.edit_sunday_text);
			parent = (ViewGroup) sunday.getParent();
			parent.removeView(sunday);
			parent.addView(sunday);

		}

		// The same setting decides whether the pickers use 24-hour mode.
		mode24 = settings.getBoolean("settings.24hour", false);
		if (mode24) {
			sdf = new SimpleDateFormat("HH:mm");
		} else {
			sdf = new SimpleDateFormat("h:mm aa");
		}

		// Editing an existing event?
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("_id")) {
			mID = getIntent().getExtras().getLong("_id");
			setTitle("Silent Time | Edit Event");
			((Button) findViewById(R.id.edit_save)).setText("Save");
			findViewById(R.id.edit_delete).setVisibility(View.VISIBLE);

			// getEvent has already moved to the first row, so the columns are read directly.
			Cursor c = mDB.getEvent(mID);
			((TextView) findViewById(R.id.edit_name)).setText(c.getString(c.getColumnIndexOrThrow(Database.EVENT_NAME)));

			String start = c.getString(c.getColumnIndexOrThrow(Database.EVENT_START));
			String end = c.getString(c.getColumnIndexOrThrow(Database.EVENT_END));
			// Stored text such as 01:30 PM becomes hour 13, minute 30.
			mStartHour = Database.parseHour(start);
			mStartMinute = Database.parseMinute(start);
			mEndHour = Database.parseHour(end);
			mEndMinute = Database.parseMinute(end);

			// Only hour and minute matter; the rest of the current date just carries into the
			// formatter.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, mStartHour);
			calendar.set(Calendar.MINUTE, mStartMinute);
			((Button) findViewById(R.id.edit_start)).setText(sdf.format(calendar.getTime()));

			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, mEndHour);
			calendar.set(Calendar.MINUTE, mEndMinute);
			((Button) findViewById(R.id.edit_end)).setText(sdf.format(calendar.getTime()));

			// Each checkbox shows whether its day's bit is set; days 65 checks Sunday (1) and
			// Saturday (64).
			int days = c.getInt(c.getColumnIndexOrThrow(Database.EVENT_DAYS));
			((CheckBox) findViewById(R.id.edit_sunday)).setChecked((Database.SUNDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_monday)).setChecked((Database.MONDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_tuesday)).setChecked((Database.TUESDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_wednesday)).setChecked((Database.WEDNESDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_thursday)).setChecked((Database.THURSDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_friday)).setChecked((Database.FRIDAY & days) > 0);
			((CheckBox) findViewById(R.id.edit_saturday)).setChecked((Database.SATURDAY & days) > 0);

			int flags = c.getInt(c.getColumnIndexOrThrow(Database.EVENT_FLAGS));
			((CheckBox) findViewById(R.id.edit_disable_sound)).setChecked((Database.FLAG_DISABLE_SOUND & flags) > 0);
			((CheckBox) findViewById(R.id.edit_enable_vibration)).setChecked((Database.FLAG_VIBRATE_ONLY & flags) > 0);
			c.close();

			// Times loaded from the row count as picked.
			setStart = true;
			setEnd = true;
		}

		findViewById(R.id.edit_start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				TimePickerDialog timeDlg = new TimePickerDialog(EditEvent.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

						// hourOfDay is 0-23 whichever mode the picker shows.
						mStartHour = hourOfDay;
						mStartMinute = minute;
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, mStartHour);
						calendar.set(Calendar.MINUTE, mStartMinute);

						((Button) view).setText(sdf.format(calendar.getTime()));
						setStart = true;
					}

				}, mStartHour, mStartMinute, mode24);

				timeDlg.show();

			}

		});

		findViewById(R.id.edit_end).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				TimePickerDialog timeDlg = new TimePickerDialog(EditEvent.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
						mEndHour = hourOfDay;
						mEndMinute = minute;
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, mEndHour);
						calendar.set(Calendar.MINUTE, mEndMinute);

						((Button) view).setText(sdf.format(calendar.getTime()));
						setEnd = true;
					}

				}, mEndHour, mEndMinute, mode24);

				timeDlg.show();

			}

		});

		findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}

		});

		// Delete and save share the activity's onClick, which tells them apart by view.
		findViewById(R.id.edit_delete).setOnClickListener(this);

		findViewById(R.id.edit_save).setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate together with its held database handle.
		mDB.close();
	}

	@Override
	public void onClick(View v) {

		// Save
		if (v.equals(findViewById(R.id.edit_save))) {
			// Builds the bitmask from the checked days; Monday and Friday give 2|32=34.
			int days = 0;
			if (((CheckBox) findViewById(R.id.edit_sunday)).isChecked()) {
				days |= Database.SUNDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_monday)).isChecked()) {
				days |= Database.MONDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_tuesday)).isChecked()) {
				days |= Database.TUESDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_wednesday)).isChecked()) {
				days |= Database.WEDNESDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_thursday)).isChecked()) {
				days |= Database.THURSDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_friday)).isChecked()) {
				days |= Database.FRIDAY;
			}
			if (((CheckBox) findViewById(R.id.edit_saturday)).isChecked()) {
				days |= Database.SATURDAY;
			}

			// Options use the same scheme; both checked gives 1|2=3.
			int flags = 0;
			if (((CheckBox) findViewById(R.id.edit_disable_sound)).isChecked()) {
				flags |= Database.FLAG_DISABLE_SOUND;
			}
			if (((CheckBox) findViewById(R.id.edit_enable_vibration)).isChecked()) {
				flags |= Database.FLAG_VIBRATE_ONLY;
			}

			if (mID == null) {

				// A new event is saved only when both times were picked; otherwise a dialog
				// explains and the screen stays open.
				if (setStart && setEnd) {

					// Create the event
					Cursor displayEvents = mDB.getDisplayEvents();
					// The count of listed events becomes the new event's position; with four
					// listed events it gets 4.
					mDB.createEvent(displayEvents.getCount(), ((EditText) findViewById(R.id.edit_name)).getText().toString(), days,
							Database.formatTime(mStartHour, mStartMinute), Database.formatTime(mEndHour, mEndMinute), flags);
					displayEvents.close();

					// Activate scheduler
					Intent intent = new Intent(this, Scheduler.class);
					intent.setAction("com.DalvoNo.SilentTime.Schedule");
					sendBroadcast(intent);

					// Return to the main menu
					finish();
				} else {
					new AlertDialog.Builder(this).setTitle("Form Incomplete")
							.setMessage("You must enter both a start and end time before continuing.").setNegativeButton("OK", null).show();
				}
			} else {

				// Update the event
				mDB.updateEvent(mID, null, ((EditText) findViewById(R.id.edit_name)).getText().toString(), days, Database.formatTime(mStartHour,
						mStartMinute), Database.formatTime(mEndHour, mEndMinute), flags, null);

				// The update above passes null for position and enabled, so those are kept, and it
				// clears active and cancel. A second helper then re-enables the event, clears
				// cancel and marks it inactive, and the notification carrying the event's id is
				// removed.
				Database TDB = new Database(this);
				TDB.updateEvent(mID, null, null, null, null, null, null, true);
				TDB.setCancel(mID, false);
				TDB.setInactive(mID);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mID.intValue());

				// Activate scheduler
				Intent intent = new Intent(this, Scheduler.class);
				intent.setAction("com.DalvoNo.SilentTime.Schedule");
				sendBroadcast(intent);

				TDB.close();

				Intent schedule = new Intent(this, Scheduler.class);
				schedule.setAction("com.DalvoNo.SilentTime.Schedule");
				sendBroadcast(schedule);

				// Return to the main menu
				finish();
			}
		}

		// Delete
		else if (v.equals(findViewById(R.id.edit_delete))) {
			// Nothing changes unless the user confirms.
			new AlertDialog.Builder(this)
					.setTitle("Confirm Delete")
					.setMessage("Are you sure you wish to delete this entry?  This action is permanent.")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tells EventReceiver to cancel this event, using a data URI specific
							// to its id and passing the id and a cancel flag as extras. It then
							// removes the notification keyed by the same id before the row is
							// deleted.
							Intent i = new Intent(EditEvent.this, EventReceiver.class);
							i.setAction("com.DalvoNo.SilentTime");
							i.setData(Uri.parse("silenttime://cancel/" + mID));
							i.putExtra("_id", mID);
							i.putExtra("cancel", true);
							EditEvent.this.sendBroadcast(i);
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mID.intValue());
							// deleteEvent also removes the exceptions tied to this event.
							mDB.deleteEvent(mID);

							// Scheduler is told again once the row is gone.
							Intent intent = new Intent(EditEvent.this, Scheduler.class);
							intent.setAction("com.DalvoNo.SilentTime.Schedule");
							EditEvent.this.sendBroadcast(intent);

							finish();
						}

					}).show();
		}
	}
}
