package com.sz.fspmobile.config;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.JSONHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 메뉴 정보를 관리한다. 메뉴는 MenuBar, Title 메뉴 Item으로 구성되어지고, Title 하위에는 다중 depth 메뉴를 가진다.
 * 전체 메뉴 목록은 allMenu에서 관리하고, Title에 보여지는 메뉴는 firstMenu List에서 관리한다.
 * </pre>
 */
public class MenuConfig implements Disposable, Serializable {
	private static final long serialVersionUID = -1129480794592398386L;
	private HashMap<String, MenuItem> allMenu;
	private LinkedList<MenuItem> firstMenu;
	private LinkedList<MenuItem> menubarMenu;

	/**
	 * 메뉴를 모두 해제한다.
	 */
	public void dispose() {
		clear();
	}

	/**
	 * 메뉴를 모두 해제한다.
	 */
	public void clear() {
		if (allMenu != null) {
			allMenu.clear();
			allMenu = null;
		}

		if (firstMenu != null) {
			firstMenu.clear();
			firstMenu = null;
		}

		if (menubarMenu != null) {
			menubarMenu.clear();
			menubarMenu = null;
		}
	}

	/**
	 * 첫번째 depth 메뉴 개수를 가져온다.
	 * 
	 * @return 첫번째 depth 메뉴 개수
	 */
	public int getFirstMenuCount() {
		// Returns 0 after clear(), when the list is null.
		return firstMenu == null ? 0 : firstMenu.size();
	}

	/**
	 * 메뉴바 depth 메뉴 개수를 가져온다.
	 * 
	 * @return 메뉴바 depth 메뉴 개수
	 */
	public int getMenuBarCount() {
		return menubarMenu == null ? 0 : menubarMenu.size();
	}

	/**
	 * 해당 메뉴 Item을 가져온다.
	 * 
	 * @param menuId 메뉴 Item ID
	 * @return 해당 MenuItem
	 * @see com.sz.fspmobile.config.MenuItem
	 */
	public MenuItem getMenuItem(String menuId) {
		return allMenu.get(menuId);
	}

	/**
	 * 해당 메뉴바 메뉴 Item을 가져온다.
	 * 
	 * @param menuId 메뉴바 메뉴 Item ID
	 * @return 해당 MenuBarItem
	 * @see com.sz.fspmobile.config.MenuItem
	 */
	public MenuItem getMenuBarItem(String menuId) {
		// Menubar entries share allMenu under a prefixed key, so the menubar ID "home" is stored
		// as "mb_home". This lets the same ID exist in both trees.
		return allMenu.get(menubarKey + menuId);
	}

	// 메뉴바 아이템을 구분하기 위해서 이름 앞에 붙인다.
	private static final String menubarKey = "mb_";

	/**
	 * Json 데이터를 이용해서 메뉴 정보를 설정한다.
	 *  
	 * @param jo Json 메뉴 데이터
	 */
	public MenuConfig(JSONObject jo) {
		FSPGlobalApplication global = FSPGlobalApplication.getGlobalApplicationContext();
		allMenu = new HashMap<String, MenuItem>();
		firstMenu = new LinkedList<MenuItem>();
		menubarMenu = new LinkedList<MenuItem>();

		// Registered before loading, so the config is already part of the dispose cycle even if
		// loading fails.
		global.addResource(this);
		loadMenu(jo);
	}

