/*
 * Sets the phone's ringer mode from the events currently marked active. On a refresh broadcast it
 * scans every row with active=1. It selects silent if any active event lacks FLAG_VIBRATE_ONLY,
 * vibrate if all active events have it, and normal when none is active. It then reads back and
 * logs the resulting mode. Scheduler sends this broadcast at the end of each run.
 */
package com.DalvoNo.SilentTime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.util.Log;

import java.util.Calendar;

public class RingerRefresher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RingerRefresher", "Broadcast Received.");
        // Any other action is ignored, and no database is opened for it.
        if (intent.getAction().equals(ReceiverUtils.SILENT_TIME_REFRESH_RINGER)) {
        	final Database TDB = new Database(context);
        	final Cursor c = TDB.getReadableDatabase().query("events", null, "active=1", null, null, null, null);
        	boolean silence = false;
        	boolean vibrate = false;
        	if (c.moveToFirst()) {
        		while (!c.isAfterLast()) {
        			final int flags =  c.getInt(c.getColumnIndexOrThrow("flags"));
        			// Each active row sets one of two booleans, so the loop only records whether a
        			// vibrate-only event and a plain event exist.
        			if ((flags & Database.FLAG_VIBRATE_ONLY) > 0) {
        				vibrate = true;
        			} else {
        				silence = true;
        			}
        			c.moveToNext();
        		}
        	}
        	c.close();
        	
            final Intent unlockIntent = new Intent("org.openintents.audio.action_volume_update");
            unlockIntent.putExtra("org.openintents.audio.extra_stream_type", -9999);
            unlockIntent.putExtra("org.openintents.audio.extra_volume_index", -9999);
            unlockIntent.putExtra("org.openintents.audio.extra_ringer_mode", -9999);
            context.sendBroadcast(unlockIntent);
            
            final AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Silent takes precedence. With one vibrate-only event and one plain event active, the
            // ringer goes silent.
            if (silence) {
            	audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (vibrate) {
            	audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
            	audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            // The mode is read back from AudioManager, so the log line reports the value the
            // system holds rather than the one requested.
            final int mode = audio.getRingerMode();
            
            if (mode == AudioManager.RINGER_MODE_NORMAL)
                Log.d("SilentTime", "Updated ringer to normal mode at " + Calendar.getInstance().getTime().toLocaleString());
            if (mode == AudioManager.RINGER_MODE_SILENT)
                Log.d("SilentTime", "Updated ringer to silent mode at " + Calendar.getInstance().getTime().toLocaleString());
            if (mode == AudioManager.RINGER_MODE_VIBRATE)
                Log.d("SilentTime", "Updated ringer to vibrate mode at " + Calendar.getInstance().getTime().toLocaleString());
        	// Closed only after the cursor is closed and the ringer is set.
        	TDB.close();
        }
    }
    
}
