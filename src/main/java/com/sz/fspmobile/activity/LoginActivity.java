/*
 * Shows the login form, optionally restoring saved credentials or logging in automatically, and
 * sends the credentials through LoginHelper with a ProgressBarHandler that reports back through
 * callback. A successful login saves the user info and requests the authorized menu. Menu and file
 * download completion then lead to completeLogin, which opens the start page or the menu the login
 * was reached for. Credentials come either from the ID and password fields or, when a PIN is
 * typed, from a stored string decrypted with that PIN. isMain, read from the launching intent,
 * decides the background, the back-key behaviour and the destination.
 */
package com.sz.fspmobile.activity;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.net.LoginHelper;
import com.sz.fspmobile.net.MenuHelper;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

public class LoginActivity extends BaseActivity implements ProgressBarHandler.ProgressCallBack  {

    private ProgressBarHandler handler = null;
    protected LoginHelper mLoginHelper = null;

    private static final String LAYOUT_ID = "login";

    /**
     * Set on each click from whether the PIN field has text; while true, saveUserInfo stores
     * nothing.
     */
    private boolean isPin = false;
    // The user ID the login was sent with (the PIN's when logging in with a PIN); the menu is asked for it.
    private String loginUserId = null;

    private ImageButton btnLogin;

    private EditText edUserId;
    private EditText edPwd;
    private EditText edPin;

    private CheckBox chkSaveUserId;
    private CheckBox chkSavePwd;

    private UserConfig userConfig = null;

    private LinearLayout layoutID = null;
    private LinearLayout layoutProgress = null;

    /**
     * True only when the launching intent's "isMain" extra is exactly "Y"; a missing extra counts
     * as false.
     */
    private boolean isMain = false;

    @Override
    protected String getLayoutID() {
        return LAYOUT_ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResourceHelper rs = getGlobal().getResourceHelper();

        LinearLayout mainWin = (LinearLayout)findViewById(getGlobal().getResourceHelper().getItemId("mainWin"));
        String paramIsMain = this.getIntent().getStringExtra("isMain");
        isMain = paramIsMain != null && paramIsMain.equals("Y");

        if(mainWin != null){
            if(isMain){
                mainWin.setBackgroundResource(rs.getDrawableIdByWindow("login_bg"));
            }
            else{
	            // 애니메이션 적용
	            Animation a = AnimationUtils.loadAnimation(this, getGlobal().getResourceHelper().getLayoutId("menu_anim_left_in"));
	            mainWin.setAnimation(a);
	            a.start();
            }
        }

        this.btnLogin = (ImageButton)findViewById(rs.getItemId("btnLogin"));
        this.edUserId = (EditText)findViewById(rs.getItemId("edUserId"));
        this.edPwd = (EditText)findViewById(rs.getItemId("edPwd"));
        this.edPin = (EditText)findViewById(rs.getItemId("edPin"));
        chkSaveUserId = (CheckBox)findViewById(rs.getItemId("chkSaveUserId"));
        chkSavePwd =(CheckBox)findViewById(rs.getItemId("chkSavePwd"));

        if( this.btnLogin != null ) {
            this.btnLogin.setBackgroundDrawable(AppHelper.makeDrawList(getResources(), "login_btn"));
            this.btnLogin.setOnClickListener(new LoginOnClick());
        }

        this.userConfig = UserConfig.getSharedInstance();

        if(chkSaveUserId != null){
            StateListDrawable stateListDrawable = AppHelper.makeDrawListForCheck(getResources(), "chk");
            chkSaveUserId.setButtonDrawable(stateListDrawable);
            // The saved ID is filled in only when saving IDs is enabled and a saved ID exists; the
            // password below follows the same rule.
            chkSaveUserId.setChecked(userConfig.isUseSaveUserId());
            if( chkSaveUserId.isChecked() && AppDataUtility.isNotNull(userConfig.getUserId()) ){
                edUserId.setText( userConfig.getUserId() );
            }
        }

        if(chkSavePwd != null){
            StateListDrawable stateListDrawable = AppHelper.makeDrawListForCheck(getResources(), "chk");
            chkSavePwd.setButtonDrawable(stateListDrawable);
            chkSavePwd.setChecked(userConfig.isUseSavePassword());
            if(chkSavePwd.isChecked() && AppDataUtility.isNotNull(userConfig.getPassword()) ) {
                edPwd.setText( userConfig.getPassword() );
            }
        }

        ProgressBar progress = (ProgressBar)findViewById(rs.getItemId("progressBar"));
        TextView tv = (TextView)findViewById(rs.getItemId("progressStatus"));
		
		layoutID = (LinearLayout)findViewById(rs.getItemId("layoutID"));
        layoutProgress = (LinearLayout)findViewById(rs.getItemId("layoutProgress"));

        handler = new ProgressBarHandler(this, progress, tv, ProgressBarHandler.ACTIVITY_LOGIN);

        handler.setCallback(this);
        // LoginHelper shares the handler, so its login result reaches callback as MSG_END_LOGIN or
        // MSG_ERROR_LOGIN.
        mLoginHelper = new LoginHelper(handler);

        // Auto login: with the setting on and a saved ID and password, log in as the login button does.
        if (userConfig.isAutoLogin()) {
            edUserId.setText(userConfig.getUserId());
            edPwd.setText(userConfig.getPassword());
            // performClick runs LoginOnClick at once, which is why this comes after the handler
            // and mLoginHelper are created.
            btnLogin.performClick();
        }
    }

    @Override
    protected void pressBack() {
        if( this.isMain ){
            String msg = getLogger().getMessage("FMSVC00013");
            DialogHelper.confirmAndClose(this, msg);
        }
        else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        btnLogin = null;

        edUserId = null;
        edPwd = null;
        edPin = null;

        chkSaveUserId = null;
        chkSavePwd = null;

        handler = null;

        userConfig = null;
    }

