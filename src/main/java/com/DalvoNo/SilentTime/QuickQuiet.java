/*
 * Opens a quick-quiet period that starts now and lasts for a user-chosen duration. On creation it
 * first cancels any existing quick-quiet event by sending a cancel broadcast to EventReceiver and
 * removing that event's notification. It then shows a dialog with a duration picker and a vibrate
 * checkbox. Start stores a one-day event in the database and asks Scheduler to reschedule; every
 * dialog outcome finishes the activity. The database helper opened in onCreate is shared with the
 * Start handler and closed in onDestroy.
 */
package com.DalvoNo.SilentTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class QuickQuiet extends Activity {
	
	/**
	 * Created in onCreate, used by the Start click handler, and closed in onDestroy.
	 */
	private Database mDatabase = null;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		mDatabase = new Database(this);
		
		//cancel any quick quiet event if it exists
		Cursor c = mDatabase.getWritableDatabase().query("events", null, "flags&" + Database.FLAG_QUICK_QUIET + ">0", null, null, null, null);
		// The where clause tests the FLAG_QUICK_QUIET bit of the flags bitmask, and only the first
		// matching row is cancelled here.
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			Intent i = new Intent(this, EventReceiver.class);
			i.setAction(ReceiverUtils.SILENT_TIME_BROADCAST);
			// The event id travels both in the data URI and in the "_id" extra, and EXTRA_CANCEL
			// marks the broadcast as a cancellation rather than a start or end.
			i.setData(Uri.parse("silenttime://cancel/" + id));
			i.putExtra("_id", id);
			i.putExtra(ReceiverUtils.EXTRA_CANCEL, true);
			sendBroadcast(i);
			NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Removes the notification posted under the event's row id, narrowed to int.
			mNM.cancel((int)id);
		}
		c.close();
		
		// The picker serves as a duration, not a clock time: a 24-hour view starting at 0:00
		// allows anything from 0:00 to 23:59.
		final TimePicker tp = new TimePicker(this);
		tp.setIs24HourView(true);
		tp.setCurrentHour(0);
		tp.setCurrentMinute(0);
		
		TextView text = new TextView(this);
		text.setText("Enable Vibration:");
		text.setTextSize(16);
		text.setTextColor(Color.WHITE);
		text.setPadding(0, 0, 10, 0);
		
		final CheckBox vibrate = new CheckBox(this);
		
		LinearLayout horz = new LinearLayout(this);
		horz.setOrientation(LinearLayout.HORIZONTAL);
		horz.setGravity(Gravity.CENTER);
		horz.addView(text);
		horz.addView(vibrate);
		
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(tp);
		view.addView(horz);
		
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		
		new AlertDialog.Builder(this)
			.setTitle("Set Duration")
			.setView(scroll)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity has no content of its own, so both the Cancel button and a back
					// or outside dismissal finish it rather than leave an empty screen.
					finish();
					
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			})
			.setPositiveButton("Start", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Calendar now = Calendar.getInstance();
					// Start and end are stored as 12-hour strings with an AM/PM marker in US
					// locale, for example "10:30 PM", so the format does not change with the
					// device language.
					SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
					String start = sdf.format(now.getTime());
					// Exactly one of the seven tests matches, so the bitmask holds only today's
					// weekday bit.
					int days = 0;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) days |= Database.SUNDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) days |= Database.MONDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) days |= Database.TUESDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) days |= Database.WEDNESDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) days |= Database.THURSDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) days |= Database.FRIDAY;
		    		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) days |= Database.SATURDAY;
		    		// For example, 22:30 on Tuesday plus a 2:15 duration gives an end of "12:45
		    		// AM". That is earlier than the start, and Scheduler treats it as crossing
		    		// midnight by moving the end to the next day.
		    		now.add(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
		    		now.add(Calendar.MINUTE, tp.getCurrentMinute());
		    		String end = sdf.format(now.getTime());
		    		// FLAG_VIBRATE_ONLY makes RingerRefresher choose vibrate rather than silent
		    		// while this event is active.
		    		if (vibrate.isChecked()) {
		    			mDatabase.createEvent(-1, "Quick Quiet", days, start, end, Database.FLAG_DISABLE_SOUND | Database.FLAG_QUICK_QUIET | Database.FLAG_VIBRATE_ONLY);
		    		} else {
		    			mDatabase.createEvent(-1, "Quick Quiet", days, start, end, Database.FLAG_DISABLE_SOUND | Database.FLAG_QUICK_QUIET);
		    		}
					// Asks Scheduler to set start and end alarms, so the new row takes effect
					// without waiting for its next midnight run.
					Intent intent = new Intent(QuickQuiet.this, Scheduler.class);
					intent.setAction(ReceiverUtils.SILENT_TIME_SCHEDULE);
					QuickQuiet.this.sendBroadcast(intent);
					finish();
					
				}
			})
			.show();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper opened in onCreate.
		mDatabase.close();
	}

}
