package com.sz.fspmobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Null checks and date formatting.
 */
public class AppDataUtility {

	public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat DEFAULT_TIME_FORMAT = new SimpleDateFormat("HH:mm");

	public static final SimpleDateFormat DEFAULT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * @return true for null or ""
	 */
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotNull(String value) {
		return !isNull(value);
	}

	/**
	 * @return the current time in the given pattern
	 */
	public static String getDateTimeString(String pattern) {
		return getDateTimeString(pattern, new Date());
	}

	public static String getDateTimeString(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Converts value from srcPattern to dstPattern.
	 * @return the converted text, "" if value does not match srcPattern
	 */
	public static String getDateTimeString(String srcPattern, String dstPattern, String value) {
		try {
			return getDateTimeString(dstPattern, new SimpleDateFormat(srcPattern).parse(value));
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * @return value parsed with format, in epoch milliseconds; 0 if it cannot be parsed
	 */
	public static long getTime(String value, SimpleDateFormat format) {
		try {
			return format.parse(value).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
