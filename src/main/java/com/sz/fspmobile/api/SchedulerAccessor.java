package com.sz.fspmobile.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.sz.fspmobile.api.spec.FSPApiLogger;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Adds events to the device calendar (CalendarContract).
 */
public class SchedulerAccessor {

	/** Date pattern used when the option gives none. */
	private static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmm";

	private Context context = null;

	private FSPApiLogger logger = null;

	public SchedulerAccessor(Context context, FSPApiLogger logger) {
		this.context = context;
		this.logger = logger;
	}

	/**
	 * Inserts an event into the first calendar of the device (calendar 1 when none is found).
	 * @param vevent title, dtstart, dtend (dtstart when empty), eventLocation
	 * @param option dateFormat: SimpleDateFormat pattern of dtstart and dtend
	 * @return id of the new event, -1 on failure
	 */
	public long save(JSONObject vevent, JSONObject option) {
		try {
			String pattern = option == null ? DEFAULT_DATE_FORMAT : option.optString("dateFormat", DEFAULT_DATE_FORMAT);
			SimpleDateFormat format = new SimpleDateFormat(pattern);

			long dtstart = format.parse(vevent.getString("dtstart")).getTime();
			String end = vevent.optString("dtend", "");
			long dtend = end.length() == 0 ? dtstart : format.parse(end).getTime();

			ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, getCalendarId(resolver));
			values.put(CalendarContract.Events.TITLE, vevent.optString("title", ""));
			values.put(CalendarContract.Events.DTSTART, dtstart);
			values.put(CalendarContract.Events.DTEND, dtend);
			values.put(CalendarContract.Events.EVENT_LOCATION, vevent.optString("eventLocation", ""));
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

			Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
			if (uri == null) {
				return -1;
			}
			return ContentUris.parseId(uri);

		} catch (Exception e) {
			if (logger != null) {
				logger.writeException("SchedulerAccessor#save", e);
			}
			return -1;
		}
	}

	/**
	 * @return id of the first calendar, 1 when there is none
	 */
	private long getCalendarId(ContentResolver resolver) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID }, null, null, CalendarContract.Calendars._ID + " ASC");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 1;
	}
}
