/*
 * Provides a date label, a weekday name and a cursor over the next seven days of visible events in
 * the system calendar provider, and can open the platform calendar app. The constructor takes
 * weekday names and the date format from app resources when they exist, and chooses the provider
 * URI by SDK level. It then calls update, which fixes the reference date that every other method
 * uses until update is called again.
 */
package com.sz.fspmobile.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.log.Logger;

import java.util.Calendar;
import java.util.Date;

public class ScheduleHelper {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is element 0; a resource array replaces
	 * these defaults.
	 */
	private String[] daysString = {"Sunday", "Monday", "Tuesday", "Wednesday", 
			"Thursday", "Friday", "Saturday"};

	public static final String START_DT = "dtstart";

	public static final String TITLE = "title";
	
	public static final String CALENDAR_ID = "calendar_id";
	
	private static final String CALENDAR_URI_7 = "content://calendar/events";
	
	private static final String CALENDAR_URI_8 = "content://com.android.calendar/events";
	
	// 指定从系统判断的字段
	private final String[] cal_projection = new String[] {
			CALENDAR_ID,
			START_DT, // 判断当前日程
			TITLE, // 显示
			"_id" // 事件ID
	};
	
	private Calendar cal = null;
	
	private Context context = null;
	
	// 格式设置
	private String formatString = "MM.dd";
	
	/**
	 * The reference date as text in AppDataUtility.DEFAULT_DATE_FORMAT; getCursor parses it back
	 * to get the start of the range.
	 */
	private String today;
	
	private Uri calUri = null;
	
	public ScheduleHelper(Context context){
		
		this.context = context;
		
		ResourceHelper resHelper = FSPGlobalApplication.getGlobalApplicationContext()
        		.getResourceHelper();
		// 星期名称数组，未定义则使用默认值
        int arrayId = resHelper.getArrayId("daysString");
        if (arrayId >= 0 ) {
        	daysString = context.getResources().getStringArray(arrayId);
        }
        
        int stringId = resHelper.getStringId("dateFormat",true);
        if (stringId >= 0 ) {
        	formatString = context.getResources().getString(stringId);
        }
        
        // 不同sdk版本路径不同
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
        	
        	// API level 7 (ECLAIR_MR1) uses the older "calendar" authority, and every other level
        	// uses "com.android.calendar".
        	calUri = Uri.parse(CALENDAR_URI_7);
        } else {
        	calUri = Uri.parse(CALENDAR_URI_8);
        }
        update();
	}
	
	public void update(){
		this.cal = Calendar.getInstance();
		this.today = AppDataUtility.DEFAULT_DATE_FORMAT.format(
				new Date(this.cal.getTimeInMillis()));
	}
	
	public String getMonthDate(){
		
		return AppDataUtility.getDateTimeString(this.formatString, this.cal.getTime());
	}
	
	public String getDays(){
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so index is 0 to 6; a resource array shorter than
		// seven entries gives a blank string for the missing days instead of an exception.
		int index = this.cal.get(Calendar.DAY_OF_WEEK) - 1;
		if(index >= this.daysString.length){
			return "       ";
		}
		return this.daysString[index];
	}
	
	public Cursor getCursor(){
		
		Calendar calConn = Calendar.getInstance();
		// Starts from today's formatted string, so any time fields the format omits are dropped
		// from the start of the range.
		calConn.setTime(new Date(AppDataUtility.getTime(
				this.today, AppDataUtility.DEFAULT_DATE_FORMAT)));
		long tdate = calConn.getTimeInMillis();
		
		// 一星期的范围
		calConn.add(Calendar.DATE, 7);
		// Both bounds are inclusive, so an event starting exactly seven days after the start is
		// still returned.
		long edate = calConn.getTimeInMillis();
		
		ContentResolver cr = this.context.getContentResolver();
		// The visibility column is "visible" from API 14 and "selected" before that; rows are
		// sorted by start time, ascending. The caller owns the returned cursor and closes it.
		Cursor cursor = cr.query(this.calUri, cal_projection, 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "visible" : "selected") + "= ? and " + START_DT + " >= ? " +
				"and " + START_DT + " <= ? ", new String[]{"1", String.valueOf(tdate), 
				String.valueOf(edate)}, START_DT + " asc ");
		
		return cursor;
	}
	
	public String getToday(){
		return this.today;
	}
	
	public void openCanendarActivity(Cursor cursor){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setData(Uri.parse ("content://com.android.calendar/time/"));  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.context.startActivity(intent);
		}catch(ActivityNotFoundException ex){
			Logger.getLogger().writeException("Schedule", ex);
		}
	}
	
	public void openCanendarActivity(){
		try{
        	// Asks the calendar's day screen to open at the reference time set by update; if that
        	// activity is absent, the error is only logged.
        	Intent intent = new Intent(Intent.ACTION_EDIT);
        	intent.putExtra("beginTime", this.cal.getTimeInMillis());
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        			| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	intent.setClassName("com.android.calendar", "com.android.calendar.DayActivity");
        	this.context.startActivity(intent);
        }catch(ActivityNotFoundException e){
        	Logger.getLogger().writeException("Schedule", e);
        }
	}
}
