/*
 * Models one node of a menu tree: its id, name, auth level, target URL, icon URLs, icon timestamps
 * and a free-form attrs string. Items link upward through parentItem and downward through a
 * sub-menu list that is created on first use. Setting an icon URL also stores a "save" name with
 * the last extension stripped. getDrawableImageView passes those save names to the shared
 * MenuImageHelper and builds a pressed/unpressed StateListDrawable from whatever icons load. When
 * no icon loads, it falls back to a default drawable resource chosen by the menubar flag and the
 * depth.
 */
package com.sz.fspmobile.config;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.MenuImageHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MenuItem implements Serializable{

	private static final long serialVersionUID = 3546604485122823503L;
	
	/**
	 * Auth-level codes; setMenuAuthLevel maps a null or empty level to MENU_LVL_ALL, so an item
	 * built through that setter never holds an empty level.
	 */
	public static final String MENU_LVL_ALL = "1";
	public static final String MENU_LVL_BEFORE_AUTH = "2";
	public static final String MENU_LVL_AFTER_AUTH = "3";
	public static final String MENU_LVL_AUTH = "9";
	
	/**
	 * parentItem stays null for a top-level item, and menuDepth starts at 1, which
	 * setBackgrounImage treats as top level.
	 */
	protected MenuItem parentItem = null;
	protected int menuDepth = 1;
	protected String menuId;
	protected String menuName;
	protected String description;
	protected String menuAuthLevel;
	protected int displayOrder;
	protected String menuUrl;
	protected String selectIconUrl;
	protected String normalIconUrl;
	/**
	 * The save names have no setter of their own; they are derived only when setSelectIconUrl or
	 * setNormalIconUrl runs, and they are the keys handed to MenuImageHelper.
	 */
	protected String saveSelectIconUrl;
	protected String saveNormalIconUrl;
	protected boolean menubar = false;
	
	/**
	 * Icon timestamps stay 0 until a parsable string is passed to their setters.
	 */
	protected long sIconLastTime = 0l;
	protected long nIconLastTime = 0l;
	
	protected String attrs = null;

	/**
	 * Null until the first addSubMenu call, so getChildMenu can return null while getChlidSize
	 * returns 0.
	 */
	protected List<MenuItem> subMenuList;
	
	/**
	 * this() runs first, so fields keep their defaults; menuDepth is not derived from the parent
	 * and must be set separately.
	 */
	public MenuItem(MenuItem parentItem){
		this();
		this.parentItem = parentItem;
	}
	public MenuItem(){
		// do nothing
	}
	public MenuItem getParentItem() {
		return parentItem;
	}
	public void setParentItem(MenuItem parentItem) {
		this.parentItem = parentItem;
	}
	public int getMenuDepth() {
		return menuDepth;
	}
	public void setMenuDepth(int menuDepth) {
		this.menuDepth = menuDepth;
	}
	public String getMenuId() {
		return menuId;
	}
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	public String getMenuName() {
		return menuName;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMenuAuthLevel() {
		return menuAuthLevel;
	}
	public void setMenuAuthLevel(String menuAuthLevel) {
		// Example: null or "" stores "1" (MENU_LVL_ALL), while "3" is stored as given.
		if(menuAuthLevel == null || menuAuthLevel.equals(""))
			this.menuAuthLevel = MENU_LVL_ALL;
		else
			this.menuAuthLevel = menuAuthLevel;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public String getMenuUrl() {
		return menuUrl;
	}
	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}
	public String getSelectIconUrl() {
		return selectIconUrl;
	}
	/**
	 * Example: "icons/home_on.png" stores that URL and sets saveSelectIconUrl to "icons/home_on".
	 */
	public void setSelectIconUrl(String selectIconUrl) {
		this.selectIconUrl = selectIconUrl;
		this.saveSelectIconUrl = getSaveName(selectIconUrl);
	}
	public String getNormalIconUrl() {
		return normalIconUrl;
	}
	public void setNormalIconUrl(String normalIconUrl) {
		this.normalIconUrl = normalIconUrl;
		this.saveNormalIconUrl = getSaveName(normalIconUrl);
	}
	
	public String getSaveNormalIconUrl(){
		return this.saveNormalIconUrl;
	}
	public String getSaveSelectIconUrl(){
		return this.saveSelectIconUrl;
	}
	
	/**
	 * Only the text after the last dot is cut: "a/b.c.png" gives "a/b.c", a name without a dot is
	 * returned unchanged, and null or "" yields null.
	 */
	private static String getSaveName(String fileUrl){
		if(fileUrl == null || fileUrl.equals(""))
			return null;
		
		int index = fileUrl.lastIndexOf(".");
		if(index != -1)
			fileUrl = fileUrl.substring(0, fileUrl.lastIndexOf("."));
		
		return fileUrl;
	}
	
	public boolean isMenubar() {
		return menubar;
	}
	public void setMenubar(boolean menubar) {
		this.menubar = menubar;
	}
	/**
	 * Duplicates are kept in insertion order, and the child's parentItem is not set here.
	 */
	public void addSubMenu(MenuItem subItem){
		if(subMenuList == null){
			subMenuList = new LinkedList<MenuItem>();
		}
		subMenuList.add(subItem);
	}
	
	public int getChlidSize(){
		if(subMenuList == null){
			return 0;
		}
		return subMenuList.size();
	}
	
	public List<MenuItem> getChildMenu(){
		return subMenuList;
	}
	
	/**
	 * Creates a fresh button and lets getDrawableImageView set its tag and background, returning
	 * the same button.
	 */
	public ImageButton getDrawableButton(Activity activity){
		ImageButton button = new ImageButton(activity);
		getDrawableImageView(button);
		return button;
	}
	
	/**
	 * The raw URL decides whether a lookup is attempted, but the drawable is fetched by the
	 * derived save name.
	 */
	public ImageView getDrawableImageView(ImageView view){
		MenuImageHelper mhelper = MenuImageHelper.getSharedInstance();
		view.setTag(menuId);
		view.setBackgroundColor(Color.TRANSPARENT);
		Drawable normal, select;
		normal = select = null;
		if(normalIconUrl != null && !normalIconUrl.equals(""))
			normal = mhelper.getDrawble(saveNormalIconUrl);
		if(selectIconUrl != null && !selectIconUrl.equals(""))
			select = mhelper.getDrawble(saveSelectIconUrl);
		
		StateListDrawable slDrawable = null;
		// Both icons give normal when unpressed and select when pressed; with only one icon, that
		// icon is used for both states.
		if(normal != null && select != null){
			slDrawable = new StateListDrawable();
			slDrawable.addState(new int[] {-android.R.attr.state_pressed}, normal);
			slDrawable.addState(new int[] {android.R.attr.state_pressed}, select);
		}else if(normal != null){
			slDrawable = new StateListDrawable();
			slDrawable.addState(new int[] {-android.R.attr.state_pressed}, normal);
			slDrawable.addState(new int[] {android.R.attr.state_pressed}, normal);
		}else if( select != null){
			slDrawable = new StateListDrawable();
			slDrawable.addState(new int[] {-android.R.attr.state_pressed}, select);
			slDrawable.addState(new int[] {android.R.attr.state_pressed}, select);
		}else{
			// When neither icon loads, the default resource is used and no state list is built.
			setBackgrounImage(view);
			return view;
		}
		// Both branches set the same background; a menubar item also gets FIT_XY scaling.
		if(menubar){
			view.setBackgroundDrawable(slDrawable);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
		}else{
			view.setBackgroundDrawable(slDrawable);
		}
		return view;
	}
	/**
	 * A menubar item or a depth-1 item gets "menu_def_icon"; any deeper non-menubar item, for
	 * example depth 2, gets "menu_def_icon_sub".
	 */
	private void setBackgrounImage(ImageView v){
		if(isMenubar()){
			v.setBackgroundResource(FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getDrawableId("menu_def_icon"));
		}else{
			if(menuDepth == 1){
				v.setBackgroundResource(FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getDrawableId("menu_def_icon"));
			}else{
				v.setBackgroundResource(FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getDrawableId("menu_def_icon_sub"));
			}
		}
	}
	
	public long getSIconLastTime() {
		return sIconLastTime;
	}
	/**
	 * "12345" stores 12345, while "abc" or null throw NumberFormatException, which is caught so
	 * the earlier value stays.
	 */
	public void setSIconLastTime(String sIconLastTime) {
		try{
			this.sIconLastTime = Long.parseLong(sIconLastTime);
		}catch(NumberFormatException ne){
			// keep the previous value
		}
	}
	public long getNIconLastTime() {
		return nIconLastTime;
	}
	public void setNIconLastTime(String nIconLastTime) {
		try{
			this.nIconLastTime = Long.parseLong(nIconLastTime);
		}catch(NumberFormatException ne){
			// keep the previous value
		}
	}
	public String getAttrs() {
		return this.attrs;
	}
	public void setAttrs(String attrs) {
		this.attrs = attrs;
	}
	
}
