package com.DalvoNo.SilentTime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.DalvoNo.SilentTime.billing.BillingService;
import com.android.providers.contacts.ContactsProvider;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which does the phone's part: it serves the contacts provider
 * stand-in and the Market's billing stand-in for BillingService's bind, hands BillingService's binder to Home, launches Home and prints
 * what its screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Registers the contacts provider and serves the Market stand-in's binder for the intent
	 * BillingService binds with, as the phone does.
	 */
	public static void installPhone() {
		// Creates the provider, runs its onCreate and answers every query to the contacts
		// authority with it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		serveMarket(Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	/** Hands this binder to BillingService's bind to the Market. */
	public static void serveMarket(IBinder market) {
		// The binder is returned only for a bind whose intent carries this action and package.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), market);
	}

	/** Creates BillingService, hands its binder to Home's bind and launches Home. */
	public static ActivityController<Home> launchHome() {
		// Runs first so the Market binder is already registered when BillingService is created
		// below.
		installPhone();
		Application app = RuntimeEnvironment.getApplication();
		BillingService billing = Robolectric.setupService(BillingService.class);
		Intent bind = new Intent(app, BillingService.class);
		// Any bindService for an intent naming BillingService now receives this same service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingService.class), billing.onBind(bind));
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		// Service connections and other posted work run only when the main looper is idled, so
		// Home is complete only after this.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void start() {
		Home home = launchHome().get();
		ListView list = home.getListView();
		System.out.println("Home: " + list.getCount() + " event(s)");
		for (int i = 0; i < list.getCount(); i++) {
			// Asks the adapter for a new row for each position instead of reading the ListView's
			// children, which need not exist without layout.
			View row = list.getAdapter().getView(i, null, list);
			// Prints one line per row: [x] or [ ] for the checkbox, then name, days and time
			// separated by " | ".
			System.out.println("  [" + (((CheckBox) row.findViewById(R.id.row_enabled)).isChecked() ? "x" : " ") + "] "
					+ ((TextView) row.findViewById(R.id.row_name)).getText() + " | " + ((TextView) row.findViewById(R.id.row_days)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.row_time)).getText());
		}
		// Only VISIBLE prints shown; INVISIBLE and GONE both print hidden.
		System.out.println("Donate button: " + (home.findViewById(R.id.donate).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