	/**
	 * Json으로 전달된 정보를 이용해서 메뉴를 구성한다.
	 * 
	 * @param config Json으로 전달된 정보
	 */
	public void loadMenu(JSONObject config) {
		Logger logger = Logger.getLogger();
		try {
			// getJSONArray throws JSONException when "Menu" is absent. The catch below then also
			// skips "MenuBar".
			JSONArray ja = config.getJSONArray("Menu");
			if (ja != null) {
				MenuItem menu = null;
				for (int i = 0; i < ja.length(); i++) {
					menu = makeMenuItem(null, ja.getJSONObject(i), false);
					firstMenu.add(menu);
				}
			}

			ja = config.getJSONArray("MenuBar");
			if (ja != null) {
				MenuItem menu = null;
				for (int i = 0; i < ja.length(); i++) {
					menu = makeMenuItem(null, ja.getJSONObject(i), true);
					menubarMenu.add(menu);
				}
			}
		} catch (Throwable t) {
			// Any failure is only logged. Items built before the failure stay in the lists and
			// map.
			logger.write("FMSVC00009", "MenuConfig#loadMenu()", t);
		}
	}

	/**
	 * 메뉴 Item을 설정한다.
	 * 
	 * @param parent 상위 부모 메뉴 Item
	 * @param jConfig 자신의 메뉴 정보
	 * @param bIsMenuBar 메뉴바 여부
	 * @return 자신의 메뉴 정보를
	 * @throws Exception 설정 중 예외 발생시
	 */
	private MenuItem makeMenuItem(MenuItem parent, JSONObject jConfig, boolean bIsMenuBar) throws Exception {
		MenuItem item = new MenuItem(parent);
		// Top-level items are depth 1 and each child is one deeper.
		item.setMenuDepth(parent == null ? 1 : parent.getMenuDepth() + 1);
		item.setMenubar(bIsMenuBar);
		item.setMenuId(JSONHelper.getJSONValue(jConfig, "ID"));
		item.setMenuName(JSONHelper.getJSONValue(jConfig, "NM"));
		item.setDescription(JSONHelper.getJSONValue(jConfig, "DESC"));
		item.setMenuAuthLevel(JSONHelper.getJSONValue(jConfig, "LVL"));
		item.setMenuUrl(JSONHelper.getJSONValue(jConfig, "URL"));
		item.setSelectIconUrl(JSONHelper.getJSONValue(jConfig, "S_ICON"));
		item.setNormalIconUrl(JSONHelper.getJSONValue(jConfig, "N_ICON"));
		item.setSIconLastTime(JSONHelper.getJSONValue(jConfig, "S_MT", "0"));
		item.setNIconLastTime(JSONHelper.getJSONValue(jConfig, "N_MT", "0"));
		item.setAttrs(JSONHelper.getJSONValue(jConfig, "ATTRS"));

		if (!bIsMenuBar) {
			// A duplicate ID replaces the earlier map entry, but both items stay in their lists
			// and subtrees.
			allMenu.put(item.getMenuId(), item);
		} else {
			allMenu.put(menubarKey + item.getMenuId(), item);
		}

		JSONArray ja = null;
		try {
			// The child array's name carries the child depth. A depth-1 item reads "SubMenu2", and
			// its children read "SubMenu3". A missing array means no children.
			ja = jConfig.getJSONArray("SubMenu" + (item.getMenuDepth() + 1));
		} catch (JSONException je) {
			ja = null;
		}

		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				item.addSubMenu(makeMenuItem(item, ja.getJSONObject(i), bIsMenuBar));
			}
		}
		return item;
	}

	/**
	 * 처음 메뉴 Item을 가져온다.
	 * 
	 * @return 처음 메뉴 Item
	 */
	public Iterator<MenuItem> firstMenuIterator() {
		// Null after clear(), so callers must check before iterating.
		return firstMenu == null ? null : firstMenu.iterator();
	}

	/**
	 * 메뉴바 Item을 가져온다.
	 * 
	 * @return 메뉴바 Item
	 */
	public Iterator<MenuItem> menuBarIterator() {
		return menubarMenu == null ? null : menubarMenu.iterator();
	}

	/**
	 * 모든 메뉴 정보를 담고 있는 Map을 가져온다.
	 * 
	 * @return 모든 메뉴 정보를 담고 있는 Map
	 */
	public HashMap<String, MenuItem> getMenu() {
		return allMenu;
	}
}
