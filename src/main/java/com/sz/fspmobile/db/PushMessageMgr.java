package com.sz.fspmobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.DefaultRequestHelper;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.JSONHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * PUSH메시지 관리
 */
public class PushMessageMgr implements Disposable{
	public static final String TABLE_NAME = "sz_msg";
	public static final String COL_ID = "_id";
	public static final String COL_MSG_ID = "msg_id";
	public static final String COL_MSG_TYPE = "msg_type";
	public static final String COL_LOGGING_YN = "logging_yn";
	public static final String COL_CONFIRM_YN = "confirm_yn";
	public static final String COL_MSG = "msg";
	public static final String COL_MSG_DTL = "msg_dtl";
	public static final String COL_CREATE_ID = "create_id";
	public static final String COL_CREATE_NM = "create_nm";
	public static final String COL_RECV_TIME = "recv_time";
	public static final String COL_READ_YN = "read_yn";
	public static final String COL_READ_TIME = "read_time";
	
	public static final String COL_START_DT = "start_dt";
	public static final String COL_END_DT = "end_dt";
	public static final String COL_LOC = "loc";
	public static final String COL_TITLE = "title";
	
	public static final String MSG_TYPE_TODO = "T";
	public static final String MSG_TYPE_NOTICE = "O";
	public static final String MSG_TYPE_NORMAL = "N";
	public static final String MSG_TYPE_URGENT = "U" ;
	
    public static final String [] displayColumns = {
        COL_ID,
        COL_MSG_ID,
        COL_MSG_TYPE,
        COL_LOGGING_YN, 
        COL_CONFIRM_YN, 
        COL_TITLE,
        COL_CREATE_NM,  
        COL_READ_YN,
        COL_RECV_TIME, 
        COL_READ_TIME
    };
	
    public static final String [] allColumns = {
        COL_ID,
        COL_MSG_ID,
        COL_MSG_TYPE,
        COL_LOGGING_YN, 
        COL_CONFIRM_YN, 
        COL_TITLE,        
        COL_MSG,     
        COL_CREATE_NM,   
        COL_READ_YN,
        COL_RECV_TIME, 
        COL_READ_TIME, 
        COL_START_DT, 
        COL_END_DT, 
        COL_LOC,        
        COL_MSG_DTL
    };
    
	private static PushMessageMgr sharedInstance = null;
	private static int newMessageCount = 0;
	
	static public String selectMessageID = null;	
	
