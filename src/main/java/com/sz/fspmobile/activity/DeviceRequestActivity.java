/*
 * Collects a user ID and password for a device registration request and hands them to a
 * DeviceRequest object that is built once at the end of onCreate. The user fields are shown, and
 * required, only when the configured device auth type is null or "U". For other types the click
 * passes whatever the fields hold. The cancel button and the back key both go through a
 * confirm-and-close dialog.
 */
package com.sz.fspmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

public class DeviceRequestActivity extends BaseActivity {

	//业务画面名
	private static final String LAYOUT_ID = "device_request";
	
	private View btnRequest = null;
	private View btnCancel = null;
	
	private EditText edUserID = null;
	private EditText edPwd = null;
	
	/**
	 * Assigned at the end of onCreate with this activity and the handler from getCompletedHandler.
	 * The request button's listener calls it, and clicks reach the listener only after onCreate
	 * has returned.
	 */
	private DeviceRequest request = null;
	
	@Override
	protected String getLayoutID(){
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper resMgr = getGlobal().getResourceHelper();
		
		// Prefills the mobile number from AppConfig; the field may be absent from the layout,
		// hence the null check.
		EditText edMobileNo = (EditText) findViewById(resMgr.getItemId("edMobileNo"));
		if (edMobileNo != null) {
			edMobileNo.setText(AppConfig.getSharedInstance().getPhoneNumber());
		}
		
		btnRequest = findViewById(resMgr.getItemId("btnReq"));
		btnCancel = findViewById(resMgr.getItemId("btnReqCancel"));
		
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressBack();
				}
			});
		}
		
		if (btnRequest != null) {
			btnRequest.setOnClickListener(new RequestOnClick());
		}
		
		edUserID = (EditText) findViewById(resMgr.getItemId("edUserID"));
		edPwd = (EditText) findViewById(resMgr.getItemId("edPwd"));
		
		AppConfig appconfig = AppConfig.getSharedInstance();
		// A null auth type is treated like "U", so the user block is shown by default;
		// RequestOnClick repeats the same test to decide whether the fields are validated.
		if (appconfig.getDeviceAuthType() == null 
				|| appconfig.getDeviceAuthType().equals("U")) {
			View layout = findViewById(resMgr.getItemId("layoutUser"));
			layout.setVisibility(View.VISIBLE);
		}
		
		btnRequest.setEnabled(true);
		
		request = new DeviceRequest(DeviceRequestActivity.this, getCompletedHandler());
	}

	/**
	 * Returns null here; a subclass can override it to give DeviceRequest a handler, because
	 * onCreate reads it when building the request.
	 */
	protected Handler getCompletedHandler() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void pressBack(){
		DialogHelper.confirmAndClose(
				this, getLogger().getMessage("FMSVC00013"));
	}
	
	//按钮操作
	private class RequestOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			final String userId = edUserID.getText().toString();
			final String pwd = edPwd.getText().toString();
			
			Activity activity = DeviceRequestActivity.this;
			Logger logger = getLogger();
			
			String deviceAuthType = AppConfig.getSharedInstance().getDeviceAuthType();
			if (deviceAuthType == null 
					|| deviceAuthType.equals("U")) {
				// The user ID is checked before the password, so with both empty only the user-ID
				// message appears. Each alert returns without sending.
				if (AppDataUtility.isNull(userId)) {
					DialogHelper.alert(activity, logger.getMessage("FMACT00003"));
					return;
				}
				if (AppDataUtility.isNull(pwd)) {
					DialogHelper.alert(activity, logger.getMessage("FMACT00001"));
					return;
				}
			}
			
			// For auth types other than "U" the fields are hidden but still read, so empty strings
			// can be passed on.
			request.startDeviceRequest(userId, pwd);
		}
	}
}
