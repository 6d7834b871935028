/*
 * Shows the state of a pending device registration and lets the user poll the server for it.
 * onCreate reads the current status from the global state to set the info text and decide whether
 * the confirm button is usable. Pressing confirm sends the stored request number through
 * DeviceRequestStatusHelper, which reports back through MyHandler. The handler shows a waiting
 * dialog when the request starts and hides it at the end or on error. It then maps the returned
 * status code to a message, a disabled button or a move to the intro page.
 */
package com.sz.fspmobile.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.net.DeviceRequestStatusHelper;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

public class DeviceRequestStatusActivity extends BaseActivity {

	//业务画面名
	private static final String LAYOUT_ID = "device_request_status";
	
	private View btnConfirm = null;
	private View btnClose = null;

	/**
	 * Created at the end of onCreate and given to each DeviceRequestStatusHelper; as a Handler
	 * built with the default constructor, it runs handleMessage on the UI thread that created it.
	 */
	private Handler handler = null;
	private TextView txtResult = null;
	
	@Override
	protected String getLayoutID(){
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper resMgr = getGlobal().getResourceHelper();
		
		btnConfirm = findViewById(resMgr.getItemId("btnReqConfirm"));
		btnClose = findViewById(resMgr.getItemId("btnReqClose"));
		
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressBack();
				}
			});
		}
		
		if (btnConfirm != null) {
			btnConfirm.setOnClickListener(new RequestOnClick());
		}
		
		TextView txt = (TextView) findViewById(resMgr.getItemId("txtReqInfo"));
		if (txt != null) {
			String status = getGlobal().getDeviceStatus();
			
			// Status "Q" keeps the layout's default text and leaves confirm enabled. "R" shows
			// FMSVC00021 and disables confirm. Any other value disables confirm without changing
			// the text.
			if (status.equals("Q")) {
			} else if (status.equals("R")) {
				txt.setText(getLogger().getMessage("FMSVC00021"));
				btnConfirm.setEnabled(false);
			} else {
				btnConfirm.setEnabled(false);
			}
		}
		
		txtResult = (TextView) findViewById(resMgr.getItemId("txtResult"));
		
		
		handler = new MyHandler();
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
			String no = UserConfig.getSharedInstance().getDeviceRequestNo();
			// Without a stored request number nothing is sent and the user gets no feedback.
			if (AppDataUtility.isNull(no)) {
				return;
			}
			new DeviceRequestStatusHelper(handler).send(
					AppConfig.getSharedInstance().getDeviceRequestStatusURL(),
					HttpMessageHelper.getDeviceRequestStatusMessage(no));
		}
	}

	//通信结果处理
	private class MyHandler extends Handler{
		/**
		 * Created on the first start message and reused for every later request from this
		 * activity.
		 */
		private Dialog wating = null;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			//通信中：显示等待对话框
			case AppHelper.MSG_HTTP_START_REQUEST:
				if (wating == null) {
					wating = DialogHelper.getWaitingDialog(DeviceRequestStatusActivity.this);
				}
				wating.show();
				break;
			
			//接收成功
			case AppHelper.MSG_HTTP_END_REQUEST:
				if (wating != null && wating.isShowing()) {
					// Dismiss failures are swallowed so the status handling below still runs.
					try {
						wating.dismiss();
					} catch (Exception ex) {}
				}
				
				UserConfig cfg = UserConfig.getSharedInstance();
				String status = msg.getData().getString("STAT");
				// A missing or empty STAT shows FMSVC00024. "R" and "Q" update txtResult, and "R"
				// also disables confirm. Any other status moves to the intro page, but only when a
				// device ID is already stored.
				if (status == null || status.equals("")) {
					DialogHelper.alert(
							DeviceRequestStatusActivity.this, 
							getLogger().getMessage("FMSVC00024"));
				} else if (status.equals("R")) {
					if (txtResult != null) {
						txtResult.setText(getLogger().getMessage("FMSVC00021"));
					}
					btnConfirm.setEnabled(false);
				} else if (status.equals("Q")) {
					if (txtResult != null) {
						txtResult.setText(getLogger().getMessage("FMSVC00023"));
					}
				} else {
					if (!cfg.getDeviceID().equals("")) {
						AppHelper.moveToIntroPage(DeviceRequestStatusActivity.this);
					}
				}
				break;
				
			//接收失败
			case AppHelper.MSG_HTTP_ERROR_REQUEST:
				if (wating != null && wating.isShowing()) {
					try {
						wating.dismiss();
					} catch (Exception ex) {}
				}
				// The error text is taken from the MSG entry of the message's data bundle.
				DialogHelper.alert(DeviceRequestStatusActivity.this, 
						msg.getData().getString("MSG"));
				break;
			}
			
			
		}
	}
}
