/*
 * Shows the sub-menu of one menu item as a list. The menu ID arrives in the "UpMenuID" extra
 * through onCreate or onNewIntent. onResume looks the ID up in MenuConfig, first as a regular item
 * and then as a menu-bar item. It applies bar visibility from the item's attrs, sets the title and
 * installs a MenuListAdapter. prevMenuId stops the list being rebuilt while the ID is unchanged,
 * and tapping a row navigates by that row's menu ID.
 */
package com.sz.fspmobile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;

import java.util.StringTokenizer;

public class MenuListActivity extends BaseActivity {
	
	private static final String LAYOUT_ID = "menu_list";
	
	private MenuItem currMenu = null;
	
	private ListView listView = null;
	
	public String menuId = null;
	
	private String prevMenuId = null;

	@Override
	protected String getLayoutID(){
    	return LAYOUT_ID;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.listView = (ListView) this.findViewById(this.getGlobal().getResourceHelper().getItemId("menuList"));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each adapter row is expected to be a MenuItem. The item's isMenubar flag is
				// passed along to moveByMenuID.
				MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
				if(item == null){
					return;
				}
				AppHelper.moveByMenuID(MenuListActivity.this, item.getMenuId(), item.isMenubar(), false);
			}
		});
		
		if(this.getIntent()!=null && this.getIntent().getStringExtra("UpMenuID")!=null){
			this.menuId = this.getIntent().getStringExtra("UpMenuID");
		}
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		this.currMenu = null;
		this.listView = null;
		this.menuId = null;
		this.prevMenuId = null;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MenuConfig menuConfiguration = this.getGlobal().getMenuConfig();

		boolean isVisibleBack = true;
		
		// Rebuilds only for a non-empty ID that differs from the last one shown. Returning from a
		// child screen with the same ID keeps the existing list.
		if(this.menuId!=null && !this.menuId.equals("") && (this.prevMenuId==null || !this.prevMenuId.equals(this.menuId))){
			
			this.currMenu = menuConfiguration.getMenuItem(this.menuId);
			// A menu-bar item's sub-menus are kept under the menu-bar key.
			if(this.currMenu==null){
				this.currMenu = menuConfiguration.getMenuBarItem(this.menuId);
			}
			// When the ID is not found, the title falls back to the project name and prevMenuId is
			// left unchanged, so the lookup is tried again on the next resume.
			if(this.currMenu==null){
				this.setTitleBar(this.getGlobal().getServerConfig().getProjectName(), true);
				return;
			}

			// The inherited no-argument setters run before the attrs loop, so the attrs settings
			// applied afterwards take precedence.
			this.setVisibleMenubar();

			this.setVisibleTitlebar();

			this.setVisibleBackButton(true);
			
			String attrs = this.currMenu.getAttrs();
			// attrs holds semicolon-separated key=value tokens, lower-cased before they are read.
			// For example, "MenuBar=Y;back=n" shows the menu bar and hides the back button. Any
			// value other than "y" hides the bar, tokens without '=' are skipped and unknown keys
			// are ignored.
			StringTokenizer st = new StringTokenizer(attrs, ";");
			while(st.hasMoreTokens()){
				String str = st.nextToken();

				if(AppDataUtility.isNotNull(str)){

					str = str.toLowerCase();

					int idx = str.indexOf("=");
					if(idx==-1){
						continue;
					}

					try{
						String key = str.substring(0, idx);
						String vals = str.substring(idx+1);

						if(key.equals("menubar")){
							this.setVisibleMenubar(vals.equals("y"));
						}else if(key.equals("titlebar")){
							this.setVisibleTitlebar(vals.equals("y"));
						}else if(key.equals("back")){
							isVisibleBack = vals.equals("y");
						}
					}catch(Exception ignore){
					}
				}
			}

			this.setTitleBar(this.currMenu.getMenuName(), isVisibleBack);
			MenuListAdapter adapter = new MenuListAdapter(this, this.currMenu);
			this.listView.setAdapter(adapter);
			// The ID is recorded only after the list has been built successfully.
			this.prevMenuId = this.menuId;

		}
		
	}
	
	@Override
	protected void onNewIntent(Intent data){
		super.onNewIntent(data);
		// A new intent without the extra sets menuId to null, and onResume then keeps the current
		// list.
		this.menuId = data.getStringExtra("UpMenuID");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void pressBack(){ 
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void setVisibleMenubar(boolean isVisible){
		if (this.menubarView != null) {
			if (isVisible) {
				this.menubarView.setVisibility(View.VISIBLE);
			} else {
				this.menubarView.setVisibility(View.GONE);
			}
		}
	}
	
	public void setVisibleTitlebar(boolean isVisible){
		if (this.titlebarView != null) {
			if (isVisible) {
				this.titlebarView.setVisibility(View.VISIBLE);
			} else {
				this.titlebarView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The back button becomes INVISIBLE, so it keeps its space, while the bars above become GONE.
	 * A null view is ignored.
	 */
	public void setVisibleBackButton(boolean isVisible){
		if(this.btnBack!=null){
			if(isVisible){
				this.btnBack.setVisibility(View.VISIBLE);
			}else{
				this.btnBack.setVisibility(View.INVISIBLE);
			}
		}
	}

}
