/*
 * Converts between date text and time values: one method splits a "year-month-day
 * hour:minute:second" string on its separators into a Date, and the other truncates a millisecond
 * timestamp to the start of its day in the default time zone.
 */
package com.dalrolor.weima.util;

import com.dalrolor.weima.weibo.android.WeiboException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Fields are cut at the first and last "-", the space and the first and last ":", so "2012-3-5
     * 14:07:09" gives 2012, 3, 5, 14, 7, 9; null, empty or "null" text returns null, and a missing
     * separator or non-numeric field throws a runtime exception.
     */
    public static Date parseDate(String str, String format) throws WeiboException {
        if (str == null || "".equals(str) || "null".equals(str)) {
            return null;
        } 
        int year = Integer.parseInt(str.substring(0, str.indexOf("-")).trim());
        int month = Integer.parseInt(str.substring(str.indexOf("-") + 1, str.lastIndexOf("-")).trim());
        int day = Integer.parseInt(str.substring(str.lastIndexOf("-") + 1, str.indexOf(" ")).trim());
        int hour = Integer.parseInt(str.substring(str.indexOf(" ") + 1, str.indexOf(":")).trim());
        int minute = Integer.parseInt(str.substring(str.indexOf(":") + 1, str.lastIndexOf(":")).trim());
        int seconds = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1, str.length()).trim());
        // Date(int, ...) counts years from 1900
        return new Date(year - 1900, month - 1 ,day, hour, minute, seconds);
    }
    
	public static long obtainZeroTimeMillis(long timeMillis) {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        String currentDateStr = null;
		try {
			// Calendar months start at 0, hence the +1; rebuilding the date with a 00:00:00 time
			// and parsing it back yields that day's first millisecond, and a parse failure returns
			// the input unchanged.
			currentDateStr = String.format("%s-%s-%s 00:00:00", 
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1,
					calendar.get(Calendar.DAY_OF_MONTH));
			Date zeroDate = formatter.parse(currentDateStr);
			timeMillis = zeroDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeMillis;
	}
}
