/*
 * Collects the action strings and extra keys that the activities and receivers use to address one
 * another. It also turns a stored event time string into a Calendar for the current day.
 */
package com.DalvoNo.SilentTime;

import java.util.Calendar;

public class ReceiverUtils {
    public static final String SILENT_TIME_BROADCAST = "com.DalvoNo.SilentTime";
    public static final String SILENT_TIME_REFRESH_RINGER = "com.DalvoNo.SilentTime.Refresh"; 
    public static final String SILENT_TIME_SCHEDULE = "com.DalvoNo.SilentTime.Schedule"; 
    public static final String SILENT_TIME_EXCEPTION = "com.DalvoNo.SilentTime.Exception"; 
    
    public static final String EXTRA_RESUME = "resume";
    public static final String EXTRA_CANCEL = "cancel";
    
    /**
     * Builds today's date at the hour and minute that Database parses from the string, with
     * seconds and milliseconds zeroed. Callers shift the date themselves, as Scheduler does for
     * events that run past midnight or began yesterday.
     */
    public static Calendar toCalendar(String time) {
    	final int hours = Database.parseHour(time);
    	final int minutes = Database.parseMinute(time);
        final Calendar result = Calendar.getInstance();
        result.set(Calendar.MILLISECOND, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MINUTE, minutes);
        result.set(Calendar.HOUR_OF_DAY, hours);
        return result;
    }
    
}