    /**
     * Stores the field values as the user's ID and password; each save flag is updated only when
     * its checkbox exists.
     */
    protected void saveUserInfo() {
        if (isPin == true) {
            return;
        }

        String userId = edUserId.getText().toString();
        String userPwd = edPwd.getText().toString();

        userConfig.setUserId(userId);
        userConfig.setPassword(userPwd);
        if(chkSaveUserId != null) {
            userConfig.setUseSaveUserId( chkSaveUserId.isChecked() );
        }
        if(chkSavePwd != null) {
            userConfig.setUseSavePassword( chkSavePwd.isChecked() );
        }
    }

    /**
     * Reads the launching intent: without a "MenuID" extra the target is "%MENU%". Main mode opens
     * the start page instead; otherwise the "isMenuBar" extra (default false) is passed on.
     */
    protected void completeLogin(boolean isFileList) {

        Intent intent = getIntent();
        String lastUserMenuID = intent.getStringExtra("MenuID");
        if( AppDataUtility.isNull(lastUserMenuID) )
            lastUserMenuID = "%MENU%";

        if( this.isMain ){
            AppHelper.moveToStartPage(this, true);
        }
        else{
            AppHelper.moveByMenuID(this, lastUserMenuID, intent.getBooleanExtra("isMenuBar", false), true);
        }
    }

    /**
     * Swaps the input form for the progress area while a login runs; nothing changes if either
     * layout is missing.
     */
    protected void setProcessing(boolean isProgress) {
        if(layoutID != null && layoutProgress != null){
            if( isProgress ){
                layoutID.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
            }
            else{
                layoutID.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void callback(int resId, String result) {

        // MSG_END_LOGIN leads to the menu request for loginUserId, which returns as
        // MSG_END_ALL_IMAGE; that either finishes the login or starts the file download ending in
        // MSG_END_ALL_FILE.
        switch(resId) {
            case AppHelper.MSG_END_LOGIN:
                // login succeeded: save user info and request the authorized menu
                saveUserInfo();
                new MenuHelper(handler).sendAuth(this.getGlobal().getServerConfig().getMenuAuthUrl(), HttpMessageHelper.getMenuMessage( loginUserId ) );
                break;

            case AppHelper.MSG_ERROR_LOGIN:
                setProcessing(false);

                // Result code "1021" is shown as the FMACT00006 message; any other result text is
                // shown as it is.
                if(result != null && result.equals("1021")){
                    DialogHelper.alert(this, getLogger().getMessage("FMACT00006"));
                }
                else{
                    DialogHelper.alert(this, result);
                }
                break;
            // An HTTP request error still completes the login and moves on.
            case AppHelper.MSG_HTTP_ERROR_REQUEST:
                completeLogin(false);
                break;
            case AppHelper.MSG_END_ALL_FILE:
                completeLogin(true);
                break;
            case AppHelper.MSG_END_ALL_IMAGE:
                ServerConfig serverConfig = getGlobal().getServerConfig();
                // Not-login mode, or a null or empty file list, skips the file download.
                if( serverConfig.isUseNotLogin() || serverConfig.getFileLists() == null || serverConfig.getFileLists().length() <= 0 ){
                    completeLogin(true);
                }
                else{
                    // 파일다운로드
                    handler.sendEmptyMessage(AppHelper.MSG_START_ALL_FILE);
                }
                break;
        }
    }

    private class LoginOnClick implements View.OnClickListener {

        public void onClick(View v) {

            String userpin = edPin.getText().toString();
            String userid = edUserId.getText().toString();
            String userpwd = edPwd.getText().toString();

            UserConfig userConfig = LoginActivity.this.userConfig;

            // A non-empty PIN switches to PIN login, and the typed ID and password are then
            // replaced by the decrypted values.
            isPin = AppDataUtility.isNotNull(userpin);
            if (isPin) {
                String strUserInfo = userConfig.getPinString();
                // An empty stored PIN string stops the login with FMACT00004.
                if (AppDataUtility.isNull(strUserInfo)) {
                    DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00004"));
                    return;
                }

                String strTextUserInfo = "";
                try {
                    // The stored string is decrypted with the PIN as key; a decryption exception
                    // leaves the text empty, which the next check reports as FMACT00005.
                    strTextUserInfo =  AESHelper.decrypt(userpin, strUserInfo);
                }
                catch (Exception e) {
                }

                if (AppDataUtility.isNull(strTextUserInfo)) {
                    DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00005"));
                    return;
                }

                //userid
                int indexPipeline = strTextUserInfo.indexOf("|");
                if (indexPipeline == -1) {
                    DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00005"));
                    return;
                }

                try {
                    // The plain text must be "id|password" and is split at the first "|", so
                    // "u1|a|b" gives the ID "u1" and the password "a|b".
                    userid  = strTextUserInfo.substring(0, indexPipeline);
                    userpwd = strTextUserInfo.substring(indexPipeline + 1);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00005"));
                    return;
                }
            }

            // Both checks apply to PIN and typed credentials alike, with the ID checked before the
            // password.
            if (AppDataUtility.isNull(userid)) {
                DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00003"));
                return;
            }

            if (AppDataUtility.isNull(userpwd)) {
                DialogHelper.alert(LoginActivity.this, getLogger().getMessage("FMACT00001"));
                return;
            }

            LoginActivity.this.setProcessing(true);

            handler.sendEmptyMessage(AppHelper.MSG_PROGRESS_START);
            // Recorded for the menu request that is made once MSG_END_LOGIN arrives.
            loginUserId = userid;
            LoginActivity.this.mLoginHelper.send(userid, userpwd);
        }

    }
}
