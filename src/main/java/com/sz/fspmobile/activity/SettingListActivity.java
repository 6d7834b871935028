/*
 * Shows the settings menu and routes each tap by the tapped item's id. The items come from
 * SettingListAdapter. screenLock and pushNotify open their own activities, while notice, fspmobile
 * and projectInfo pass a URL from the server configuration to the external "browser" API. ver and
 * any other id do nothing. The title bar uses the localized title_setting string when it exists
 * and otherwise the project name.
 */
package com.sz.fspmobile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.api.base.ExtApiHelper;
import com.sz.fspmobile.api.log.DefaultFSPLogger;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.util.ResourceHelper;

public class SettingListActivity extends BaseActivity {
	
	private static final String LAYOUT_ID = "setting";
	private ListView listView = null;
	private SettingListAdapter listAdapter = null;
	
	@Override
	protected String getLayoutID() {
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper helper = getGlobal().getResourceHelper();
			
		listView = (ListView)findViewById(helper.getItemId("settingList"));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long viewId) {
				
				// This reads listAdapter, which is assigned at the end of onCreate, before any tap
				// can arrive. Group headers can be tapped too, and they fall through when their id
				// matches no branch below.
				SettingListAdapter.SettingItem item = (SettingListAdapter.SettingItem)listAdapter.getItem(position);
				
				// The adapter's parser already skips items without an id, so this is a guard
				// rather than an expected path.
				if (item.getId() == null || item.getId().equals("")) {
					return ;
				}
				
				if (item.getId().equals("screenLock")) {
					//-- 画面ロックの設定画面に遷移する
					moveScreenLockSetting();
				}
				else if (item.getId().equals("pushNotify")) {
					//-- プッシュ通知設定画面へ遷移する
					movePushNotifySetting();
				}
				else if (item.getId().equals("notice")) {
					//-- お知らせ一覧に遷移する
					moveNoticePage();
				}
				else if (item.getId().equals("ver")) {
					//-- なにもしない
				}
				else if (item.getId().equals("fspmobile")) {
					//-- FSPMobileとは画面へ遷移する
					moveFSPmobilePage();
				}
				else if (item.getId().equals("projectInfo")) {
					//-- 当プロジェクトとは画面へ遷移する
					moveProjectInfoPage();
				}
			}
		});
		
		int titleId = helper.getStringId("title_setting", true, AppConfig.getSharedInstance().getLang());
		// A negative id means the string resource was not found for the current language.
		if (titleId >= 0)
			setTitleBar(getResources().getString(titleId), true);
		else {
			//-- プロジェクト名を設定する
			String name = getGlobal().getServerConfig().getProjectName();
			setTitleBar(name, true);
		}
		
		listAdapter = new SettingListAdapter(this);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		listView = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void pressBack() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void moveScreenLockSetting() {
		Intent intent = new Intent(this, SettingLockActivity.class);
		startActivity(intent);
		return;
	}
	
	protected void movePushNotifySetting() {
		Intent intent  = new Intent(this, SettingPushNotifyActivity.class);
		startActivity(intent);
		return;
	}
	
	protected void moveNoticePage() {
		moveBrowser(getGlobal().getServerConfig().getNoticeUrl());
	}
	
	protected void moveFSPmobilePage() {
		moveBrowser(getGlobal().getServerConfig().getFSPMobileUrl());
	}
	
	protected void moveProjectInfoPage() {
		moveBrowser(getGlobal().getServerConfig().getProjectDescUrl());
	}
	
	protected void moveBrowser(String url) {
		
		// A null or empty URL from the server configuration makes that menu entry do nothing.
		if (url == null || url.equals("")) {
			return;
		}

		// Builds the command as "browser?" followed by the URL as given, so a URL u becomes
		// "browser?u" with no encoding.
		StringBuilder sb = new StringBuilder();
		sb.append("browser");
		sb.append("?");
		sb.append(url);
		ExtApiHelper.getSharedInstance(this,
				new DefaultFSPLogger()).runExtApi(this, sb.toString(), null);
	}
}
