/*
 * A LinearLayout that shows one stored push message and offers a delete button and an
 * add-to-calendar button. setDetailData reads the cursor's current row and records its id. For
 * type "T" rows it also records the schedule fields, which the schedule button later passes to
 * SchedulerAccessor. The delete button asks for confirmation, then deletes currentId through the
 * shared PushMessageMgr and calls the callback set by addAfterDeletePushMessage. setDetailData
 * closes every cursor it receives.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sz.fspmobile.api.SchedulerAccessor;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

import org.json.JSONObject;

/**
 * 푸시 메시지 디테일뷰로 사용 할 수 있음.<BR>
 * 커서 데이타 셋팅에 따라 내용 표시
 */
public class PushMessageDetailView extends LinearLayout {

    /**
     * 현재 표시 중인 데이타 ID
     */
    protected long currentId = -1;
    
    /**
     * Shared manager, used both for deleting rows and for formatting stored time strings for
     * display.
     */
    protected PushMessageMgr pushMsgDb = null;

    /**
     * Values from the last row shown, read by the schedule button's click handler. The date and
     * location fields are refreshed only for type "T" rows, and the button is shown only for those
     * rows.
     */
    private String title = null;
    private String startDt = null;
    private String endDt = null;
    private String loc = null;
    
    private ImageView imgPushMsgType = null;
    private TextView txtSendName = null;
    private TextView txtReceTime = null;
    private TextView txtMsg = null;
    private ImageView imgAddSchedule = null;
    
    private LinearLayout addScheduleLayout = null;
    private TextView txtStartDt = null;
    private TextView txtEndDt = null;
    private TextView txtLoc = null;
    
    /**
     * Holds at most one callback, and each call to addAfterDeletePushMessage replaces it.
     */
    private AfterDeletePushMessage callbackDelete = null;
    
    private SchedulerAccessor scheduler = null;
    
    /**
     * 삭제 후 처리 콜백
     */
    public interface AfterDeletePushMessage {
    	/**
    	 * Runs only after the user confirms and the row has been deleted.
    	 */
    	public void onAfterDelete();
    }

    public PushMessageDetailView(Context context) {
        // Delegates so that both constructors end up in init().
        this(context, null);
    }

    public PushMessageDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     *  뷰 생성 모듈
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourceHelper resHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
        // The layout is looked up by resource name at runtime, not through a generated R constant.
        int layoutID = resHelper.getLayoutId("push_msg_detail");
        // Clearing first means the view holds one inflated copy even if init ran on a populated
        // layout.
        removeAllViews(); // 모든 뷰 삭제
        addView(inflater.inflate(layoutID, this, false)); // 뷰 추가

        // DB 관리 모듈 생성
		pushMsgDb = PushMessageMgr.getSharedInstance();      
        
		// Each child view is found by name through ResourceHelper after inflation, so these
		// lookups must come after addView.
		this.imgPushMsgType = (ImageView) this.findViewById(resHelper.getItemId("pushMsgType")); 
		this.txtSendName = (TextView) this.findViewById(resHelper.getItemId("sendName")); 
		this.txtReceTime = (TextView) this.findViewById(resHelper.getItemId("recvTime")); 
		this.txtMsg = (TextView) this.findViewById(resHelper.getItemId("msg"));
		this.imgAddSchedule = (ImageView) this.findViewById(resHelper.getItemId("imgAddSchedule"));
		this.addScheduleLayout = (LinearLayout) this.findViewById(resHelper.getItemId("addScheduleLayout"));
		
		this.txtStartDt = (TextView) this.findViewById(resHelper.getItemId("txtStartDt"));
		this.txtEndDt = (TextView) this.findViewById(resHelper.getItemId("txtEndDt"));
		this.txtLoc = (TextView) this.findViewById(resHelper.getItemId("txtLoc"));
		
		Context context = this.getContext();
        // 일정등록 모듈 생성        
        this.scheduler = new SchedulerAccessor(context, AppConfig.getSharedInstance().getFSPLogger());        
        
