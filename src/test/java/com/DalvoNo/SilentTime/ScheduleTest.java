/*
 * Tests scheduling and its effects on the phone. schedule() asks Scheduler to set alarms,
 * fireDueAlarms sends the due ones to start events, and endAlarm makes an event end. Each test
 * then checks the active and cancel columns, the ringer, notifications and alarms. Also covered
 * are crossing midnight, Quick Quiet from its dialog, the ringer refresh and boot. The helpers
 * read notification text, drive the Quick Quiet dialog and find the Quick Quiet event.
 */
package com.DalvoNo.SilentTime;

import static android.media.AudioManager.*;
import static com.DalvoNo.SilentTime.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static Notification notification() {
		// Throws when no notification is active, so callers use it only after one is posted.
		return notifications().getActiveNotifications()[0].getNotification();
	}

	/** The event's end alarm as it arrives once the end has passed. */
	static void endAlarm(long id) {
		long now = System.currentTimeMillis();
		// An hour-long span that ended a second ago, so the receiver treats the event as over.
		broadcast(new Intent(app(), EventReceiver.class).setAction(ReceiverUtils.SILENT_TIME_BROADCAST).putExtra("_id", id)
				.putExtra(EventReceiver.EXTRA_START, now - 3600000).putExtra(EventReceiver.EXTRA_END, now - 1000));
	}

	static void setRinger(int mode) {
		((AudioManager) app().getSystemService(android.content.Context.AUDIO_SERVICE)).setRingerMode(mode);
	}

	@Test
	public void scheduleSetsTodaysAlarmsRearmsAtMidnightAndRefreshesTheRinger() {
		long on = event("On", -5, 30, 0);
		long off = event("Off", -5, 30, 0);
		// The last argument false disables "Off"; the nulls leave its other values unchanged.
		new Database(app()).updateEvent(off, null, null, null, null, null, null, false);
		// The ringer is silent with no active event; scheduling must bring it back to normal.
		setRinger(RINGER_MODE_SILENT);
		schedule();
		assertEquals(1, alarms("silenttime://start/" + on + "/").size());
		assertEquals(1, alarms("silenttime://end/" + on + "/").size());
		assertEquals(0, alarms("silenttime://start/" + off + "/").size());
		// The next midnight, tomorrow at 00:00:00.000, is when the schedule action must be armed
		// again.
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DATE, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		boolean rearmed = false;
		for (ScheduledAlarm alarm : alarms())
			rearmed |= alarm.triggerAtTime == midnight.getTimeInMillis()
					&& ReceiverUtils.SILENT_TIME_SCHEDULE.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(rearmed);
		assertEquals(RINGER_MODE_NORMAL, ringer());
	}

	@Test
	public void yesterdaysEventThatCrossesMidnightEndsToday() {
		Calendar today = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday = 1, so Monday gives todayBit 2 and yesterdayBit 1, and
		// Sunday (bit 1) wraps back to Saturday, 64.
		int todayBit = 1 << (today.get(Calendar.DAY_OF_WEEK) - 1), yesterdayBit = todayBit == 1 ? 64 : todayBit >> 1;
		Database db = new Database(app());
		// Night ends at 11:58 PM, before it starts at 11:59 PM, so it crosses midnight and ends
		// today. Morning stays within yesterday and gets no alarm. Tonight starts today and ends
		// tomorrow.
		long night = db.createEvent(0, "Night", yesterdayBit, "11:59 PM", "11:58 PM", 0);
		long morning = db.createEvent(1, "Morning", yesterdayBit, "12:00 AM", "12:01 AM", 0);
		long tonight = db.createEvent(2, "Tonight", todayBit, "11:59 PM", "11:58 PM", 0);
		db.close();
		schedule();
		// The test takes toCalendar's result as today at that time and shifts a day where needed.
		Calendar end = ReceiverUtils.toCalendar("11:58 PM");
		assertEquals(end.getTimeInMillis(), alarms("silenttime://end/" + night + "/").get(0).triggerAtTime);
		Calendar start = ReceiverUtils.toCalendar("11:59 PM");
		start.add(Calendar.DATE, -1);
		assertEquals(start.getTimeInMillis(), alarms("silenttime://start/" + night + "/").get(0).triggerAtTime);
		assertEquals(0, alarms("silenttime://start/" + morning + "/").size());
		end.add(Calendar.DATE, 1);
		assertEquals(end.getTimeInMillis(), alarms("silenttime://end/" + tonight + "/").get(0).triggerAtTime);
	}

	@Test
	public void startAlarmSilencesAndTheNotificationCancelsAndRestarts() throws Exception {
		long id = event("Exam", -5, 30, Database.FLAG_DISABLE_SOUND);
		schedule();
		fireDueAlarms();
		assertEquals("1", column(id, Database.EVENT_ACTIVE));
		assertEquals(RINGER_MODE_SILENT, ringer());
		assertTrue(text(notification()).startsWith("Press to cancel this event. Ends at "));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The first tap cancels the event and restores the ringer, leaving a restart notification;
		// the second tap makes it active again.
		notification().contentIntent.send();
		idle();
		assertEquals("0", column(id, Database.EVENT_ACTIVE));
		assertEquals("1", column(id, Database.EVENT_CANCEL));
		assertEquals(RINGER_MODE_NORMAL, ringer());
		assertTrue(text(notification()).startsWith("Press to restart this event."));

		notification().contentIntent.send();
		idle();
		assertEquals("1", column(id, Database.EVENT_ACTIVE));
		assertEquals(RINGER_MODE_SILENT, ringer());

		// The end clears the notification as well as the active flag.
		endAlarm(id);
		assertEquals("0", column(id, Database.EVENT_ACTIVE));
		assertEquals(0, notifications().getActiveNotifications().length);
		assertEquals(RINGER_MODE_NORMAL, ringer());
	}

	/** Opens Quick Quiet and starts it for an hour, vibrating or not. */
	static QuickQuiet quickQuiet(boolean vibrate, boolean start) {
		QuickQuiet quiet = Robolectric.setupActivity(QuickQuiet.class);
		idle();
		// The dialog's view is a ScrollView holding a layout: the TimePicker comes first, and the
		// second child is a row whose second item is the vibrate box. Hour 1 means one hour, so
		// the end is time(60).
		LinearLayout view = (LinearLayout) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
		((TimePicker) view.getChildAt(0)).setCurrentHour(1);
		((CheckBox) ((LinearLayout) view.getChildAt(1)).getChildAt(1)).setChecked(vibrate);
		// OK starts Quick Quiet and cancel does not; the activity finishes either way.
		press(dialog(), start ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		assertTrue(quiet.isFinishing());
		return quiet;
	}

	static long quickQuietEvent() {
		Database db = new Database(app());
		// Selects events with flag bit 4 set and returns the first column of the first match, or
		// -1 when there is none.
		android.database.Cursor c = db.getReadableDatabase().query(Database.TABLE_EVENTS, null, "flags&4>0", null, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		db.close();
		return id;
	}

	@Test
	public void quickQuietSilencesNowUntilItsEnd() throws Exception {
		quickQuiet(true, true);
		long first = quickQuietEvent();
		assertEquals(Phone.time(0), column(first, Database.EVENT_START));
		assertEquals(Phone.time(60), column(first, Database.EVENT_END));
		// A Quick Quiet event runs from now for an hour and is stored at position -1.
		assertEquals("-1", column(first, Database.EVENT_POSITION));
		fireDueAlarms();
		assertEquals(RINGER_MODE_VIBRATE, ringer());

		// Starting a second Quick Quiet removes the first one's row.
		quickQuiet(false, true);
		assertNull(column(first, Database.EVENT_NAME));
		long second = quickQuietEvent();
		fireDueAlarms();
		assertEquals(RINGER_MODE_SILENT, ringer());

		// Quick Quiet removes its own row when it ends.
		endAlarm(second);
		assertNull(column(second, Database.EVENT_NAME));
		assertEquals(RINGER_MODE_NORMAL, ringer());

		quickQuiet(true, false);
		assertEquals(-1, quickQuietEvent());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void quickQuietStoresItsTimesInTheAppsFormOnAChinesePhone() {
		quickQuiet(false, true);
		assertEquals(Phone.time(0), column(quickQuietEvent(), Database.EVENT_START));
	}

	@Test
	public void ringerFollowsTheActiveEvents() {
		long silent = event("Silent", 60, 120, Database.FLAG_DISABLE_SOUND);
		long vibrate = event("Vibrate", 60, 120, Database.FLAG_VIBRATE_ONLY);
		Database db = new Database(app());
		Intent refresh = new Intent(app(), RingerRefresher.class).setAction(ReceiverUtils.SILENT_TIME_REFRESH_RINGER);
		// With silent and vibrate both active the ringer goes silent; vibrate wins once silent
		// ends, and normal returns once both end.
		db.setActive(silent);
		db.setActive(vibrate);
		broadcast(refresh);
		assertEquals(RINGER_MODE_SILENT, ringer());
		db.setInactive(silent);
		broadcast(refresh);
		assertEquals(RINGER_MODE_VIBRATE, ringer());
		db.setInactive(vibrate);
		broadcast(refresh);
		assertEquals(RINGER_MODE_NORMAL, ringer());
		db.close();
	}

	@Test
	public void bootClearsMarksDropsQuickQuietAndSchedules() {
		long id = event("Kept", -5, 30, 0);
		long quick = event("Quick Quiet", -5, 30, Database.FLAG_DISABLE_SOUND | Database.FLAG_QUICK_QUIET);
		Database db = new Database(app());
		db.setActive(id);
		db.setCancel(id, true);
		db.close();
		// Boot clears both marks, deletes the Quick Quiet event and schedules the rest again.
		broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		assertEquals("0", column(id, Database.EVENT_ACTIVE));
		assertEquals("0", column(id, Database.EVENT_CANCEL));
		assertNull(column(quick, Database.EVENT_NAME));
		assertEquals(1, alarms("silenttime://start/" + id + "/").size());
	}
}
