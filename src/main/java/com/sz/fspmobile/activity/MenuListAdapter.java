/*
 * Flattens a two-level menu tree into one list for a ListView. initMenu walks the given MenuItem's
 * children and adds each one followed by its own children to myItems, counting them in totCnt;
 * getCount, getItem and getView all index that flat list by position. A group entry with children
 * is inflated from the header layout and shows only its name, while every other entry uses the row
 * layout with name, description and icon. viewCount becomes 2 only when some child list holds at
 * least one item, and getItemViewType uses it to keep header and row views apart when the ListView
 * recycles them.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 메뉴 리스트 Adapter
 */
public class MenuListAdapter extends BaseAdapter {

	protected Context context  = null;
	protected MenuItem menuItem = null;
	protected LayoutInflater inflater = null;
	protected int rowLayoutId = -1;
	protected int headerLayoutId = -1;

	/**
	 * Display order: each group entry is followed directly by its children, so a list index equals
	 * the ListView position.
	 */
	private LinkedList<MyItem> myItems = null;
	 
	/**
	 * Set only by initMenu, which runs only from the constructor, so the type count is fixed for
	 * the adapter's life.
	 */
	private int viewCount = 1;
	/**
	 * Equals myItems.size() once initMenu finishes.
	 */
	private int totCnt = 0;
	
	/**
	 * Constructor
	 * @param context	Context
	 * @param menuItem	MenuItem
	 */
	public MenuListAdapter(Context context, MenuItem menuItem) {
		this.context = context;
		this.menuItem = menuItem;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rowLayoutId = AppConfig.getSharedInstance().getLayoutId("menu_list_row");
		this.headerLayoutId = AppConfig.getSharedInstance().getLayoutId("menu_list_header");
		initMenu();
	}

	/**
	 * 메뉴 초기화
	 */
	private void initMenu() {
		myItems = new LinkedList<MyItem>();
		viewCount = 1;
		totCnt = 0;
		// Example: children A (with a1, a2) and B (none) give myItems A, a1, a2, B, totCnt 4 and
		// viewCount 2.
		List<MenuItem> gList = menuItem.getChildMenu();
		// A null child list leaves an empty list, so getCount is 0 and viewCount stays 1.
		if(gList == null) {
			return;
		}
		
		for(MenuItem mn : gList) {
			MyItem grp = new MyItem(totCnt,true,mn);
			myItems.add(grp);
			totCnt++;
			if(mn.getChildMenu() != null) {
				for(MenuItem child : mn.getChildMenu()){
					viewCount = 2;
					MyItem cItem = new MyItem(totCnt,false,child);
					myItems.add(cItem);
					totCnt++;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	public int getViewTypeCount() {
		return viewCount;
	}

	/**
	 * 헤더(1)와 일반 행(0)을 구분하여 재사용 뷰가 섞이지 않도록 한다.
	 */
	@Override
	public int getItemViewType(int position) {
		MyItem mitem = myItems.get(position);
		// Returns 1 only for a group entry with children. When viewCount is 1 every row returns 0,
		// which keeps the result within 0..viewCount-1.
		return (viewCount > 1 && mitem.isGrp && mitem.hasChild()) ? 1 : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return totCnt;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		// LinkedList.get throws IndexOutOfBoundsException for a position outside 0..totCnt-1.
		MyItem mitem = myItems.get(position);
		MenuItem item = null;
		if(mitem != null) {
			item = mitem.menu;
		}
		return item;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		MyItem mitem = myItems.get(position);
		
		// A recycled convertView already has the right layout because getItemViewType gives
		// headers and rows separate types.
		if (convertView == null) {
			if(mitem.isGrp && mitem.hasChild()) {
				convertView = inflater.inflate(headerLayoutId, parent, false);
			} else {
				convertView = inflater.inflate(rowLayoutId, parent, false);
			}
		}
		
		if(mitem.isGrp && mitem.hasChild()) {
			TextView mnuName = (TextView)convertView.findViewById(resourceHelper.getItemId("txtGrpNm"));
			if(mnuName != null) {
				mnuName.setText(mitem.menu.getMenuName());
			}
		}else {
			TextView mnuName = (TextView)convertView.findViewById(resourceHelper.getItemId("txtMenuNm"));
			ImageView mnuIcon = (ImageView)convertView.findViewById(resourceHelper.getItemId("imgMenuIcon"));
			TextView mnuDesc = (TextView)convertView.findViewById(resourceHelper.getItemId("txtMenuDesc"));
	
			// Returns the view without filling it when the entry holds no menu.
			MenuItem mn = (MenuItem)getItem(position);
			if(mn == null) {
				return convertView;
			}
			if(mnuName != null) {
				mnuName.setText(mn.getMenuName());
			}
			
			if(mnuDesc != null) {
				mnuDesc.setText(mn.getDescription());
			}
			
			if(mnuIcon != null) {
				mn.getDrawableImageView(mnuIcon);
			}
		}

		return convertView;
	}
	
	private class MyItem {
		private boolean isGrp = false;
		private MenuItem menu = null;
		
		private MyItem(int index, boolean grp, MenuItem m) {
			isGrp = grp;
			menu = m;
		}
		
		private boolean hasChild() {
			// Decides header versus row in both getItemViewType and getView.
			return menu.getChlidSize() > 0;
		}
	}
}
