/*
 * After a boot, clears the active and cancel marks on every stored event and deletes quick-quiet
 * events. It then broadcasts the Schedule action to Scheduler.
 */
package com.DalvoNo.SilentTime;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("BootReceiver", "Broadcast Received.");

		// Any other action is only logged.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

			Database TDB = new Database(context);

			ContentValues values = new ContentValues();
			values.put(Database.EVENT_ACTIVE, 0);
			values.put(Database.EVENT_CANCEL, 0);
			TDB.getWritableDatabase().update(Database.TABLE_EVENTS, values, null, null);
			// The bitwise test picks rows whose flags include bit 4; for flags 6 (vibrate plus
			// quick quiet), 6&4=4>0, so that row is deleted.
			TDB.getWritableDatabase().delete(Database.TABLE_EVENTS, Database.EVENT_FLAGS + "&" + Database.FLAG_QUICK_QUIET + ">0", null);
			TDB.close();

			Intent schedule = new Intent(context, Scheduler.class);
			schedule.setAction("com.DalvoNo.SilentTime.Schedule");
			context.sendBroadcast(schedule);

		}

	}
}
