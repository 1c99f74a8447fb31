/*
 * Tests Home's list and buttons. It covers how a row shows an event, how the donate button follows
 * the HAS_DONATED preference with a single "Thanks!" dialog, how the menu opens three screens, and
 * how the row box turns an event off and on again. The helpers row, press and text are shared with
 * the other test classes.
 */
package com.DalvoNo.SilentTime;

import static com.DalvoNo.SilentTime.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static View row(Home home, int position) {
		// Builds the row with no recycled view and the list as its parent, the same way the list
		// draws it.
		ListView list = home.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/** Home's button at this place in its bar: 0 Add, 1 Menu, 2 Donate. */
	static void press(Home home, int button) {
		((android.view.ViewGroup) home.findViewById(R.id.donate).getParent()).getChildAt(button).performClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void startListsEventsAndOffersDonate() {
		Database db = new Database(app());
		// Monday to Friday is days 62, which the row sums up as "Weekdays".
		db.createEvent(0, "Work", Database.MONDAY | Database.TUESDAY | Database.WEDNESDAY | Database.THURSDAY | Database.FRIDAY,
				"09:00 AM", "05:30 PM", Database.FLAG_DISABLE_SOUND);
		db.close();
		Home home = Start.launchHome().get();
		View row = row(home, 0);
		assertEquals("Work", text(row, R.id.row_name));
		assertEquals("Weekdays", text(row, R.id.row_days));
		assertEquals("9:00 AM - 5:30 PM", text(row, R.id.row_time));
		assertTrue(((CheckBox) row.findViewById(R.id.row_enabled)).isChecked());
		assertEquals(View.VISIBLE, home.findViewById(R.id.donate).getVisibility());
	}

	@Test
	public void donatedInstallKeepsDonateHiddenAndThanksOnceWhenFoundShowing() {
		// When the preference is already set at launch, the button starts hidden and no thanks
		// dialog appears.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Preferences.HAS_DONATED, true).commit();
		assertEquals(View.GONE, Start.launchHome().get().findViewById(R.id.donate).getVisibility());
		assertNull(dialog());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		ActivityController<Home> controller = Start.launchHome();
		Home home = controller.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.donate).getVisibility());
		// Setting the preference while Home is open hides the button on the next resume and shows
		// "Thanks!".
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Preferences.HAS_DONATED, true).commit();
		controller.pause().resume();
		assertEquals(View.GONE, home.findViewById(R.id.donate).getVisibility());
		assertEquals("Thanks!", title(dialog()));
		dialog().dismiss();
		// A later resume shows nothing new: the latest dialog is still the dismissed one.
		controller.pause().resume();
		assertFalse(dialog().isShowing());
	}

	@Test
	public void menuOpensEachScreen() {
		Home home = Start.launchHome().get();
		Class<?>[] screens = { Exceptions.class, QuickQuiet.class, Settings.class };
		// The menu dialog lists Exceptions, QuickQuiet and Settings in that order.
		for (int i = 0; i < screens.length; i++) {
			press(home, 1);
			shadowOf(dialog()).clickOnItem(i);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void rowBoxDisablesAndEnablesTheEvent() throws Exception {
		// Started 5 minutes ago and ending in 30, so its start alarm is already due when
		// fireDueAlarms runs.
		long id = event("Lecture", -5, 30, Database.FLAG_DISABLE_SOUND);
		Home home = Start.launchHome().get();
		fireDueAlarms();
		assertEquals("1", column(id, Database.EVENT_ACTIVE));
		assertEquals(1, shadowOf(notifications()).size());

		View row = row(home, 0);
		// Unticking the box disables and deactivates the event, removes its notification, greys
		// the name to 0xFF808080 and restores the normal ringer.
		row.findViewById(R.id.row_enabled).performClick();
		idle();
		assertEquals("0", column(id, Database.EVENT_ENABLED));
		assertEquals("0", column(id, Database.EVENT_ACTIVE));
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals(0xFF808080, ((TextView) row.findViewById(R.id.row_name)).getCurrentTextColor());
		assertEquals(android.media.AudioManager.RINGER_MODE_NORMAL, ringer());

		// Clearing the alarms first means an end alarm seen after the event is turned back on must
		// have been set by that action.
		clearAlarms();
		assertEquals(0, alarms("silenttime://end/" + id + "/").size());
		row.findViewById(R.id.row_enabled).performClick();
		idle();
		assertEquals("1", column(id, Database.EVENT_ENABLED));
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.row_name)).getCurrentTextColor());
		assertEquals(1, alarms("silenttime://end/" + id + "/").size());
	}
}
