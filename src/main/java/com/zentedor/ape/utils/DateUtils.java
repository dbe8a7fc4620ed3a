/*
 * Parses and formats dates in two fixed patterns: a UTC one ending in a literal Z and a local one
 * with no zone. A new SimpleDateFormat is built for each call, so no formatter object is shared
 * between calls.
 */
package com.zentedor.ape.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils{

	public enum Zone {
		UTC,
		LOCAL
	}

	public static final String UTC_TEMPLATE_BASE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String LOCALE_TEMPLATE_BASE = "yyyy-MM-dd'T'HH:mm:ss";

	public static Date parse(String date){
		if (date == null) {
			return null;
		}

		try {
			// A trailing Z picks the UTC pattern; any other text is read in the default time zone,
			// and unparsable text gives null.
			if (date.endsWith("Z")) {
				return createDateFormat(Zone.UTC).parse(date);
			} else {			
				return createDateFormat(Zone.LOCAL).parse(date);
			}
		}catch (ParseException ignored){}

		return null;
	}

	public static String format(Date date, Zone zone){
		if(date == null){
			return null;
		}

		DateFormat format = createDateFormat(zone);
		return format.format(date);

	}

	private static DateFormat createDateFormat(Zone zone){
		DateFormat dateFormat;
		switch (zone) {
			case UTC:{
				// A fixed en_US POSIX locale keeps digits and fields independent of the device
				// locale.
				dateFormat = new SimpleDateFormat(UTC_TEMPLATE_BASE, new Locale("en", "US", "POSIX"));
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				return dateFormat;
			}
			case LOCAL:{
				// No time zone is set, so this formatter uses the default one and its output
				// carries no zone.
				dateFormat = new SimpleDateFormat(LOCALE_TEMPLATE_BASE, new Locale("en", "US", "POSIX"));	
				return dateFormat;
			}
		}

		return null;
	}
}