        // The delete button is optional in the layout and is wired only when found.
        ImageView imgDel = (ImageView) this.findViewById(resHelper.getItemId("imgDelete"));
        // 삭제 버튼 표시
        if( imgDel != null ) {        
        	imgDel.setImageDrawable(AppHelper.makeDrawList(context.getResources(), "push_msg_btn_delete"));

        	imgDel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	String msg = Logger.getLogger().getMessage("FMACT00016");
                	
                	DialogHelper.confirm(context, msg, new DialogInterface.OnClickListener() {		
						public void onClick(DialogInterface dialog, int which) {							
							// Uses currentId as it is when the user confirms. That is -1 if no row
							// is shown.
							pushMsgDb.delete(currentId);
							
							if( callbackDelete != null ) {
								callbackDelete.onAfterDelete();
							}
						}
					});
                }
            });
        }
        
        // 스케줄등록 버튼 표시
        if( imgAddSchedule != null ) {        	
        	imgAddSchedule.setImageDrawable(AppHelper.makeDrawList(context.getResources(), "push_msg_btn_schedule"));

        	imgAddSchedule.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	// The dateFormat option lets the scheduler parse start_dt and end_dt as
                	// 12-digit year-month-day-hour-minute strings.
                	JSONObject vevent = new JSONObject();
                	JSONObject option = new JSONObject();
                	try {
                		// 스케줄에 등록할 데이터 설정
                		option.put("dateFormat", "yyyyMMddHHmm");
                		vevent.put("title", title);
                		vevent.put("dtstart", startDt);
                		vevent.put("dtend", endDt);
                		vevent.put("eventLocation", loc);
                		
                		// The success alert appears only for a non-negative save result. A
                		// negative result shows nothing, and an exception only prints a stack
                		// trace.
                		if( scheduler.save(vevent, option) >= 0 ) {
                			String msg = Logger.getLogger().getMessage("FMACT00017");
                			DialogHelper.alert(context, msg);
                			
                		}
                	} catch( Exception e ) {
                		e.printStackTrace();
                	}
                }
            });
        }
    }    
    
    /**
     * 삭제 핸들러 등록
     * @param callback 삭제 콜백
     */
    public void addAfterDeletePushMessage(AfterDeletePushMessage callback) {
    	this.callbackDelete = callback;
    }

    /**
     *  커서 값에 따라 정보 업데이트
     * @param cursor 커서
     */
    public void setDetailData(Cursor cursor) {
    	// Looked up on each call because drawable ids are resolved by name below.
    	ResourceHelper resHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		// 일단 일정등록 아이콘 숨김
		this.imgAddSchedule.setVisibility(View.GONE);
		// Reset first so that a row that is not type "T" never shows the previous row's schedule
		// part.
		this.addScheduleLayout.setVisibility(View.GONE);
		this.currentId = -1;
		
		if( cursor != null && cursor.getCount() > 0 ) {
			// Reads the cursor's current position without moving it, so the caller must already
			// have positioned it on the wanted row.
			this.currentId = cursor.getLong(cursor.getColumnIndex("_id"));
			
			this.txtReceTime.setText( pushMsgDb.getDisplayCreateTime( cursor.getString( cursor.getColumnIndex("recv_time") ) ) );
			
			this.title = cursor.getString( cursor.getColumnIndex("title") );
			
			String sendName = cursor.getString( cursor.getColumnIndex("create_nm") );
			// Sender and title are joined with " : " only when both are non-empty. For example,
			// "Sales" and "Meeting" give "Sales : Meeting", while only "Meeting" gives "Meeting".
			StringBuffer sBuf = new StringBuffer("");
			
			if( sendName != null && sendName.equals("") == false ) {
				sBuf.append(sendName);
			}
			
			if( title != null && title.equals("") == false ) {
				if( sBuf.length() > 0) {
					sBuf.append(" : ");
				}
				sBuf.append(title);
			}
			
			this.txtSendName.setText( sBuf.toString() );
			
			String message = cursor.getString( cursor.getColumnIndex("msg") );
			
			if( message != null ) {
				// The stored message body is rendered as HTML markup.
				Spanned spanned = Html.fromHtml(message);
				this.txtMsg.setText(spanned);
			} else {
				this.txtMsg.setText("");
			}
			
			String msgType = cursor.getString( cursor.getColumnIndex("msg_type") );
			
			if( msgType == null ) {
				// A missing type is treated as "N" so that a drawable name can still be built.
				msgType = "N";
			}
			
			// A type "T" gives the drawable name fsp_push_msg_type_s_t, and the case of the type
			// does not matter.
			String msgTypeName = "fsp_push_msg_type_s_" + msgType.toLowerCase();
			this.imgPushMsgType.setImageResource( resHelper.getDrawableId(msgTypeName) );
			
			if( msgType.equalsIgnoreCase("T") ) {
				this.imgAddSchedule.setVisibility(View.VISIBLE);
				this.addScheduleLayout.setVisibility(View.VISIBLE);
				
				this.loc = cursor.getString( cursor.getColumnIndex("loc") );
				this.startDt = cursor.getString( cursor.getColumnIndex("start_dt") );
				this.endDt = cursor.getString( cursor.getColumnIndex("end_dt") );

				// Start and end go through the same display formatter as the receive time.
				this.txtStartDt.setText( pushMsgDb.getDisplayCreateTime( this.startDt ) );
				this.txtEndDt.setText( pushMsgDb.getDisplayCreateTime( this.endDt ) );
				
				this.txtLoc.setText( this.loc );
			}
		} else {
			// An empty or null cursor clears the texts but leaves the type icon unchanged.
			this.txtSendName.setText("");
			this.txtReceTime.setText("");
			this.txtMsg.setText("");
		}
		
		if( cursor != null ) {
			// The view closes the cursor in all cases, so the caller must not use it again after
			// this call.
			cursor.close();
		}
	}
    
    /**
     * 현재 표시하고 있는 ID 를 반환함
     * @return 푸시 메시지 ID 
     */
    public long getID() {
    	// Returns -1 when no row is shown.
    	return this.currentId;
    }
    
}
