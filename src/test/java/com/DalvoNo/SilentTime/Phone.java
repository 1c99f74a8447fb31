/*
 * Shared test helpers, imported statically by the test classes. broadcast and press always idle
 * the main looper afterwards, so receivers and click handlers have run before anything is
 * asserted. event and time build events relative to the current clock. column reads one stored
 * value back. The alarm helpers list, cancel, filter and fire the AlarmManager's scheduled alarms,
 * and ringer, notifications and dialog read the rest of the phone's state.
 */
package com.DalvoNo.SilentTime;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The phone's part in the tests: the main looper, alarms, the ringer and dialogs. */
class Phone {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every task waiting on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		idle();
	}

	static void schedule() {
		broadcast(new Intent(app(), Scheduler.class).setAction(ReceiverUtils.SILENT_TIME_SCHEDULE));
	}

	/** An everyday event from now plus startMinutes to now plus endMinutes. */
	static long event(String name, int startMinutes, int endMinutes, int flags) {
		Database db = new Database(app());
		// Days 127 sets all seven day bits, so the event applies on any day, at position 0.
		long id = db.createEvent(0, name, 127, time(startMinutes), time(endMinutes), flags);
		db.close();
		return id;
	}

	static String time(int minutesFromNow) {
		// Only the hour and minute survive, so the date is lost. For example, -5 at 00:02 gives
		// "11:57 PM", a time later that same day rather than five minutes ago.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		return Database.formatTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** The event's row, or null once it is gone; the values are read as strings. */
	static String column(long id, String column) {
		Database db = new Database(app());
		Cursor c = db.getEvent(id);
		// An empty cursor means the event is gone and gives null; otherwise values come back as
		// text, e.g. "1" for an active flag.
		String value = c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		db.close();
		return value;
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms();
	}

	static void clearAlarms() {
		for (ScheduledAlarm alarm : alarms())
			((AlarmManager) app().getSystemService(Application.ALARM_SERVICE)).cancel(alarm.operation);
	}

	/** The alarms whose intent data starts with this prefix, e.g. "silenttime://start/3/". */
	static List<ScheduledAlarm> alarms(String dataPrefix) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Alarms whose intent has no data are skipped.
			if (intent.getDataString() != null && intent.getDataString().startsWith(dataPrefix))
				found.add(alarm);
		}
		return found;
	}

	/** Fires every alarm that is due by now, as the phone does. */
	static void fireDueAlarms() throws Exception {
		for (ScheduledAlarm alarm : alarms())
			if (alarm.triggerAtTime <= System.currentTimeMillis())
				alarm.operation.send();
		idle();
	}

	static int ringer() {
		return ((AudioManager) app().getSystemService(Application.AUDIO_SERVICE)).getRingerMode();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
	}

	static AlertDialog dialog() {
		// This can be an already dismissed dialog, or null when none was made.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}
}
