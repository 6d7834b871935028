/*
 * Main icon menu screen. It shows the first-level menu items as buttons in pages of rowCnt x
 * colCnt cells inside a ViewFlipper, with page indicators, swipe paging, a date header from
 * ScheduleHelper and an optional notice popup. onCreate finds the views, loads the animations,
 * creates the listeners and builds the menu when a config already exists. onResume refreshes the
 * date and rebuilds the menu depending on the global change flag, the configured start page and
 * isPrev. The no-argument onConfigurationChanged() picks the sizes and background for the current
 * orientation and calls displayMenuItem, which subclasses override. Clicking a button passes its
 * tag as a menu ID to AppHelper.moveByMenuID.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.util.ScheduleHelper;

import java.util.Iterator;

public class MenuIconActivity extends BaseActivity {

	private static final String LAYOUT_ID = "menu";

	/**
	 * 選單列數
	 */
	protected int rowCnt = 3;

	/**
	 * 選單欄數
	 */
	protected int colCnt = 3;

	/**
	 * 圖檔寬度
	 */
	protected int imageWidth = 100;

	/**
	 * 圖檔高
	 */
	protected int iconSize = 100;

	/**
	 * 目前頁索引
	 */
	protected int currPage = 0;

	/**
	 * 總分頁數
	 */
	protected int totPageCnt = 0;

	/**
	 * 本頁分頁圖示
	 */
	protected ImageView[] pageIndicatorOn = null;

	/**
	 * 其它頁面頁索引圖示
	 */
	protected ImageView[] pageIndicatorOff = null;

	/**
	 * 選單事件
	 */
	protected View.OnClickListener myClickListener = null;

	/**
	 * 分頁選單
	 */
	protected ViewFlipper viewFlipper;

	/**
	 * Menu Touch OnTouchListener.
	 */
	protected View.OnTouchListener myMenuTouchListener = null;

	/**
	 * Top Close Button(保留使用)
	 */
	protected ImageButton btnTopClose = null;

	/**
	 * Top Open Button(保留使用)
	 */
	protected ImageButton btnTopOpen = null;

	/**
	 * 動態向左轉場出現
	 */
	protected Animation animLeftIn = null;

	/**
	 * 動態向左轉場離開
	 */
	protected Animation animLeftOut = null;

	/**
	 * 動態向右轉場出現
	 */
	protected Animation animRightIn = null;

	/**
	 * 動態向右轉場離開
	 */
	protected Animation animRightOut = null;

	/**
	 * Top Layout ( 日期排程 )
	 */
	protected LinearLayout topLayout = null;

	/**
	 * Current Month-Date
	 */
	protected TextView topMonthDate;
	
	/**
	 * Current Day
	 */
	protected TextView topDay;

	/**
	 * 日期排程資料
	 */
	protected ScheduleHelper schedule = null;

	/**
	 * 排程資料 ListView (保留使用)
	 */
	protected ListView topListView = null;

	/**
	 * 是否顯示公告
	 */
	protected boolean isDispNotice = false;
	
	/**
	 * 是否前方已有其他Activity (Stop)
	 * (如果 A->Main , Main 出現&消失時 不重載選單設定檔)
	 */
	protected boolean isPrev = false;
	
	private MyAppConfig myAppConfig = null;
	
    /**
     * This is the root view whose background onConfigurationChanged() swaps between the portrait
     * and landscape drawables.
     */
    private View mainLayout = null;
    
	@Override
	protected String getLayoutID(){
    	return LAYOUT_ID;
    }
	
	@Override
	protected void onStop(){
		super.onStop();
		// After any stop, onResume no longer rebuilds the menu unless the global menu config
		// reports a change.
		isPrev = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ResourceHelper resourceHelper = this.getGlobal().getResourceHelper();
		ServerConfig serverConf = this.getGlobal().getServerConfig();
		
		// The background stays transparent until onConfigurationChanged() assigns the drawable for
		// the current orientation.
		this.mainLayout = this.findViewById(resourceHelper.getItemId("mainWin"));
		if(this.mainLayout!=null){
			this.mainLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		this.setTitleBar(serverConf.getProjectName(), false);
		this.myAppConfig = AppConfig.getSharedInstance().getMyAppConfig();
		
		this.viewFlipper = (ViewFlipper) this.findViewById(resourceHelper.getItemId("menuFlipper"));
		if(this.viewFlipper!=null){
			// The flipper's listener returns true and consumes its touches. The buttons get a
			// listener that returns false, so their clicks still fire.
			this.viewFlipper.setOnTouchListener(new MenuMoveOnTouchListener(true));
			this.animLeftIn = AnimationUtils.loadAnimation(this, resourceHelper.getLayoutId("menu_anim_left_in"));
	        this.animLeftOut = AnimationUtils.loadAnimation(this, resourceHelper.getLayoutId("menu_anim_left_out"));
	        this.animRightIn = AnimationUtils.loadAnimation(this, resourceHelper.getLayoutId("menu_anim_right_in"));
	        this.animRightOut = AnimationUtils.loadAnimation(this, resourceHelper.getLayoutId("menu_anim_right_out"));
		}

		RelativeLayout monthLayout = (RelativeLayout) this.findViewById(resourceHelper.getItemId("topMonthLayout"));
		if (monthLayout != null) {
			monthLayout.setClickable(true);
			// The empty listener makes the header clickable, so it takes taps itself instead of
			// passing them to views beneath it.
			monthLayout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) { // do nothing
                }
			});
			this.topMonthDate = (TextView) this.findViewById(resourceHelper.getItemId("topMonthDate"));
			this.topDay = (TextView) this.findViewById(resourceHelper.getItemId("topDay"));
			// schedule is created only when the header exists. displayCurrentDate relies on that
			// null check and expects topMonthDate and topDay to be present whenever schedule is.
			this.schedule = new ScheduleHelper(this);
		}
		
		this.myClickListener = new GoMenuOnClickListener();
		this.myMenuTouchListener = new MenuMoveOnTouchListener(false);
		
		this.displayNotice();
		
		// 如果目前有設定檔，逕啟畫面。
		if(this.getGlobal().getMenuConfig()!=null){
		    // This calls the no-argument overload defined below, not the framework callback that
		    // takes a Configuration.
		    this.onConfigurationChanged();
		}
		
		// 如果點擊的為推播通知，則進入推播
		if(this.getGlobal().pushMessageID!=null){
			AppHelper.moveToPushMessagePage(this, false);
		}
		
	}
	
	private void displayNotice(){
		if(!this.isDispNotice){

			if(!AppDataUtility.isNull(this.getGlobal().getServerConfig().getBannerUrl())){
				//Pop-up 公告
				this.startActivity(this.myAppConfig.getNoticePopupPageIntent(this));
				return;
			}

		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		this.displayCurrentDate();

		if(this.getGlobal().getMenuConfig() == null){
			return;
		}
		
		// The menu is always rebuilt when the global config reports a change. Otherwise it is
		// rebuilt only when this class is not the configured start page and has never been
		// stopped, so the start page keeps the menu built in onCreate.
		if(this.getGlobal().isChangeMenuConfig()){
			this.onConfigurationChanged();
		}else{
			if(!this.myAppConfig.getStartPage().equals(this.getClass().getName())){
				if(!this.isPrev){
				    this.onConfigurationChanged();
				}
				
			}
		}
		
	}
	
	/**
	 * Called by this class rather than by the framework. UNDEFINED is treated as portrait, and any
	 * other orientation value changes nothing. For example, a portrait width of 480 with colCnt 3
	 * gives imageWidth 160. A colCnt of 0 would throw ArithmeticException.
	 */
	public void onConfigurationChanged() {
		int orientation = this.getResources().getConfiguration().orientation;
		ResourceHelper resourceHelper = this.getGlobal().getResourceHelper();
		switch(orientation){
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_PORTRAIT:
			if(this.mainLayout!=null){
				this.mainLayout.setBackgroundResource(resourceHelper.getDrawableIdByWindow("menu_bg"));
			}
			this.rowCnt = this.myAppConfig.getMenuRowSize(this, true);
			this.colCnt = this.myAppConfig.getMenuColSize(this, true);
			this.imageWidth = this.getMenuImageSize(true) / this.colCnt;
			this.iconSize = this.myAppConfig.getMenuIconSize(this);
			this.displayMenuItem();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(this.mainLayout!=null){
				int id = resourceHelper.getDrawableIdByWindow("menu_bg_land");
				// When getDrawableIdByWindow returns a negative id for "menu_bg_land", landscape
				// falls back to the portrait "menu_bg".
				if(id >= 0){
					this.mainLayout.setBackgroundResource(id);
				}else{
					this.mainLayout.setBackgroundResource(resourceHelper.getDrawableIdByWindow("menu_bg"));
				}
			}
			this.rowCnt = this.myAppConfig.getMenuRowSize(this, false);
			this.colCnt = this.myAppConfig.getMenuColSize(this, false);
			this.imageWidth = this.getMenuImageSize(false) / this.colCnt;
			this.iconSize = this.myAppConfig.getMenuIconSize(this);
			this.displayMenuItem();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.pageIndicatorOff = null;
		this.pageIndicatorOn = null;
		this.myClickListener = null;
		this.animLeftIn = null;
		this.animLeftOut = null;
		this.animRightIn = null;
		this.animRightOut = null;
	}
	
	/**
	 * Returns the screen width when isProt is true and the screen height otherwise, as reported by
	 * ResourceHelper.
	 */
	protected int getMenuImageSize(boolean isProt){
		ResourceHelper resourceHelper = this.getGlobal().getResourceHelper();
		return isProt ? resourceHelper.getScreenWidth() : resourceHelper.getScreenHeight();
	}
	
	@Override
	protected void pressBack(){ 
		// Back asks for confirmation with message FMSVC00013 before closing, instead of finishing
		// at once.
		DialogHelper.confirmAndClose(this, this.getLogger().getMessage("FMSVC00013")); 
	}
	
	protected void displayCurrentDate() {
		if (this.schedule != null) {
			this.schedule.update();
			this.topMonthDate.setText(this.schedule.getMonthDate());
			this.topDay.setText(this.schedule.getDays());
		}
	}
	
	/**
	 * 顯示選單
	 */
	protected void displayMenuItem(){
		
		// Old pages are removed before the config check, so a null config leaves the flipper
		// empty.
		if(this.viewFlipper==null){
			return;
		}
		
		this.viewFlipper.removeAllViews();
		
		MenuConfig config = this.getGlobal().getMenuConfig();

		if(config==null){
			return;
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Iterator<MenuItem> iterator = config.firstMenuIterator();
		
        int firstMenuCnt = config.getFirstMenuCount();

        ImageButton btns[] = new ImageButton[firstMenuCnt];
    	int currBtnSize = 0;
        MenuItem membItem = null;
        ImageButton btn = null;
        // The touch listener on each button returns false, so a swipe that starts on a button
        // still turns pages while the click can still fire.
        while (iterator.hasNext()){
    		membItem = iterator.next();
    		btn = membItem.getDrawableButton(this);
    		btn.setOnClickListener(this.myClickListener);
    		btn.setOnTouchListener(this.myMenuTouchListener);
    		btn.setMinimumWidth(this.iconSize);
    		btn.setMinimumHeight(this.iconSize);
    		btns[currBtnSize++] = btn;
        }
        
        ResourceHelper resource = this.getGlobal().getResourceHelper();
        LinearLayout tmpLayout = null;
        
        // The page count is rounded up. For example, 10 items in a 3x3 grid give 10/9 = 1 page
        // plus 1 for the remainder, so 2 pages. Zero items give zero pages, and nothing is built.
        int btnSize = rowCnt * colCnt;
        this.totPageCnt = config.getFirstMenuCount() / btnSize;
        if(config.getFirstMenuCount() % btnSize > 0){
        	this.totPageCnt ++;
        }
        
        LinearLayout pagingLayout = (LinearLayout) this.findViewById(resource.getItemId("pagingLayout"));
        
        // Indicators exist only when pagingLayout is present. Each page gets one inflated
        // "menu_paging" view with a pageOn and a pageOff image, and goPage(0) marks the first page
        // as current.
        if(pagingLayout!=null){
        	
        	pagingLayout.removeAllViews();
	        this.pageIndicatorOff = new ImageView[totPageCnt];
	        this.pageIndicatorOn = new ImageView[totPageCnt];
	        
	        for(int i=0; i<totPageCnt; i++){
	        	tmpLayout = (LinearLayout) inflater.inflate(resource.getLayoutId("menu_paging"), null);
	        	ImageView on = (ImageView) tmpLayout.findViewById(resource.getItemId("pageOn"));
		        ImageView off = (ImageView) tmpLayout.findViewById(resource.getItemId("pageOff"));
		        this.pageIndicatorOn[i] = on;
		        this.pageIndicatorOff[i] = off;
		        pagingLayout.addView(tmpLayout);
	        } 
	        this.goPage(0);
        }
		
        LinearLayout pageLayout = null, rowLayout = null, columnLayout = null;
        int currMenuIndex = 0, pageIndex = 0, rowIndex = 0, columnIndex = 0;
        int drawableId = -1;
        int columnWidth = this.imageWidth;
        LinearLayout.LayoutParams params = null;
        
		// The "menuline_bg" row background is applied only when its id is greater than 0.
		drawableId = resource.getDrawableId("menuline_bg");
		while(pageIndex < this.totPageCnt){
			
			pageLayout = new LinearLayout(this); 
			pageLayout.setOrientation(LinearLayout.VERTICAL);
			// One params object with weight 1 is shared by rows and cells, so rows split the page
			// height equally and cells split the row width equally.
			params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			params.weight = 1;
			if(this.rowCnt==2){
				// With two rows, a quarter of the spare width goes to each side. For example, (160
				// - 100) / 4 = 15, which narrows each column to 145 on every page.
				params.leftMargin = (this.imageWidth - this.iconSize) / 4;
				params.rightMargin = params.leftMargin;
				columnWidth = this.imageWidth - params.rightMargin;
			}
			rowIndex = 0;
			while(rowIndex < this.rowCnt){
				rowLayout = new LinearLayout(this); 
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);

				if(drawableId > 0){
					rowLayout.setBackgroundResource(drawableId);
				}
				columnIndex = 0;
				while(columnIndex < this.colCnt){
					columnLayout = new LinearLayout(this);
					columnLayout.setGravity(Gravity.CENTER);
					columnLayout.setMinimumWidth(columnWidth);
					
					// Empty cells are still added so the last page keeps the grid shape. With 10
					// items in 3x3, page two holds 1 button and 8 empty cells.
					if(firstMenuCnt > currMenuIndex){
					  columnLayout.addView(btns[currMenuIndex++]); 
					  rowLayout.addView(columnLayout, params);
					}else{
					  rowLayout.addView(columnLayout, params);
					}
					columnIndex++;
				}
				pageLayout.addView(rowLayout, params);
				rowIndex++;
			}
			// Each page's view id is its page index.
			pageLayout.setId(pageIndex);
			this.viewFlipper.addView(pageLayout);
			pageIndex++;
		}
        
	}

	/**
	 * 換頁
	 * @param nowPage
	 */
	protected void goPage(int nowPage){
		// Does nothing until the indicators are built. It turns every indicator off, then turns on
		// nowPage when it is in range, and updates currPage either way.
		if(this.pageIndicatorOn==null){
			return;
		}
		for(int i=0; i<this.pageIndicatorOn.length; i++){
			this.pageIndicatorOn[i].setVisibility(View.INVISIBLE);
			this.pageIndicatorOff[i].setVisibility(View.VISIBLE);
		}
		if(nowPage<this.pageIndicatorOn.length){
		    this.pageIndicatorOn[nowPage].setVisibility(View.VISIBLE);
		    this.pageIndicatorOff[nowPage].setVisibility(View.INVISIBLE);
		}
		this.currPage = nowPage;
	}
	
	/**
	 * 向左移動
	 */
	protected void goLeft(){
		
		// Moves forward and wraps after the last page, matching ViewFlipper.showNext. With 3 pages
		// the order is 0, 1, 2, 0.
		if((this.currPage +1) < totPageCnt){
			this.currPage += 1;
		}else{
			this.currPage = 0;
		}
		this.viewFlipper.setInAnimation(animLeftIn);
		this.viewFlipper.setOutAnimation(animLeftOut);
		this.viewFlipper.showNext();
		this.goPage(this.currPage);
	}
	
	/**
	 * 向右移動
	 */
	protected void goRight(){
		// Moves back one page. From page 0 it wraps to the last child, matching
		// ViewFlipper.showPrevious.
		if(this.currPage > 0){
			this.currPage -= 1;
			this.goPage(this.currPage);
		}else{
			this.currPage = viewFlipper.getChildCount() - 1;
		}
		this.viewFlipper.setInAnimation(animRightIn);
		this.viewFlipper.setOutAnimation(animRightOut);
		this.viewFlipper.showPrevious();
		this.goPage(this.currPage);
	}

	/**
	 * 按鈕事件Listener
	 */
	private class GoMenuOnClickListener implements View.OnClickListener{
		
		public void onClick(View v) {
			// The view's tag text is used as the menu ID. Views without a tag are ignored.
			Object tagObj = v.getTag();
			if(tagObj==null || tagObj.toString()==null){
				return;
			}

			String menuId = tagObj.toString();
			AppHelper.moveByMenuID(MenuIconActivity.this, menuId, false, false);
		}
	}
	
	/**
	 * Menu View OnTouch
	 */
	private class MenuMoveOnTouchListener implements View.OnTouchListener{
		
        /**
         * This value is returned for every event: true for the flipper's listener and false for
         * the buttons' listener.
         */
        private boolean isReturnValue = true;
		
		/**
		 * changeScreen is true from DOWN until UP. MOVE events act only while it is false, that
		 * is, when no DOWN has been seen since the last UP.
		 */
		private boolean changeScreen = false;
		
		private float start=0,end = 0;
		
		/**
		 * The sensitivities are distances in pixels along x: 30 for a finished drag and 50 for
		 * each step while moving.
		 */
		private static final int MOUSE_DRAG_SENSITIVITY = 30;
		
		private static final int MOUSE_MOVE_SENSITIVITY = 50;
		
		/**
		 * 
		 * @param isReturnValue value returned from onTouch
		 */
		public MenuMoveOnTouchListener(boolean isReturnValue){
			this.isReturnValue = isReturnValue;
		} 

		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				changeScreen = true;
				start = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				end = event.getX();
				// A negative start - end means the finger moved right. For example, start 100 and
				// end 200 give -100, which is below -30, so goRight shows the previous page.
				if ((start - end ) < -MOUSE_DRAG_SENSITIVITY) {
                    MenuIconActivity.this.goRight();
                }else if((start - end ) > MOUSE_DRAG_SENSITIVITY){
					MenuIconActivity.this.goLeft();
				}
				changeScreen = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(changeScreen){
					break;
				}else{
					end = event.getX();
					// start is reset after each page change. A long move therefore turns one page
					// for every further 50 px.
					if ((start - event.getX()) < -MOUSE_MOVE_SENSITIVITY) {
						start = event.getX();
						MenuIconActivity.this.goRight();
					} else if ((start - event.getX()) > MOUSE_MOVE_SENSITIVITY) {
						start = event.getX();
						MenuIconActivity.this.goLeft();
					} 
				}
				break;
			}
			return this.isReturnValue;
		}
		
	}
	
}
