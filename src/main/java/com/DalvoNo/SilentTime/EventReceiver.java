/*
 * Handles the broadcasts that start and stop one scheduled quiet event. It loads the event row by
 * the "_id" extra and compares the current time with the start and end times carried in the
 * extras. It then marks the row active, inactive or cancelled through Database and posts or
 * removes an ongoing notification. That notification's PendingIntent targets this same receiver,
 * so tapping it comes back here carrying a "cancel" or "resume" extra. When the row exists, a
 * refresh broadcast goes to RingerRefresher, and the cursor and database are closed afterwards.
 */
package com.DalvoNo.SilentTime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventReceiver extends BroadcastReceiver {
	public static final String EVENT_START = "com.DalvoNo.SilentTime.EventStart";
	public static final String EVENT_END = "com.DalvoNo.SilentTime.EventEnd";
	public static final String EVENT_RESET = "com.DalvoNo.SilentTime.EventReset";
	public static final String EVENT_RESTART = "com.DalvoNo.SilentTime.EventRestart";
	public static final String EVENT_CANCEL = "com.DalvoNo.SilentTime.EventCancel";
	
	/**
	 * EXTRA_START and EXTRA_END hold epoch milliseconds. For EXTRA_ALLOW_RESTART only the key's
	 * presence is tested, through hasExtra, and never its value.
	 */
	public static final String EXTRA_START = "mStart";
	public static final String EXTRA_END = "mEnd";
	public static final String EXTRA_ALLOW_RESTART = "mRestartable";
	
	/**
	 * Set at the start of each onReceive so that notify() can reach the system services and
	 * preferences; notify() depends on this having been set first.
	 */
	private Context mContext = null;
	private Database TDB = null;
	
	public void onReceive(Context context, Intent intent) {
		// The event id and both times come from extras, so a broadcast without extras cannot be
		// processed. Only the action "com.DalvoNo.SilentTime" is acted on further down.
		if (intent.getAction() == null || intent.getExtras() == null)
			return;
		
		mContext = context;
		TDB = new Database(context);
		
		SharedPreferences settings = 
			context.getSharedPreferences("com.DalvoNo.SilentTime", Context.MODE_PRIVATE);
		
		SimpleDateFormat sdf;
		
		// "settings.24hour" defaults to false, which gives 12-hour text such as "9:05 PM"; when
		// true the same time reads "21:05".
		if(settings.getBoolean("settings.24hour", false))
			sdf = new SimpleDateFormat("HH:mm");
		else
			sdf = new SimpleDateFormat("h:mm aa");
		
		if(intent.getAction().equals("com.DalvoNo.SilentTime")) {
			long id = intent.getExtras().getLong("_id");
			
			Cursor cursor = TDB.getEvent(id);
			
			// If the event row no longer exists, the cursor and database are closed and no refresh
			// broadcast is sent.
			if (!cursor.moveToFirst()) {
				cursor.close();
				TDB.close();
			} else {
				Calendar now = Calendar.getInstance();
				
				Calendar start = Calendar.getInstance();
				// Bundle.getLong returns 0 for a missing key, so an intent without times gets an
				// end at the epoch and falls into the now.after(end) branch.
				start.setTimeInMillis(intent.getExtras().getLong(EXTRA_START));
				
				Calendar end = Calendar.getInstance();
				end.setTimeInMillis(intent.getExtras().getLong(EXTRA_END));
				
				// A "cancel" extra takes priority over the time checks, so a tapped activation
				// notification always deactivates the event, whatever the current time.
				if (intent.getExtras().containsKey("cancel")) {
					TDB.setInactive(id);
					TDB.setCancel(id, true);
					// Restart is offered only for events whose activation intent carried
					// EXTRA_ALLOW_RESTART, meaning non-quick-quiet events, and only while
					// "settings.persistent" is true, which is its default.
					if (intent.hasExtra(EXTRA_ALLOW_RESTART) && settings.getBoolean("settings.persistent", true)) {
						Intent active_intent = new Intent(context, EventReceiver.class);
						active_intent.setAction("com.DalvoNo.SilentTime");
						
						// Extras play no part in PendingIntent matching, but the data URI does, so
						// the id and day in it keep one event's restart intent apart from
						// another's. Because the flags are 0, an already existing matching
						// PendingIntent keeps its original extras.
						active_intent.setData(Uri.parse("silenttime://restart/" + id + "/" + start.get(Calendar.DAY_OF_MONTH) + "/"));
						active_intent.putExtra(EXTRA_START, start.getTimeInMillis());
						active_intent.putExtra(EXTRA_END, end.getTimeInMillis());
						// "resume" lets the in-window branch restart the event even though
						// setCancel(id, true) has just been stored.
						active_intent.putExtra("resume", true);
						
						active_intent.putExtra("_id", id);
						
						PendingIntent active_pintent = PendingIntent.getBroadcast(context, 0, active_intent, 0);
						String ticker = "Silent Time Deactivating...";
						String title = "Silent Time - " + cursor.getString(cursor.getColumnIndexOrThrow("name"));
						String description = "Press to restart this event. Ends at " + sdf.format(end.getTime());
						
						// The id doubles as the notification id, so this notification replaces the
						// activation notification for the same event.
						notify(ticker, title, description, active_pintent, id);
					} else {
						NotificationManager mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						mNM.cancel((int) id);
						
						// Quick quiet events are one-shot, so their row is deleted once they are
						// cancelled without a restart option.
						if ((cursor.getInt(cursor.getColumnIndexOrThrow("flags")) & Database.FLAG_QUICK_QUIET) > 0)
							TDB.deleteEvent(id);
					}
				}
				else if (now.after(end)) {
					TDB.setInactive(id);
					TDB.setCancel(id, false);
					
					NotificationManager mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					mNM.cancel((int) id);
					
					if ((cursor.getInt(cursor.getColumnIndexOrThrow("flags")) & Database.FLAG_QUICK_QUIET) > 0)
						TDB.deleteEvent(id);
				} 
				else if (now.after(start) && now.before(end)) {
					// An event cancelled by the user stays off for this window unless this
					// broadcast comes from the restart notification's "resume" intent.
					if (cursor.getInt(cursor.getColumnIndexOrThrow("cancel")) == 0 || intent.hasExtra("resume")) {
						//Make sure that the event is enabled before starting it
						if (cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1) {
							TDB.setCancel(id, false);
							TDB.setActive(id);
							
							Intent inactive_intent = new Intent(context, EventReceiver.class);
							inactive_intent.setAction("com.DalvoNo.SilentTime");
							
							inactive_intent.setData(Uri.parse("silenttime://cancel/" + cursor.getLong(cursor.getColumnIndexOrThrow("_id")) + "/" + end.get(Calendar.DAY_OF_MONTH) + "/"));
							inactive_intent.putExtra("_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
							inactive_intent.putExtra("cancel", true);
							// Quick quiet events get no restart option after they are cancelled.
							if ((cursor.getInt(cursor.getColumnIndexOrThrow("flags")) & Database.FLAG_QUICK_QUIET) == 0)
								inactive_intent.putExtra(EXTRA_ALLOW_RESTART, true);
							
							inactive_intent.putExtra(EXTRA_START, start.getTimeInMillis());
							inactive_intent.putExtra(EXTRA_END, end.getTimeInMillis());
							
							PendingIntent inactive_pintent = PendingIntent.getBroadcast(context, 0, inactive_intent, 0);
							String ticker = "Silent Time Activating...";
							String title = "Silent Time - " + cursor.getString(cursor.getColumnIndexOrThrow("name"));
							String description = "Press to cancel this event. Ends at " + sdf.format(end.getTime());
							
							notify(ticker, title, description, inactive_pintent, id);
						}
					}
				}
				
				// The refresh is sent on every path where the row exists, including before the
				// start, so that RingerRefresher can act on the state just written to the
				// database.
				Intent refresh_intent = new Intent(context, RingerRefresher.class);
            	refresh_intent.setAction("com.DalvoNo.SilentTime.Refresh");
            	context.sendBroadcast(refresh_intent);
				
				cursor.close();
				TDB.close();
			}
		}
	}
	
	/**
	 * Builds the ongoing notification. It is posted only when "mNotify" is true, and sound and
	 * vibration are added when their settings are on, as they are by default. FLAG_ONLY_ALERT_ONCE
	 * keeps a re-post under the same id from alerting again, and FLAG_ONGOING_EVENT keeps the user
	 * from dismissing it.
	 */
	private void notify(String ticker, String title, String description, PendingIntent action, long id) {
		SharedPreferences settings = mContext.getSharedPreferences("com.DalvoNo.SilentTime", Context.MODE_PRIVATE);
		
		boolean mNotify = settings.getBoolean("mNotify", true);
		boolean mNotifySound = settings.getBoolean("mNotifySound", true);
		boolean mNotifyVibrate = settings.getBoolean("mNotifyVibrate", true);
		
		Notification note = new Notification(R.drawable.notification, ticker, 0);
		note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		
		note.defaults = Notification.DEFAULT_LIGHTS;
		
		if (mNotifySound)
			note.defaults |= Notification.DEFAULT_SOUND;
		
		if (mNotifyVibrate)
			note.defaults |= Notification.DEFAULT_VIBRATE;
			
    	// Attaches the action so that tapping the notification sends the cancel or restart
    	// broadcast back to EventReceiver.
    	note.setLatestEventInfo(mContext, title, description, action);
    	
    	if (mNotify) {
			NotificationManager mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		mNM.notify((int)id, note);
    	}
	}
}
