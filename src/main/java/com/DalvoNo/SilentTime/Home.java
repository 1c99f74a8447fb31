/*
 * The main screen. It lists events from Database.getDisplayEvents through a HomeAdapter,
 * rebuilding the list in onCreate and on every resume. Each refresh also broadcasts a Schedule
 * intent to Scheduler. The activity binds BillingService and shows the donate button once the
 * service reports initialization, provided billing is supported and the app is not already pro. A
 * donation choice launches the purchase PendingIntent that the service returns, and the menu opens
 * the Exceptions, QuickQuiet and Settings screens.
 */
package com.DalvoNo.SilentTime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;

import com.DalvoNo.SilentTime.billing.BillingService;

public class Home extends ListActivity implements ServiceConnection, BillingService.OnInitializationListener {
	private Database mDatabase = null;
	private Cursor cursor = null;
	private BillingService billingService = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // billingService stays null until onServiceConnected runs. A donation attempted before
        // then ends in the catch block of launchMarketForDonation.
        bindService(new Intent(this, BillingService.class), this, Context.BIND_AUTO_CREATE);

        mDatabase = new Database(this);
        
        refresh();
    }
    
    public void onDestroy() {
        super.onDestroy();

        // The listener is removed first so the service cannot call onInitialization on a destroyed
        // activity.
        if (billingService != null) {
            billingService.unregisterInitializationListener(this);
            billingService.unbind();
        }
        unbindService(this);

        if (cursor != null)
            cursor.close();
        mDatabase.close();
    }
    
    /**
     * Runs from onCreate and again from onResume, so the list is built twice when the activity
     * first starts.
     */
    private void refresh() {
    	if (cursor != null)
    		cursor.close();
    	
    	cursor = mDatabase.getDisplayEvents();
        
        HomeAdapter adapter = new HomeAdapter(this, cursor);
        
        this.setListAdapter(adapter);

        // Broadcasting Schedule on every refresh lets Scheduler pick up event changes made in
        // EditEvent when the user comes back to this screen.
        Intent schedule_intent = new Intent(this, Scheduler.class);
        schedule_intent.setAction("com.DalvoNo.SilentTime.Schedule");
        sendBroadcast(schedule_intent);

        // Once donationComplete has set the button to GONE, later refreshes skip it, so the
        // thank-you dialog shows only once for this activity instance.
        if (Preferences.isProVersion(this) && findViewById(R.id.donate).getVisibility() != View.GONE) {
            donationComplete();
        }
    }

    public void donationComplete() {
        findViewById(R.id.donate).setVisibility(View.GONE);
        new AlertDialog.Builder(this).setTitle("Thanks!")
            .setMessage("We really appreciate your donation!")
            .setPositiveButton("Back", null)
            .show();
    }
    
    public void onResume() {
        super.onResume();
        refresh();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, EditEvent.class);
        // Opening EditEvent with the row's _id edits that event, while addEvent opens it without
        // an id.
        intent.putExtra("_id", id);
        startActivity(intent);
    }
    
    public void addEvent(View view) {
        Intent intent = new Intent(this, EditEvent.class);
        startActivity(intent);
    }
    
    public void donate(View view) {
        // The chosen label, for example "$5.00", is passed as-is to sendDonationRequest.
        final String[] amounts = new String[] { "$1.00", "$2.50", "$5.00", "$10.00", "$20.00" };
        new AlertDialog.Builder(this).setTitle("Donation Amount")
            .setItems(amounts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchMarketForDonation(amounts[which]);
                    }
                })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    public void launchMarketForDonation(String amount) {
        try {
            Bundle request = billingService.sendDonationRequest(amount);
            // The purchase flow starts from the PendingIntent that the service's response Bundle
            // holds under "PURCHASE_INTENT".
            PendingIntent pendingIntent = request.getParcelable("PURCHASE_INTENT");
            startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void showMenu(View view) {
        final String[] items = new String[] { "Exceptions", "Quick Quiet", "Settings" };
        
        new AlertDialog.Builder(this).setTitle("Menu Options")
            .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index values follow the order of items: 0 opens Exceptions, 1 opens
                        // Quick Quiet and 2 opens Settings.
                        if (which == 0) {
                            Intent intent = new Intent(Home.this, com.DalvoNo.SilentTime.Exceptions.class);
                            startActivity(intent);
                        } else if (which == 1) {
                            Intent intent = new Intent(Home.this, QuickQuiet.class);
                            startActivity(intent);
                        } else if (which == 2) {
                            Intent intent = new Intent(Home.this, Settings.class);
                            startActivity(intent);
                        }
                    }
                })
            .show();
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast to LocalBinder works because the service runs in this process and returns its
        // own binder.
        billingService = ((BillingService.LocalBinder) service).getService();
        billingService.registerInitializationListener(this);
    }
  
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }

    public void onInitialization() {
        try {
            // isBillingSupported can throw a RemoteException, which leaves the button in its
            // current state.
            if (billingService.isBillingSupported() && !Preferences.isProVersion(this)) {
                findViewById(R.id.donate).setVisibility(View.VISIBLE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
