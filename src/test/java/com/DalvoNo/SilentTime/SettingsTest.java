/*
 * Tests the Settings screen and its effects. The BOXES and KEYS arrays pair each checkbox with its
 * preference key. Tests cover each box's default and stored change, how the 24-hour and
 * Monday-start options change Home and EditEvent, and how notification options change what
 * EventReceiver posts. toggle opens a new Settings activity and clicks boxes by their index, so
 * every change goes through the screen.
 */
package com.DalvoNo.SilentTime;

import static com.DalvoNo.SilentTime.Phone.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Parallel to KEYS: index i in both names the same setting, and toggle's arguments are these
	 * indexes.
	 */
	static final int[] BOXES = { R.id.settings_notifications, R.id.settings_notify_sound, R.id.settings_notify_vibrate,
			R.id.settings_persistent, R.id.settings_24hour_clock, R.id.settings_monday_week };
	static final String[] KEYS = { "mNotify", "mNotifySound", "mNotifyVibrate", Settings.SETTINGS_PERSISTENT_NOTIFICATIONS,
			Settings.SETTINGS_24_HOUR_MODE, Settings.SETTINGS_START_WEEK_ON_MONDAY };

	/** Opens Settings and clicks the boxes at these indexes of BOXES. */
	static void toggle(int... boxes) {
		Settings settings = Robolectric.setupActivity(Settings.class);
		for (int box : boxes)
			settings.findViewById(BOXES[box]).performClick();
	}

	@Test
	public void boxesShowStoredValuesAndStoreEachChange() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		// Every box starts ticked except the 24-hour clock, index 4.
		boolean[] defaults = { true, true, true, true, false, true };
		for (int i = 0; i < BOXES.length; i++) {
			CheckBox box = (CheckBox) settings.findViewById(BOXES[i]);
			assertEquals(KEYS[i], defaults[i], box.isChecked());
			box.performClick();
			// The fallback is the old default, so this passes only if the click really wrote the
			// flipped value.
			assertEquals(KEYS[i], !defaults[i], app().getSharedPreferences("com.DalvoNo.SilentTime", Context.MODE_PRIVATE).getBoolean(KEYS[i], defaults[i]));
		}
	}

	@Test
	public void clockAndWeekSettingsChangeHomeAndEditEvent() {
		long id = event("Late", 0, 0, 0);
		// Overwrites only the times, making them 1:05 PM to 2:00 PM.
		new Database(app()).updateEvent(id, null, null, null, "01:05 PM", "02:00 PM", null, null);
		EditEvent edit = EditEventTest.open(new Intent(app(), EditEvent.class).putExtra("_id", id));
		ViewGroup days = (ViewGroup) edit.findViewById(R.id.edit_sunday).getParent();
		// By default the week starts on Monday, so Sunday's box is last, at index 6.
		assertEquals(R.id.edit_sunday, days.getChildAt(6).getId());

		// Indexes 4 and 5 turn on the 24-hour clock and turn off the Monday start, giving "13:05"
		// and a Sunday-first row.
		toggle(4, 5);
		assertEquals("13:05 - 14:00", HomeTest.text(HomeTest.row(Start.launchHome().get(), 0), R.id.row_time));
		edit = EditEventTest.open(new Intent(app(), EditEvent.class).putExtra("_id", id));
		assertEquals("13:05", ((Button) edit.findViewById(R.id.edit_start)).getText().toString());
		days = (ViewGroup) edit.findViewById(R.id.edit_sunday).getParent();
		assertEquals(R.id.edit_sunday, days.getChildAt(0).getId());
		ViewGroup labels = (ViewGroup) edit.findViewById(R.id.edit_sunday_text).getParent();
		assertEquals(R.id.edit_sunday_text, labels.getChildAt(0).getId());
	}

	@Test
	public void notificationSettingsChangeWhatEventReceiverPosts() throws Exception {
		long id = event("Meeting", -5, 30, Database.FLAG_DISABLE_SOUND);
		schedule();
		fireDueAlarms();
		Notification posted = notifications().getActiveNotifications()[0].getNotification();
		// By default a posted notification carries both the sound and the vibrate defaults.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// Indexes 1 to 3 turn off sound, vibration and persistent notifications. The cancel tap
		// then leaves no notification, unlike the restart notice shown when the setting is on.
		toggle(1, 2, 3);
		posted.contentIntent.send();
		idle();
		assertEquals("1", column(id, Database.EVENT_CANCEL));
		assertEquals(0, notifications().getActiveNotifications().length);

		// After this update and a fresh schedule, the still-due start alarm makes the event active
		// again.
		new Database(app()).updateEvent(id, null, null, null, null, null, null, null);
		schedule();
		fireDueAlarms();
		assertEquals("1", column(id, Database.EVENT_ACTIVE));
		assertEquals(0, notifications().getActiveNotifications()[0].getNotification().defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// Index 0 turns notifications off entirely, so a started event posts nothing.
		toggle(0);
		notifications().cancelAll();
		schedule();
		fireDueAlarms();
		assertEquals(0, notifications().getActiveNotifications().length);
	}
}
