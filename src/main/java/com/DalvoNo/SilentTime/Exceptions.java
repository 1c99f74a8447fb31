/*
 * Shows the rows of the "exceptions" table. Each row pairs a contact lookup key with an event id,
 * where a negative id means all events, and a view binder turns both into display names. To add a
 * row, the user picks a contact from the system picker and then, in a dialog, chooses one event or
 * "All Events". The row is written through Database.createException and the list is queried again.
 * Clicking a row asks for confirmation and then deletes it. refresh() closes the previous cursor
 * before replacing it, and onDestroy closes the last cursor and the database.
 */
package com.DalvoNo.SilentTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class Exceptions extends ListActivity {
	/**
	 * Lets onActivityResult tell the contact picker's result apart from other results.
	 */
	private static final int REQUEST_CODE_CONTACT = 1;
	
	private Database TDB = null;
	private Cursor cursor = null;
	private SimpleCursorAdapter adapter = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people);
        
        TDB = new Database(this);
        
        refresh();
    }
    
    /**
     * Each refresh builds a new cursor and adapter instead of requerying, closing the old cursor
     * first so it is not left open.
     */
    private void refresh() {
    	if (cursor != null)
    		cursor.close();
    	cursor = TDB.getReadableDatabase().query("exceptions", null, null, null, null, null, null);
    	String[] from = new String[]{"event", "lookup"};
    	adapter = new SimpleCursorAdapter(this, R.layout.person, cursor, from, new int[]{R.id.person_event, R.id.person_name});
		
		// The binder returns true for every view, so the adapter's default text binding never
		// runs. Only the two view ids mapped from "event" and "lookup" get text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
                
				if (view.getId() == R.id.person_event)
					((TextView) view).setText(getEventName(cursor.getLong(columnIndex)));
				
                if (view.getId() == R.id.person_name)
                    ((TextView) view).setText(getContactName(cursor.getString(columnIndex)));
				
				return true;
			}
		});
		
		this.setListAdapter(adapter);
    }
    
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
        TDB.close();
    }
    
    public void addException(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_CONTACT);
    }

    /**
     * Returns null when the lookup key no longer resolves to a contact, so that row's name view is
     * left without a name.
     */
    private String getContactName(String lookup) {
        String name = null;
        
        Cursor cur = this.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup), 
                null, null, null, null);
        
        if (cur.moveToFirst())
           name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        
        cur.close();
        return name;
    }
    
    private String getEventName(long id) {
    	String name = null;
    	
    	// A negative id is the "All Events" choice, which is stored as -1L in onActivityResult.
    	if (id < 0)
    		name = "All";
    	else {
	    	Cursor cur = TDB.getReadableDatabase().query("events", null, "_id=" + id, null, null, null, null);
	        
	    	if (cur.moveToFirst())
	    		name = cur.getString(cur.getColumnIndexOrThrow("name"));
	
	    	cur.close();
    	}
        return name;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, final long id) {
        
        new AlertDialog.Builder(this).setTitle("Confirm Delete")
            .setMessage("Are you sure you wish to delete this entry?  This action is permanent.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TDB.deleteException(id);
                        refresh();
                    }
                }
            ).show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result for another request, is ignored.
        if(requestCode == REQUEST_CODE_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri contact = data.getData();
            
            // The picked contact's URI is queried only to read its LOOKUP_KEY, which is what the
            // exceptions table stores.
            Cursor cursor = this.getContentResolver().query(contact, null, null, null, null);
            
            if (cursor.moveToFirst()) {
                final String lookup = 
                        cursor.getString(cursor.getColumnIndexOrThrow(
                                ContactsContract.Contacts.LOOKUP_KEY));

                // The events cursor stays open while the dialog is shown. Every exit path,
                // including a back-press cancel, closes it.
                final Cursor events = TDB.getReadableDatabase().query("events", 
                    null, null, null, null, null, null);
                
                new AlertDialog.Builder(this).setTitle("Applicable Events")
                    .setCursor(events, 
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog lists the events cursor rows in order, so the
                                    // clicked position maps straight to a cursor row.
                                    events.moveToPosition(which);

                                    long id = events.getLong(events.getColumnIndexOrThrow("_id"));
                                    
                                    TDB.createException(lookup, id);

                                    events.close();
                                    refresh();
                                }
                        }, "name")
                    .setPositiveButton("All Events", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // -1L is the value getEventName later shows as "All".
                            TDB.createException(lookup, -1L);

                            events.close();
                            refresh();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                events.close();
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                events.close();
                            }
                        })
                    .show();
            }
            
            // The picker cursor can be closed while the dialog is still up, because the lookup key
            // has already been copied into a final String.
            cursor.close();
        }
    }
}
