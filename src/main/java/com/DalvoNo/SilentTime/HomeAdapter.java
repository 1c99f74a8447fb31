/*
 * Binds event rows, namely name, enabled flag, days bitmask and start and end strings, to the row
 * layout. It summarises the days, formats the times according to the 24-hour setting and greys out
 * disabled rows. Each row's checkbox writes the enabled state straight to Database, clears the
 * cancel and active state, removes that event's notification and broadcasts Schedule so that
 * Scheduler can act on the change.
 */
package com.DalvoNo.SilentTime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HomeAdapter extends CursorAdapter {
	/**
	 * The format is chosen once per adapter. Home builds a new adapter on every refresh, so a
	 * changed setting shows after the next resume.
	 */
	SimpleDateFormat sdf = null;
	
	public HomeAdapter(Context context, Cursor c) {
		super(context, c);

		SharedPreferences settings = 
			context.getSharedPreferences("com.DalvoNo.SilentTime", Context.MODE_PRIVATE);
		if(settings.getBoolean("settings.24hour", false))
			sdf = new SimpleDateFormat("HH:mm");
		else
			sdf = new SimpleDateFormat("h:mm aa");
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		final TextView name = view.findViewById(R.id.row_name);
        final TextView days = view.findViewById(R.id.row_days);
        final TextView time = view.findViewById(R.id.row_time);
        final CheckBox enabled = view.findViewById(R.id.row_enabled);
        
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")), TextView.BufferType.SPANNABLE);
        
        enabled.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
        
        int flags = cursor.getInt(cursor.getColumnIndexOrThrow("days"));
        
        // The order matters. All seven days come first, and "Weekdays" needs both weekend bits
        // clear. Monday to Friday plus Saturday matches no named case and falls through to "Mon,
        // Tue, Wed, Thu, Fri, Sat".
        if ((Database.SUNDAY & flags) > 0
        		&& (Database.MONDAY & flags) > 0
        		&& (Database.TUESDAY & flags) > 0
        		&& (Database.WEDNESDAY & flags) > 0
        		&& (Database.THURSDAY & flags) > 0
        		&& (Database.FRIDAY & flags) > 0
        		&& (Database.SATURDAY & flags) > 0)
        	days.setText("Everyday");
        else if ((Database.MONDAY & flags) > 0
        		&& (Database.TUESDAY & flags) > 0
        		&& (Database.WEDNESDAY & flags) > 0
        		&& (Database.THURSDAY & flags) > 0
        		&& (Database.FRIDAY & flags) > 0
        		&& (Database.SATURDAY & flags) == 0
        		&& (Database.SUNDAY & flags) == 0)
        	days.setText("Weekdays");
        else if ((Database.MONDAY & flags) == 0
        		&& (Database.TUESDAY & flags) == 0
        		&& (Database.WEDNESDAY & flags) == 0
        		&& (Database.THURSDAY & flags) == 0
        		&& (Database.FRIDAY & flags) == 0
        		&& (Database.SATURDAY & flags) > 0
        		&& (Database.SUNDAY & flags) > 0)
        	days.setText("Weekends");
        else if (flags == 0)
        	days.setText("None Selected");
        else {
        	// The list runs from Monday to Sunday. Each selected day adds ", ", and the substring
        	// drops the last two characters, so Sat and Sun give "Sat, Sun".
        	String selected = "";
        	if ((Database.MONDAY & flags) > 0)
        		selected += "Mon, ";
        	if ((Database.TUESDAY & flags) > 0)
        		selected += "Tue, ";
        	if ((Database.WEDNESDAY & flags) > 0)
        		selected += "Wed, ";
        	if ((Database.THURSDAY & flags) > 0)
        		selected += "Thu, ";
        	if ((Database.FRIDAY & flags) > 0)
        		selected += "Fri, ";
        	if ((Database.SATURDAY & flags) > 0)
        		selected += "Sat, ";
        	if ((Database.SUNDAY & flags) > 0)
        		selected += "Sun, ";
        	
        	days.setText(selected.substring(0, selected.length() - 2));
        }
        
        // The id is copied into a final local because the cursor has moved to other rows by the
        // time the listener fires.
        final long row = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        
        enabled.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				boolean value = ((CheckBox) button).isChecked();
				
				if (value)
					Toast.makeText(button.getContext(), "Enabling event...", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(button.getContext(), "Disabling event...", Toast.LENGTH_SHORT).show();
				
				// The adapter keeps no Database of its own, so each click opens one and closes it
				// at the end of the handler.
				Database TDB = new Database(button.getContext());
				
				// Only the enabled value is passed as non-null here.
				TDB.updateEvent(row, null, null, null, null, null, null, value);
				// Clearing cancel and active, and removing the notification under the row id,
				// leaves the event in its not-running state in either direction.
				TDB.setCancel(row, false);
				TDB.setInactive(row);
				
		    	NotificationManager mNM = (NotificationManager)button.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    	mNM.cancel((int) row);

            	// Recolours the row at once instead of waiting for a requery.
            	formatView(view, value);
            	
            	Intent intent = new Intent(button.getContext(), Scheduler.class);
            	intent.setAction("com.DalvoNo.SilentTime.Schedule");
            	
            	button.getContext().sendBroadcast(intent);

            	TDB.close();
			}
        });
        
        formatView(view, cursor.getInt(
        		cursor.getColumnIndexOrThrow("enabled")) == 1);
        
        String start = cursor.getString(
        		cursor.getColumnIndexOrThrow("start"));
        
        String end = cursor.getString(
        		cursor.getColumnIndexOrThrow("end"));

        Calendar cal = Calendar.getInstance();
        // Only the hour and minute come from the stored string. Today's date is used just for
        // formatting, and seconds are not displayed.
        cal.set(Calendar.HOUR_OF_DAY, Database.parseHour(start));
        cal.set(Calendar.MINUTE, Database.parseMinute(start));
        start = sdf.format(cal.getTime());
        
        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Database.parseHour(end));
        cal.set(Calendar.MINUTE, Database.parseMinute(end));
        end = sdf.format(cal.getTime());
        
        time.setText(start + " - " + end);
	}
	
	/**
	 * Strips one leading '0', so "09:30" becomes "9:30". A null or empty string is returned
	 * unchanged.
	 */
	public String removeZero(String time) {
		if(time != null && time.length() > 0 && time.charAt(0) == '0')
			return time.substring(1);
		else
			return time;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.row, parent, false);

		bindView(view, context, cursor);
		
		return view;
	}
	
	/**
	 * Enabled rows use white text and disabled rows use opaque grey, 0xFF808080.
	 */
	public static void formatView(View view, boolean enabled) {
		int color;
		if (enabled)
			color = Color.WHITE;
		else
			color = 0xFF808080;
    		
    	((TextView) view.findViewById(R.id.row_name)).setTextColor(color);
    	((TextView) view.findViewById(R.id.row_days)).setTextColor(color);
    	((TextView) view.findViewById(R.id.row_time)).setTextColor(color);
	}
}
