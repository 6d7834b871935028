/*
 * Shows two check boxes for push notification sound and vibration, backed by the shared
 * UserConfig. onCreate finds the boxes and the config, and onResume copies the stored flags into
 * the boxes. Pressing back writes the box states through isSave and then finishes, so changes are
 * stored when the user leaves by back.
 */
package com.sz.fspmobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.CheckBox;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.ResourceHelper;

public class SettingPushNotifyActivity extends BaseActivity
{
	private static final String LAYOUT_ID = "setting_pushnotify";
	
	private CheckBox chkSound = null;
	private CheckBox chkVibrate = null;

	private UserConfig userConfig = null;

	@Override
	protected String getLayoutID() {
		return LAYOUT_ID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ResourceHelper r = getGlobal().getResourceHelper();

        // A negative id means the localized title string was not found, and the project name from
        // the server config is used instead.
        int titleStringID = r.getStringId( "title_setting", true, AppConfig.getSharedInstance().getLang() );

        if( titleStringID >= 0 )
        {
        	setTitleBar( getResources().getString(titleStringID), true );
        }
        else
        {
        	setTitleBar( getGlobal().getServerConfig().getProjectName(), true );
        }
        
        chkSound = (CheckBox)findViewById( r.getItemId("chkPushSound") );
        chkVibrate = (CheckBox)findViewById( r.getItemId("chkPushVibrate") );
       	
       	userConfig = UserConfig.getSharedInstance();
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		chkSound = null;
        chkVibrate = null;
       	userConfig = null;
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reading the flags here rather than in onCreate refreshes the boxes each time the
		// activity comes back to the front.
		chkSound.setChecked( userConfig.isUsePushSound() );
		chkVibrate.setChecked( userConfig.isUsePushVibration() );
	}

	
	@Override
	protected void pressBack()
	{
		if( isSave() ) this.finish();
	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
    }
	
	
	protected boolean isSave()
	{
		userConfig.setUsePushSound( chkSound.isChecked() );
		userConfig.setUsePushVibration( chkVibrate.isChecked() );
		
		// Returns true in every case, so pressBack finishes right after both flags are stored.
		return true;
	}
}