	public static PushMessageMgr getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new PushMessageMgr();
			// Registering with the application lets dispose() clear this instance. The next call
			// then builds a fresh one and recounts unread rows.
			FSPGlobalApplication.getGlobalApplicationContext().addResource(sharedInstance);
		}		
		return sharedInstance;
	}
	
	public static int getNewPushCount() {
		// This runs the constructor first, so the counter is loaded from the table before it is
		// read.
		getSharedInstance();
		return newMessageCount;
	}

    public static void updateNewPushCount(int count) {
        // The instance is created before the overwrite, so a later first construction cannot
        // replace this value with the table count.
        getSharedInstance();
        newMessageCount = count;
    }
	private String displayDateFormat = "yyyy/MM/dd HH:mm";
	
	private PushMessageMgr() {
		FSPGlobalApplication app = FSPGlobalApplication.getGlobalApplicationContext();
		
		int dateFormatStringID = app.getResourceHelper().getStringId("fsp_msgDateFormat");
		// A negative id means the resource is absent, so the default display format is kept.
		if (dateFormatStringID >= 0) {
			displayDateFormat = app.getResources().getString(dateFormatStringID);
		}
		
		getRealNewPushCount();
	}
	
	public DatabaseAdapter getDatabase() {
		return DatabaseAdapter.getSharedInstance();
	}
	
	// Push수신에 따른 테이블 레코드 생성
	public long insertByNotification(String pushMessageIdentifier) {
		Cursor c = getDatabase().getDatabase().query(TABLE_NAME, new String[]{COL_ID, COL_MSG_ID, COL_MSG_TYPE}, COL_MSG_ID + "= ? ", new String[]{pushMessageIdentifier}, null, null, null);
		
		// An msg_id that already exists once returns -2 and adds no row.
		if (c.getCount() == 1) {
			c.close();
			return -2;
		}
		
		c.close();
		newMessageCount++;
		
		ContentValues values = new ContentValues();
		values.put(COL_MSG_ID,  pushMessageIdentifier);
		values.put(COL_READ_YN,  "N");
		values.put(COL_RECV_TIME, AppDataUtility.getDateTimeString("yyyyMMddHHmmss"));
		
		long id= getDatabase().getDatabase().insert(TABLE_NAME, null, values);
		return id;
	}
	
    public long insert(JSONObject pushObject) {
        if (pushObject == null) {
            return -1;
        }
        
        ContentValues values = new ContentValues();
        
        // msg_id
        String pushID = JSONHelper.getJSONValue(pushObject, "MessageID");
        values.put(COL_MSG_ID,  pushID);
        
        // msg
        JSONObject pushMsgObject = JSONHelper.getJSONObject(pushObject, "Message");   
        
    	if( pushMsgObject != null  ) {
        	
    		String title	= JSONHelper.getJSONValue(pushMsgObject, "Title", "");
        	String body		= JSONHelper.getJSONValue(pushMsgObject, "Body", "");  

    		String startDt	= JSONHelper.getJSONValue(pushMsgObject, "StDt", "");
	    	String endDt	= JSONHelper.getJSONValue(pushMsgObject, "EndDt", "");
	    	String loc		= JSONHelper.getJSONValue(pushMsgObject, "Loc", "");
        	
        	values.put(COL_MSG,  body);
        	values.put(COL_TITLE,  title);     
        	values.put(COL_START_DT,  startDt);  
        	values.put(COL_END_DT,  endDt);  
        	values.put(COL_LOC,  loc);  
        	
        } else {
        	// When Message is not a JSON object, its plain value is stored as both body and title.
        	String message = JSONHelper.getJSONValue(pushObject, "Message");
        	values.put(COL_MSG, message);
        	values.put(COL_TITLE, message);        	
        }
        
        // Missing type and flags default to N, and a missing detail type defaults to "".
        values.put(COL_MSG_TYPE,  JSONHelper.getJSONValue(pushObject, "MsgType", "N"));
        values.put(COL_CONFIRM_YN,  JSONHelper.getJSONValue(pushObject, "ConfirmYN", "N"));
        values.put(COL_LOGGING_YN,  JSONHelper.getJSONValue(pushObject, "LoggingYN", "N"));        
        values.put(COL_MSG_DTL,  JSONHelper.getJSONValue(pushObject, "MsgDtlType", ""));
        
        values.put(COL_CREATE_ID,  JSONHelper.getJSONValue(pushObject, "FromUserID"));
        values.put(COL_CREATE_NM, JSONHelper.getJSONValue(pushObject, "FromUserNm"));
        
        values.put(COL_READ_YN,  "N");
        values.put(COL_RECV_TIME, AppDataUtility.getDateTimeString("yyyyMMddHHmmss"));
        
        newMessageCount++;
        
        try {
            return getDatabase().getDatabase().insert(TABLE_NAME, null, values);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // 0 means the insert threw. -1 is returned for null input.
        return 0;
    }
    
	public long insertIfNotExist(JSONObject pushObject) {
		if (pushObject == null) {
			return -1;
		}

		String pushMessageIdentifier = JSONHelper.getJSONValue(pushObject, "MSG_ID");
		
		if (pushMessageIdentifier == null || pushMessageIdentifier.equals("")) {
			return -1;
		}
		
		Cursor c = getDatabase().getDatabase().query(TABLE_NAME, new String[]{COL_ID, COL_MSG_ID, COL_MSG_TYPE}, COL_MSG_ID + "= ? ", new String[]{pushMessageIdentifier}, null, null, null);

		long recordID = -1;

		// A row whose msg_type is still empty is treated as a placeholder and is filled in by
		// update below. insertByNotification creates such rows, since it stores only msg_id,
		// read_yn and recv_time. A row that already has a type returns -1.
		if (c.moveToFirst()) {
			String msgType = c.getString(c.getColumnIndex(COL_MSG_TYPE));

			if (msgType != null && !msgType.equals("")) {
				// 테이블에 존재하는 케이스
				c.close();
				return -1;
			} 

			recordID = c.getLong(c.getColumnIndex(COL_ID));
		}

		c.close();

		ContentValues values = new ContentValues();

		// msg_id
		values.put(COL_MSG_ID,  pushMessageIdentifier);

		// msg info
		JSONObject pushMsgObject = JSONHelper.getJSONObject(pushObject, "MSG");   

		if( pushMsgObject != null  ) {

			String title		= JSONHelper.getJSONValue(pushMsgObject, "Title", "");
			String body			= JSONHelper.getJSONValue(pushMsgObject, "Body", "");

			String startDt	= JSONHelper.getJSONValue(pushMsgObject, "StDt", "");
	    	String endDt	= JSONHelper.getJSONValue(pushMsgObject, "EndDt", "");
	    	
	    	String loc		= JSONHelper.getJSONValue(pushMsgObject, "Loc", "");
		
			values.put(COL_MSG,  body);
			values.put(COL_TITLE,  title);  
			values.put(COL_START_DT,  startDt);
			values.put(COL_END_DT,  endDt);  
			values.put(COL_LOC,  loc);  
			
		} else {
			String message = JSONHelper.getJSONValue(pushObject, "MSG");
			values.put(COL_MSG, message);
			values.put(COL_TITLE, message);
		}

		values.put(COL_MSG_TYPE,  JSONHelper.getJSONValue(pushObject, "MSG_TYPE", "N"));
		values.put(COL_CONFIRM_YN,  JSONHelper.getJSONValue(pushObject, "CONFIRM_YN", "N"));
		values.put(COL_LOGGING_YN,  JSONHelper.getJSONValue(pushObject, "LOGGING_YN", "N"));        
		values.put(COL_MSG_DTL,  JSONHelper.getJSONValue(pushObject, "MSG_DTL", ""));

		values.put(COL_CREATE_ID,  JSONHelper.getJSONValue(pushObject, "CREATE_ID"));
		values.put(COL_CREATE_NM, JSONHelper.getJSONValue(pushObject, "CREATE_NM"));

		values.put(COL_READ_YN,  "N");
		// The server-supplied PUSH_TIME is used when present. Otherwise the receive time is the
		// current local time.
		values.put(COL_RECV_TIME, JSONHelper.getJSONValue(pushObject, "PUSH_TIME", AppDataUtility.getDateTimeString("yyyyMMddHHmmss")));

		// recordID stays -1 unless a placeholder row was found. In that case the existing row is
		// updated and the number of changed rows is returned instead of a new id.
		if (recordID >= 0) {
			return getDatabase().getDatabase().update(TABLE_NAME, values, "_id=" + recordID, null );	
		}

		long id= getDatabase().getDatabase().insert(TABLE_NAME, null, values);
		return id;
	}
	
	public boolean delete(long id) {
		// Negative ids return false without touching the table.
		if (id < 0) {
			return false;
		}
		
		boolean result = (getDatabase().getDatabase().delete(TABLE_NAME, COL_ID + "=" + id, null)) > 0;
		return result;
	}
	
	public boolean updateReadStatus(long id) {
		ContentValues values = new ContentValues();
		values.put(COL_READ_YN, "Y");
		values.put(COL_READ_TIME, AppDataUtility.getDateTimeString("yyyyMMddHHmmss"));
		
		// The counter change is also pushed to AppHelper.setPushCount.
		newMessageCount--;
		AppHelper.setPushCount(newMessageCount);
		
		return (getDatabase().getDatabase().update(TABLE_NAME, values, COL_ID + "=" + id, null)) > 0;
	}
	
	public Cursor updateAndRead(long id, Context context, Handler handler) {
		Cursor c = select(id);
		
		// Returns null when no row has this id. Otherwise the caller owns the returned cursor,
		// positioned on the row, and must close it.
		if (c.getCount() <= 0) {
			c.close();
			return null;
		}
		
		c.moveToFirst();
		String readYN = c.getString(c.getColumnIndex(COL_READ_YN));
		
		// The read status and the confirmation are handled only on the first read of an unread
		// message.
		if (!readYN.equals("Y")) {
			updateReadStatus(id);
			
			// PUSH메시지 확인 메시지 전문 전송(확인여부 Y)
			String confirmYN = c.getString(c.getColumnIndex(COL_CONFIRM_YN));
			
			if (confirmYN != null && confirmYN.equals("Y")) {
				// The confirmation request runs on its own thread and reports to a handler of its own:
				// the screen's handler reads 90/91/92 as its list request. It is sent only when
				// confirm_yn is Y.
				DefaultRequestHelper rq = new DefaultRequestHelper(new Handler());
				rq.send(FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getPushConfirmMsgUrl(), HttpMessageHelper.getPushConfirmMessage(c.getString(c.getColumnIndex(COL_MSG_ID))));
			}
		}
		
		return c;
	}
	
	public int getRealNewPushCount() {
		int count = 0;
		try {
		    
			Cursor c = queryNewPushData();
			count = c.getCount();
			c.close();
		    
		} catch (Exception e) {
			Logger.getLogger().write("FMSVC00009", "PushMessageMgr#getRealNewPushCount()" ,e);
		}
	    return count;
	}
	
	public Cursor queryNewPushData() {
		Cursor c = DatabaseAdapter.getSharedInstance().getDatabase().query(
				TABLE_NAME, 
				displayColumns, 					
				"read_yn= ? ", 
				new String[] { "N" }, 
				null, null, 
				"recv_time desc");
		
		// Reading unread rows also resets the in-memory counter to the real unread total. The
		// constructor relies on this to start in sync with the table.
		newMessageCount = c.getCount();
		
		return c;
	}
	
	
	public Cursor queryPushData() {
		
		Cursor c = DatabaseAdapter.getSharedInstance().getDatabase().query(
				TABLE_NAME, 
				displayColumns, 
				null, 
				null, 
				null, 
				null, 
				"read_yn asc,recv_time desc");
		
		return c;
	}
	
	public Cursor queryPushDataForRead() {
		Cursor c = DatabaseAdapter.getSharedInstance().getDatabase().query(
				TABLE_NAME, 
				displayColumns, 
				"read_yn= ? ", 
				new String[] { "Y" }, 
				null, null, 
				"recv_time desc");
		return c;
	}
	
	public int deleteAllPushDataForRead() {
		int result = DatabaseAdapter.getSharedInstance().getDatabase().delete(
				TABLE_NAME, 
				"read_yn= ? ", 
				new String[] { "Y" });
		return result;
	}
	
	public int deletePushData(ArrayList<String> ids) {
		StringBuffer where = new StringBuffer();
		String [] whereArgs = new String[ids.size()];
		
		where.append(COL_ID).append(" IN ( ");
		
		// Each id gets one bound placeholder. For example, three ids give _id IN ( ? , ? , ? ).
		for (int ii = 0; ii < ids.size(); ii++) {
			whereArgs[ii] = ids.get(ii);
			
			if (ii > 0) {
				where.append(",");
			}
			where.append(" ? ");
		}
		
		where.append(" ) ");

		int result = DatabaseAdapter.getSharedInstance().getDatabase().delete(
				TABLE_NAME, 
				where.toString(), 
				whereArgs);
		
		return result;
	}

	public Cursor queryPushData(String contents, ArrayList<String> msgTypeList) {
		StringBuffer where = new StringBuffer();
		String [] whereArgs = null;
		
		if (msgTypeList != null && msgTypeList.size() > 0) {
			where.append(PushMessageMgr.COL_MSG_TYPE).append(" IN (");
			// The argument array gets one extra slot when contents is present, so the LIKE value
			// always goes in the last index. For example, types [T, O] plus contents give a length
			// of 3, with contents at index 2.
			whereArgs = new String[msgTypeList.size() +  (AppDataUtility.isNotNull(contents) ? 1:0)];
			
			for (int ii = 0; ii < msgTypeList.size(); ii++) {
				whereArgs[ii] = msgTypeList.get(ii);
				
				if (ii > 0) {
					where.append(",");
				}
				where.append("?");
			}
			
			where.append(" ) ");
		}
		
		if (AppDataUtility.isNotNull(contents)) {
			if (msgTypeList != null && msgTypeList.size() > 0) {
				where.append(" AND ");
			} else {
				// With no type filter the array holds only the contents value. With neither filter
				// the selection is empty and every row is returned.
				whereArgs = new String[1];
			}
			where.append(PushMessageMgr.COL_TITLE).append(" LIKE '%' || ? || '%' ");
			whereArgs[whereArgs.length - 1] = contents;
		}
		
		Cursor c = DatabaseAdapter.getSharedInstance().getDatabase().query(
				TABLE_NAME, 
				displayColumns, 
				where.toString(), 
				whereArgs, 
				null, 
				null, 
				"read_yn asc,recv_time desc");
		
		return c;
	}

	public Cursor select(long id) {
		Cursor c = getDatabase().getDatabase().query(TABLE_NAME,  allColumns, COL_ID + "= ? ", new String[]{String.valueOf(id)}, null, null, null);
		
		return c;
	}
	
	public long getId(String pushMessageIdentifier) {
		Cursor c = getDatabase().getDatabase().query(TABLE_NAME, new String[]{COL_ID}, COL_MSG_ID + "= ? ", new String[]{String.valueOf(pushMessageIdentifier)}, null, null, null);
		
		long id = -1;
		// An id is returned only for exactly one match. Zero or several matches give -1.
		if (c.getCount() == 1) {
			c.moveToFirst();
			id = c.getLong(0);
		}
		
		c.close();
		
		return id;
	}
	
	public String getDisplayCreateTime(String createTime) {
		String result = "";

		// Only yyyyMMddHHmm (12 chars) or longer values are formatted. 12-char values get "00"
		// seconds appended to match the 14-char pattern. Shorter or null input gives "".
		if (createTime != null && createTime.length() >= 12) {
			if (createTime.length() == 12) {
				createTime += "00";
			}

			result = AppDataUtility.getDateTimeString("yyyyMMddHHmmss", this.displayDateFormat, createTime);
		}

		return result;
	}
	
	public void dispose() {
		sharedInstance = null;
	}
}
