/*
 * Checks rules that need no screen. Times must survive a round trip through Database's formatter
 * and parsers. HomeAdapter must sum up day bitmasks as the expected text, with its rows fed from a
 * MatrixCursor instead of the database.
 */
package com.DalvoNo.SilentTime;

import static org.junit.Assert.*;

import android.database.MatrixCursor;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void timesFormatAndParseAtMidnightNoonAndAfternoon() {
		// Midnight is "12:00 AM", half past noon is "12:30 PM", and 13:05 gets a zero-padded hour,
		// "01:05 PM"; parsing must give the hour and minute back.
		int[][] times = { { 0, 0 }, { 12, 30 }, { 13, 5 } };
		String[] formatted = { "12:00 AM", "12:30 PM", "01:05 PM" };
		for (int i = 0; i < times.length; i++) {
			assertEquals(formatted[i], Database.formatTime(times[i][0], times[i][1]));
			assertEquals(times[i][0], Database.parseHour(formatted[i]));
			assertEquals(times[i][1], Database.parseMinute(formatted[i]));
		}
	}

	@Test
	public void daySummaries() {
		// Sunday is bit 1 and Saturday is 64, so 65 is "Weekends" and 62 "Weekdays". 1|2|64 shows
		// as "Mon, Sat, Sun", with Sunday listed last.
		int[] days = { 127, 62, 65, 0, 2 | 8, 1 | 2 | 64, 2 | 4 | 8 | 16 | 32 | 64 };
		String[] summaries = { "Everyday", "Weekdays", "Weekends", "None Selected", "Mon, Wed", "Mon, Sat, Sun", "Mon, Tue, Wed, Thu, Fri, Sat" };
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "enabled", "days", "start", "end" });
		for (int i = 0; i < days.length; i++)
			cursor.addRow(new Object[] { i, "Event", 1, days[i], "09:00 AM", "10:00 AM" });
		HomeAdapter adapter = new HomeAdapter(RuntimeEnvironment.getApplication(), cursor);
		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < days.length; i++)
			assertEquals(summaries[i], HomeTest.text(adapter.getView(i, null, parent), R.id.row_days));
	}
}
