/*
 * Turns stored weekly events into alarms and re-arms itself each night. On a schedule broadcast it
 * loads the events for today's weekday and for yesterday's weekday. It converts their time strings
 * to actual instants, with end times that cross midnight moved to the next day. For each event
 * that has not yet ended, it sets wakeup alarms to EventReceiver at the start and the end. It then
 * sets an alarm to rerun itself at the next midnight and broadcasts a ringer refresh to
 * RingerRefresher.
 */
package com.DalvoNo.SilentTime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class Scheduler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Scheduler", "Broadcast Received.");
        if (intent.getAction().equals(ReceiverUtils.SILENT_TIME_SCHEDULE)) {
        	
        	final Calendar now = Calendar.getInstance();
        	final Database TDB = new Database(context);
        	final AlarmManager AM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	// Yesterday's events are included because one that crosses midnight, such as Monday
        	// 22:00–02:00, is still running at 01:00 on Tuesday.
        	for (int daysBack = 0; daysBack < 2; daysBack++) {
        		Cursor c = null;
        		// now is moved back only to select yesterday's weekday and is restored right
        		// after, so the comparison with end uses the real current time.
        		if (daysBack == 1) now.add(Calendar.DATE, -1);
            	switch (now.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					c = TDB.getEvents(Database.SUNDAY);
					break;
				case Calendar.MONDAY:
					c = TDB.getEvents(Database.MONDAY);
					break;
				case Calendar.TUESDAY:
					c = TDB.getEvents(Database.TUESDAY);
					break;
				case Calendar.WEDNESDAY:
					c = TDB.getEvents(Database.WEDNESDAY);
					break;
				case Calendar.THURSDAY:
					c = TDB.getEvents(Database.THURSDAY);
					break;
				case Calendar.FRIDAY:
					c = TDB.getEvents(Database.FRIDAY);
					break;
				case Calendar.SATURDAY:
					c = TDB.getEvents(Database.SATURDAY);
					break;
        		}
            	if (daysBack == 1) now.add(Calendar.DATE, 1);
        	
            	if (c.moveToFirst()) {
            		while (!c.isAfterLast()) {
                        final Calendar start = ReceiverUtils.toCalendar(c.getString(c.getColumnIndexOrThrow("start")));
                        final Calendar end = ReceiverUtils.toCalendar(c.getString(c.getColumnIndexOrThrow("end")));
                        // An end earlier than the start means the event crosses midnight. For
                        // example, 22:00 to 02:00 becomes today 22:00 to tomorrow 02:00.
                        if (end.before(start)) end.add(Calendar.DATE, 1);
                        // On the yesterday pass, both instants move back one day, giving yesterday
                        // 22:00 to today 02:00.
                        if (daysBack == 1) start.add(Calendar.DATE, -1);
                        if (daysBack == 1) end.add(Calendar.DATE, -1);
                        //if the event hasn't ended yet, schedule it
                        if (now.before(end)) {
                            // An event already under way still gets a start alarm in the past,
                            // which AlarmManager delivers right away.
                            final Intent startIntent = new Intent(context,  EventReceiver.class);
                            startIntent.setAction(ReceiverUtils.SILENT_TIME_BROADCAST);
                            // PendingIntent matching ignores extras, so the kind, id and day of
                            // month in the URI keep each event's start and end alarms apart.
                            startIntent.setData(Uri.parse("silenttime://start/" + c.getLong(c.getColumnIndexOrThrow("_id")) + "/" + start.get(Calendar.DATE) + "/"));
                            startIntent.putExtra("mStart", start.getTimeInMillis());
                            startIntent.putExtra("mEnd", end.getTimeInMillis());
                            startIntent.putExtra("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
                            // With flags 0, getBroadcast would hand back an existing matching
                            // PendingIntent that still holds its old extras. Cancelling and
                            // recreating it attaches the current mStart and mEnd and replaces the
                            // earlier alarm.
                            PendingIntent startPI = PendingIntent.getBroadcast(context, 0, startIntent, 0);
                            startPI.cancel();
                            startPI = PendingIntent.getBroadcast(context, 0, startIntent, 0);
                            AM.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), startPI);
                        	
                            final Intent endIntent = new Intent(context,  EventReceiver.class);
                            endIntent.setAction(ReceiverUtils.SILENT_TIME_BROADCAST);
                            endIntent.setData(Uri.parse("silenttime://end/" + c.getLong(c.getColumnIndexOrThrow("_id")) + "/" + end.get(Calendar.DATE) + "/"));
                            endIntent.putExtra("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
                            endIntent.putExtra("mStart", start.getTimeInMillis());
                            endIntent.putExtra("mEnd", end.getTimeInMillis());
                            PendingIntent endPI = PendingIntent.getBroadcast(context, 0, endIntent, 0);
                            endPI.cancel();
                            endPI = PendingIntent.getBroadcast(context, 0, endIntent, 0);
                            AM.set(AlarmManager.RTC_WAKEUP, end.getTimeInMillis(), endPI);
                        }
                    	c.moveToNext();
            		}
            	}
            	c.close();
        	}
			
            // Sets the next run for the coming midnight. For example, a run at Tuesday 15:20
            // yields Wednesday 00:00.
            now.add(Calendar.DATE, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

        	final Intent scheduleIntent = new Intent(context,  Scheduler.class);
        	scheduleIntent.setAction(ReceiverUtils.SILENT_TIME_SCHEDULE);
        	// The intent is the same on every run, so only one rescheduling alarm exists at a
        	// time.
        	PendingIntent schedulePI = PendingIntent.getBroadcast(context, 0, scheduleIntent, 0);
            schedulePI.cancel();
            schedulePI = PendingIntent.getBroadcast(context, 0, scheduleIntent, 0);
            AM.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), schedulePI);
            
            TDB.close();
        	
        	// Sent after the alarms are set, so the ringer matches the events whose active state
        	// now applies.
        	final Intent refresh = new Intent(context,  RingerRefresher.class);
        	refresh.setAction(ReceiverUtils.SILENT_TIME_REFRESH_RINGER);
        	context.sendBroadcast(refresh);
        	
        }
        
    }
    
}
