/*
 * When the phone starts ringing, finds the contacts whose numbers match the caller and checks
 * whether any of them is an exception to a currently active event. On a match it restores the
 * normal ringer. A background thread then waits for ringing to end and broadcasts the Refresh
 * action to RingerRefresher.
 */
package com.DalvoNo.SilentTime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SilentTime", "Call Receiver Broadcast Received.");
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			// Only the ringing state is handled; idle and off-hook changes fall through.
			if (intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				String incomingNumber = intent.getExtras().getString("incoming_number");

				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
				List<String> contacts = new LinkedList<String>();
				Cursor cursor = context.getContentResolver().query(lookupUri, new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null,
						null);
				// One number can match several contacts, so every lookup key is collected.
				while (cursor.moveToNext()) {
					String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
					contacts.add(lookupKey);
				}
				cursor.close();

				Log.d("SilentTime", "Matching contacts: " + contacts.size());

				// Do we have any exceptions?
				Database TDB = new Database(context);
				for (String lookup : contacts) {
					// Joins each active event with this contact's exceptions; an exception whose
					// event is -1 matches any active event, otherwise it must name that event's
					// id.
					Cursor c = TDB.getWritableDatabase().rawQuery(
							"SELECT * FROM " + Database.TABLE_EVENTS + "," + Database.TABLE_EXCEPTIONS + " WHERE " + Database.TABLE_EVENTS + "."
									+ Database.EVENT_ACTIVE + "=1 AND " + Database.TABLE_EXCEPTIONS + "." + Database.EXCEPTIONS_LOOKUP + "=? AND ("
									+ Database.TABLE_EXCEPTIONS + "." + Database.EXCEPTIONS_EVENT + "=" + Database.TABLE_EVENTS + "." + Database.ID
									+ " OR " + Database.TABLE_EXCEPTIONS + "." + Database.EXCEPTIONS_EVENT + "=-1)", new String[] { lookup });
					if (c.getCount() > 0) {
						// Each lookup key with a match starts its own thread, which polls the call
						// state every five seconds off the receiver's thread.
						AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

						// Wait until the phone stops ringing, then refresh the ringer mode
						new Thread() {

							@Override
							public void run() {

								TelephonyManager TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

								// Interrupts during the sleep are ignored, so the loop ends only
								// when the state leaves ringing.
								while (TM.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
									try {
										Thread.sleep(5000);
									} catch (Exception e) {
									}
								}

								Intent i = new Intent(context, RingerRefresher.class);
								i.setAction("com.DalvoNo.SilentTime.Refresh");
								context.sendBroadcast(i);

							}
						}.start();
					}
					c.close();
				}
				TDB.close();
			}
		}
	}

}
