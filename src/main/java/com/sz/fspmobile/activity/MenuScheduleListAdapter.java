/*
 * Binds calendar event rows from the cursor that ScheduleHelper supplies to a list, one row per
 * event with its start time and title. Events whose start date matches ScheduleHelper's today show
 * only the time, and all others show date and time. newView inflates the row layout and binds it
 * right away, and bindView also fills rows that are reused.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.util.ScheduleHelper;

import java.util.Date;

/**
 * 메뉴 일정 리스트 어댑터
 */
public class MenuScheduleListAdapter extends CursorAdapter {

	protected LayoutInflater inflater = null;
	protected int rowLayoutId = -1;
	protected ScheduleHelper schedule = null;

	/**
	 * Constructor
	 * @param context	Applicaiton context.
	 * @param schedule	Schedule helper
	 */
	public MenuScheduleListAdapter(Context context, ScheduleHelper schedule) {
		// The cursor is taken from the helper once, at construction.
		super(context, schedule.getCursor());
		this.schedule = schedule;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowLayoutId = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getLayoutId("menu_top_list_row");
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ResourceHelper resHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		TextView time = (TextView)view.findViewById(resHelper.getItemId("txtSchTime"));
		TextView text = (TextView)view.findViewById(resHelper.getItemId("txtSchText"));
		if(time != null) {
			// Starttime 추출, 금일 일정은 시간만 표시
			long startTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
			Date date = new Date(startTime);

			// This is a string comparison, so it matches only when getToday returns text in
			// DEFAULT_DATE_FORMAT's pattern. Otherwise every row shows the full date and time.
			if ( AppDataUtility.DEFAULT_DATE_FORMAT.format(date).equals(schedule.getToday()) ){
				time.setText(AppDataUtility.DEFAULT_TIME_FORMAT.format(date));
			}else{
				time.setText(AppDataUtility.DEFAULT_DATETIME_FORMAT.format(date));
			}
		}
		if(text != null) {
			text.setText(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(rowLayoutId, parent, false);
		// CursorAdapter.getView also calls bindView after newView, so a new row is filled with the
		// same data twice.
		bindView(view, context, cursor);
		return view;
	}
}
