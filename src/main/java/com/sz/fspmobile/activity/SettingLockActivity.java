/*
 * Edits the screen-lock settings: an on/off flag, a timeout shown as minutes and seconds, and a
 * password entered twice. onCreate wires plus and minus buttons that step the read-only minute and
 * second fields. It also wires a checkbox whose state enables or disables those buttons and the
 * password fields through checkYn. onResume fills every control from UserConfig. Pressing back
 * runs isSave, which checks the input, writes it to UserConfig and starts the screen-lock service;
 * the screen closes only when isSave returns true.
 */
package com.sz.fspmobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

public class SettingLockActivity extends BaseActivity {

	private static final String LAYOUT_ID = "setting_screenlock";
	private ImageButton btnMinUp = null;
	private ImageButton btnMinDown = null;
	private ImageButton btnSecUp = null;
	private ImageButton btnSecDown = null;
	private EditText edMin = null;
	private EditText edSec = null;
	private EditText edPwd = null;
	private EditText edPwdConfirm = null;
	
	private UserConfig userConfig = null;
	private CheckBox chkLock = null;
	
	@Override
	protected String getLayoutID() {
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ResourceHelper helper = getGlobal().getResourceHelper();
		
		int titleId = helper.getStringId("title_setting", true, AppConfig.getSharedInstance().getLang());
		if (titleId >= 0)
			setTitleBar(getResources().getString(titleId), true);
		else {
			//-- プロジェクト名を設定する
			String name = getGlobal().getServerConfig().getProjectName();
			setTitleBar(name, true);
		}
		
		this.edMin = (EditText)findViewById(helper.getItemId("txtMin"));
		this.edSec = (EditText)findViewById(helper.getItemId("txtSec"));
		// Both fields are disabled, so their values change only through the step buttons, which
		// always write a number.
		this.edMin.setEnabled(false);
		this.edSec.setEnabled(false);
		
		this.btnMinUp = (ImageButton)findViewById(helper.getItemId("btnMinUp"));
		if (this.btnMinUp != null) {
			this.btnMinUp.setBackgroundDrawable(AppHelper.makeDrawList(getResources(), "btn_plus"));
			this.btnMinUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					up(edMin);
				}
			});
		}
		
		this.btnMinDown = (ImageButton)findViewById(helper.getItemId("btnMinDown"));
		
		if (this.btnMinDown != null) {
			this.btnMinDown.setBackgroundDrawable(AppHelper.makeDrawList(getResources(), "btn_minus"));
			this.btnMinDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					down(edMin);
				}
			});
		}
		
		this.btnSecUp = (ImageButton)findViewById(helper.getItemId("btnSecUp"));
		if (this.btnSecUp != null) {
			this.btnSecUp.setBackgroundDrawable(AppHelper.makeDrawList(getResources(), "btn_plus"));
			this.btnSecUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					up(edSec);
				}
			});
		}
		
		this.btnSecDown = (ImageButton)findViewById(helper.getItemId("btnSecDown"));
		
		if (this.btnSecDown != null) {
			this.btnSecDown.setBackgroundDrawable(AppHelper.makeDrawList(getResources(), "btn_minus"));
			this.btnSecDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					down(edSec);
				}
			});
		}
		
		// The listener keeps the editable controls in step with the box every time it is toggled.
		this.chkLock = (CheckBox)findViewById(helper.getItemId("chkLock"));
		if (this.chkLock != null) {
			
			this.chkLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton v, boolean isCheck) {
					checkYn(isCheck);
				}
			});
		}
		
		this.edPwd = (EditText)findViewById(helper.getItemId("edPwd"));
		this.edPwdConfirm = (EditText)findViewById(helper.getItemId("edPwdConfirm"));
		
		//-- UserConfigオブジェクトの取得
		this.userConfig = UserConfig.getSharedInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.userConfig = null;
		this.btnMinDown = null;
		this.btnMinUp = null;
		this.btnSecDown = null;
		this.btnSecUp = null;
		this.edMin = null;
		this.edSec = null;
		this.edPwd = null;
		this.edPwdConfirm = null;
		this.chkLock = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setChecked calls checkYn through the listener only when the checked state actually
		// changes, so checkYn also runs here for a box that already shows the stored state.
		this.chkLock.setChecked(userConfig.isUseScreenLock());
		this.checkYn(this.chkLock.isChecked());
		
		long seconds = userConfig.getScreenLockSeconds();
		
		// Splits the stored total back into the two fields; for example, 125 seconds gives 2 and
		// 5, shown as "02" and "05".
		int min = (int)seconds / 60;
		int sec = (int)seconds % 60;
		
		this.setTime(this.edMin, min);
		this.setTime(this.edSec, sec);
		
		this.edPwd.setText(userConfig.getScreenLockPassword());
		this.edPwdConfirm.setText(userConfig.getScreenLockPassword());
	}

	@Override
	protected void pressBack() {
		//-- 設定を保存する
		if (isSave()) {
			// When a check fails, an alert is shown and the screen stays open, so back cannot
			// leave with invalid settings.
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* ***************************************************************** *
	 * protected methods
	 * ***************************************************************** */
	
	protected boolean isSave() {
		
		// The checks run in order and only the first failure is reported. They run whether or not
		// the lock box is checked.
		boolean bRet = false;
		int intSec = 0;
		
		int min = this.getTime(this.edMin);
		int sec = this.getTime(this.edSec);
		
		// When both fields are set with the buttons they stay within 0..59, so the total can reach
		// 59 * 60 + 59 = 3599 seconds. A total of 0 minutes and 0 seconds is rejected below.
		intSec = min * 60 + sec;
		
		if (intSec <= 0) {
			DialogHelper.alert(this,
					getLogger().getMessage("FMACT00011"));
		} else if (AppDataUtility.isNull(this.edPwd.getText().toString())) {
			DialogHelper.alert(this,
					getLogger().getMessage("FMACT00001"));
		} else if (AppDataUtility.isNull(this.edPwdConfirm.getText().toString())) {
			DialogHelper.alert(this,
					getLogger().getMessage("FMACT00001"));
		} else if (!this.edPwd.getText().toString().equals(this.edPwdConfirm.getText().toString())) {
			DialogHelper.alert(this,
					getLogger().getMessage("FMACT00002"));
		} else {
			bRet = true;
		}
		
		// The screen-lock service is started only after all three values are stored.
		if (bRet) {
			//-- 画面ロックフラグ
			userConfig.setUseScreenLock(this.chkLock.isChecked());
			//-- 画面ロックタイマー設定秒数
			userConfig.setScreenLockSeconds(intSec);
			userConfig.setScreenLockPassword(this.edPwd.getText().toString());
			//-- 画面ロックタイマー開始
			FSPGlobalApplication.getGlobalApplicationContext().startScreenLockService();
		}
		
		return bRet;
	}
	
	protected void down(EditText editText) {
		if (editText == null) return;
		
		int n = this.getTime(editText);
		n--;
		// Stepping down from 0 wraps around to 59.
		if (n < 0) n = 59;
		
		this.setTime(editText, n);
	}
	
	protected void up(EditText editText) {
		if (editText == null) return;
		
		int n = this.getTime(editText);
		n++;
		// Stepping up from 59 wraps around to 0. A larger value loaded from the settings, such as
		// 61 minutes, also jumps to 0 on the next step up.
		if (n > 59) n = 0;
		
		this.setTime(editText, n);
	}
	
	protected int getTime(EditText editText) {
		
		String s = editText.getText().toString();
		// An empty field counts as 0, and so does any text that parseInt rejects.
		if (s == null || s.equals("")) {
			s = "0";
		}
		
		int iRet = 0;
		
		try {
			iRet = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		}
		
		return iRet;
	}
	
	protected void setTime(EditText editText, int value) {
		// Pads single digits to two characters, so 7 becomes "07" and 0 becomes "00".
		String s = value >= 10 ? String.valueOf(value) : "0" + value;
		editText.setText(s);
	}
	
	protected void checkYn(boolean value) {
		// The minute and second fields stay disabled either way; only the step buttons and the
		// password fields follow the checkbox.
		this.btnMinDown.setEnabled(value);
		this.btnMinUp.setEnabled(value);
		this.btnSecDown.setEnabled(value);
		this.btnSecUp.setEnabled(value);
		this.edPwd.setEnabled(value);
		this.edPwdConfirm.setEnabled(value);
	}
}
