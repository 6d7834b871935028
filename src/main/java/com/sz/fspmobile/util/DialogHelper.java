package com.sz.fspmobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;

import com.sz.fspmobile.app.FSPGlobalApplication;

/**
 * @file DialogHelper.java
 * @brief
 *  각종 다이얼로그들을 쉽게 사용하기 위한 생성 헬퍼
 */
public class DialogHelper {
	
	/**
	 * @nickname 대기 다이얼로그
	 * @description 대기 다이얼로그를 리턴한다. 메시지는 <code>fsp_wating</code> 문자열 리소스를 사용한다.
	 * @param context 컨텍스트
	 * @return 대기 다이얼로그
	 */
	public static Dialog getWaitingDialog(Context context) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		// The message comes from the "fsp_wating" string resource. The dialog is built
		// non-cancelable.
		return getWaitingDialog(context, false, context.getResources().getString(res.getStringId("fsp_wating")));
	}
	
	/**
	 * @nickname 대기 다이얼로그
	 * @description 대기 다이얼로그를 리턴한다.
	 * @param context 컨텍스트
	 * @param cancelable 다이얼로그를 직접 취소가 가능한지 여부
	 * @param text 다이얼로그에 표출될 문자열
	 * @return 대기 다이얼로그
	 */
	public static Dialog getWaitingDialog(Context context, boolean cancelable, String text) {
		// The dialog is only built, not shown. The caller owns show() and dismiss().
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(text);
		// With false, the back key does not cancel the dialog, so only the caller's dismiss()
		// closes it.
		dialog.setCancelable(cancelable);
		return dialog;
	}
	
	/**
	 * @nickname 확인 창
	 * @description TOBE 기본 확인 창을 생성하고 표출한다. 닫기 버튼을 클릭하면 엑티비티를 종료한다. 뒤로가기 버튼 막음
	 * @param activty 엑티비티
	 * @param text 다이얼로그에 표출될 문자열
	 */
	public static void alertExceptionAndClose(final Activity activty, String text) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activty);
		// Closing order is dismiss, then finish, then forceClose. Dismissing first takes the
		// dialog window down before its activity goes away.
		builder.setNegativeButton(res.getStringId("fsp_btn_alert_close"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activty.finish();
				FSPGlobalApplication.getGlobalApplicationContext().forceClose();
			}
		});
		// Consuming BACK leaves the close button as the only way to leave. That button always ends
		// the activity and the application.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Both the down and the up event of BACK are consumed. Every other key falls
				// through to default handling.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		// show() attaches a window to the given activity, so the activity must still be running.
		builder.show();
	}
	
	/**
	 * @nickname 확인 창
	 * @description 확인할 수만 있는 확인창이다. 닫기버튼을 클릭하면 관련 엑티비티를 종료한다. 뒤로가기 버튼 막음<br/>
	 * @param activty 엑티비티
	 * @param text 다이얼로그에 표출될 문자열
	 */
	public static void alertAndClose(final Activity activty, String text) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activty);
		// Same flow as alertExceptionAndClose: dismiss, finish the activity, then force the
		// application closed.
		builder.setNegativeButton(res.getStringId("fsp_btn_alert_close"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activty.finish();
				FSPGlobalApplication.getGlobalApplicationContext().forceClose();
			}
		});
		// Back is swallowed, so closing always goes through finish and forceClose.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		builder.show();
	}
	
	/**
	 * @nickname 확인창
	 * @description 확인할 수만 있는 확인창이다. 확인버튼 클릭 시 창닫기 기능만 있다.<br/>
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 */
	public static void alert(Context context, String text) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// No key listener is set, so the back key still cancels this dialog. In that case the
		// button listener does not run.
		builder.setPositiveButton(res.getStringId("fsp_btn_alert_close"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		builder.show();
	}
	
	
	/**
	 * @nickname 확인창
	 * @description 확인할 수만 있는 확인창이다. 확인버튼 클릭 시 창닫기 기능만 있다.<br/> 뒤로가기 버튼 막음
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 */
	public static void alert2(Context context, String text) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(res.getStringId("fsp_btn_alert_close"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Same as alert, except back is swallowed. The close button becomes the only exit.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		builder.show();
	}
	
	/**
	 * @nickname 확인창
	 * @description 확인할 수만 있는 확인창을 생성하고 표출한다. (닫기버튼 클릭 시 사용자가 지정한 클릭 핸들러가 작동한다.)<br/>
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnCancelListener 닫기버튼에 대한 클릭 핸들러
	 */
	public static void alert(Context context, String text, OnClickListener btnCancelListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The caller's listener is attached unchanged. Android dismisses an AlertDialog after any
		// button click, so a null listener still closes it.
		builder.setPositiveButton(res.getStringId("fsp_btn_alert_close"), btnCancelListener);
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		builder.show();
	}


	/**
	 * @nickname 확인창
	 * @description 확인할 수만 있는 확인창을 생성하고 표출한다. (닫기버튼 클릭 시 사용자가 지정한 클릭 핸들러가 작동한다.)<br/>
	 *              뒤로가기 버튼 막음
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnCancelListener 닫기버튼에 대한 클릭 핸들러
	 */
	public static void alert2(Context context, String text, OnClickListener btnCancelListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(res.getStringId("fsp_btn_alert_close"), btnCancelListener);
		// Back is blocked, so btnCancelListener runs on every close.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_alert"));
		builder.setMessage(text);
		builder.show();
	}
	
	/**
	 * @nickname 확인 창
	 * @description TOBE 기본 확인 창을 생성하고 표출한다. 확인 버튼을 클릭 시 엑티비티를 종료한다. 뒤로가기 버튼 막음
	 * @param activty 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 */
	public static void confirmAndClose(final Context activty, String text) {
		// Takes a Context rather than an Activity. Cancel only dismisses, while OK finishes the
		// context if it is an Activity and always forces the application closed.
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activty);
		builder.setNegativeButton(res.getStringId("fsp_btn_confirm_cancel"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(res.getStringId("fsp_btn_confirm_ok"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A non-Activity context has nothing to finish, but forceClose below still runs.
				if (activty instanceof Activity) {
					((Activity)activty).finish();
				}
				FSPGlobalApplication.getGlobalApplicationContext().forceClose();
			}
		});
		// Back is swallowed, so the user must pick cancel or OK.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_confirm"));
		builder.setMessage(text);
		builder.show();
	}
	
	
	/**
	 * @nickname 확인 창
	 * @description TOBE 기본 확인 창을 생성하고 표출한다. 확인 버튼을 클릭 시 사용자가 지정한 커스텀 핸들러가 동작한다.
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnOkListener 확인버튼에 대한 클릭 핸들러
	 */
	public static void confirm(Context context, String text, OnClickListener btnOkListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(res.getStringId("fsp_btn_confirm_cancel"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// btnOkListener runs on OK. Cancel only dismisses, and back cancels without calling either
		// listener.
		builder.setPositiveButton(res.getStringId("fsp_btn_confirm_ok"), btnOkListener);
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_confirm"));
		builder.setMessage(text);
		builder.show();
	}



	/**
	 * @nickname 확인 창
	 * @description TOBE 기본 확인 창을 생성하고 표출한다. 확인 버튼을 클릭 시 사용자가 지정한 커스텀 핸들러가 동작한다.
	 *              뒤로가기 버튼 막음
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnOkListener 확인버튼에 대한 클릭 핸들러
	 */
	public static void confirm2(Context context, String text, OnClickListener btnOkListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Cancel only dismisses. Together with the blocked back key, btnOkListener runs only when
		// OK is chosen.
		builder.setNegativeButton(res.getStringId("fsp_btn_confirm_cancel"), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(res.getStringId("fsp_btn_confirm_ok"), btnOkListener);
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_confirm"));
		builder.setMessage(text);
		builder.show();
	}
	
	/**
	 * @nickname 확인 창
	 * @description TOBE 확인 창을 생성하고 출력한다. (확인/취소 버튼 모두 사용자에 의해 지정되는 클릭 핸들러가 동작한다.)
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnOkListener 확인버튼에 대한 클릭 핸들러
	 * @param btnCancelListener 취소버튼에 대한 클릭 핸들러
	 */
	public static void confirm(Context context, String text, OnClickListener btnOkListener, OnClickListener btnCancelListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Both listeners come from the caller, and either may be null. Back still cancels without
		// calling them.
		builder.setNegativeButton(res.getStringId("fsp_btn_confirm_cancel"), btnCancelListener);
		builder.setPositiveButton(res.getStringId("fsp_btn_confirm_ok"), btnOkListener);
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_confirm"));
		builder.setMessage(text);
		builder.show();
	}
	

	/**
	 * @nickname 확인 창
	 * @description TOBE 확인 창을 생성하고 출력한다. (확인/취소 버튼 모두 사용자에 의해 지정되는 클릭 핸들러가 동작한다.)
	 *              뒤로가기 버튼 막음
	 * @param context 컨텍스트
	 * @param text 다이얼로그에 표출될 문자열
	 * @param btnOkListener 확인버튼에 대한 클릭 핸들러
	 * @param btnCancelListener 취소버튼에 대한 클릭 핸들러
	 */
	public static void confirm2(Context context, String text, OnClickListener btnOkListener, OnClickListener btnCancelListener) {
		ResourceHelper res = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(res.getStringId("fsp_btn_confirm_cancel"), btnCancelListener);
		builder.setPositiveButton(res.getStringId("fsp_btn_confirm_ok"), btnOkListener);
		// Back is swallowed, so exactly one of the two listeners runs per close.
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setIcon(res.getDrawableId("icon"));
		builder.setTitle(res.getStringId("fsp_pop_title_confirm"));
		builder.setMessage(text);
		builder.show();
	}	
}
