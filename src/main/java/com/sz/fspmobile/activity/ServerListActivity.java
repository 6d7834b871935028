/*
 * Lets the user pick a server from the list held by the global application object and records the
 * choice. Each onResume builds a fresh ServerListAdapter, which reads that list once at
 * construction. The adapter renders each JSON entry's AppName and RootUrl into a row inflated from
 * rowLayoutId. onCreate therefore has to set inflater and rowLayoutId first, and it does because
 * it runs before onResume. A tap stores the entry's SvrID as the server ID in AppConfig, clears
 * the global list and closes the screen.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.util.JSONHelper;
import com.sz.fspmobile.util.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListActivity extends BaseActivity {
	
	private static final String LAYOUT_ID = "server_list";
	
	private ListView listView = null;
	
	protected LayoutInflater inflater = null;
	
	protected int rowLayoutId = -1;
	
	private class ServerListAdapter extends  BaseAdapter {
		
		/**
		 * Copy of the global server list taken when the adapter is built; getCount treats null as
		 * an empty list.
		 */
		JSONArray serverList = null;
		
		public ServerListAdapter() {
			
			//-- サーバーリストを取得する
			this.serverList = getGlobal().getServerList();
		}
		
		public int getCount() {
			return (this.serverList == null) ? 0 : this.serverList.length();
		}
		
		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing, and a JSONException from
			// get also gives null, so getView and the click handler only need a null check.
			if (position >= getCount())
				return null;
			try {
				return this.serverList.get(position);
			} catch (JSONException e) {
				return null;
			}
		}

		public long getItemId(int position) {
			// Every row reports id 0; neither getView nor the click handler reads it.
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ResourceHelper helper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
			
			// A recycled row is reused as is, and only its two text fields are overwritten below.
			if (convertView == null) {
				convertView = inflater.inflate(rowLayoutId, parent, false);
			}
			
			TextView txtServerNm = (TextView)convertView.findViewById(helper.getItemId("txtServerNm"));
			TextView txtServerUrl = (TextView)convertView.findViewById(helper.getItemId("txtServerUrl"));

			// Each element of the server list is cast to JSONObject, so it is expected to be an
			// object with AppName, RootUrl and SvrID keys.
			JSONObject item = (JSONObject)getItem(position);
			
			if (item == null)
				return convertView;
			
			if (txtServerNm != null)
				txtServerNm.setText(JSONHelper.getJSONValue(item, "AppName"));
			
			if (txtServerUrl != null)
				txtServerUrl.setText(JSONHelper.getJSONValue(item, "RootUrl"));
		
			return convertView;
		}
		
	}
	
	protected String getLayoutID() {
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper helper = getGlobal().getResourceHelper();
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//-- サーバーリスト行のレイアウトIDを取得
		rowLayoutId = AppConfig.getSharedInstance().getLayoutId("server_list_row");
		
		listView = (ListView)findViewById(helper.getItemId("serverList"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long viewId) {
				
				// This goes through the adapter's getItem, so a position past the end gives null
				// and the tap is ignored.
				JSONObject item = (JSONObject)parent.getAdapter().getItem(position);
				
				if (item == null)
					return;
				
				//-- サーバーIDを設定する
				AppConfig appConfig = AppConfig.getSharedInstance();
				appConfig.setServerID(JSONHelper.getJSONValue(item, "SvrID"));
				//-- サーバーリストをクリアする
				getGlobal().clearServerList();
				// Calls this activity's own onActivityResult with the server-list request code,
				// RESULT_OK and no data before finishing.
				onActivityResult(IntroActivity.ACTIVITY_REQUEST_CODE_SERVER, RESULT_OK, null);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The adapter is rebuilt on every resume, so a server list that changed while this screen
		// was hidden is shown when the screen returns.
		ServerListAdapter adapter = new ServerListAdapter();
		this.listView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void pressBack() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
