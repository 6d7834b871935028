/*
 * Places the first-level menu buttons at fixed x/y positions on an AbsoluteLayout instead of the
 * parent's paged grid. The positions come from the XML resource "menu_point". That resource is
 * parsed once into a map from a "width_height" key to an ordered list of points, and a group
 * flagged def="true" serves as the fallback. displayMenuItem runs through the parent's
 * onConfigurationChanged(). It loads the points if needed, builds one button per first-level item,
 * looks up the list for the current display size and pairs buttons with points in order.
 */
package com.sz.fspmobile.activity;

import android.content.res.XmlResourceParser;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuIconAbsoluteActivity extends MenuIconActivity {

    /**
     * Key : 正常/ 橫幅, ex: point.put("320_450", {points,points,....}
     */
    private HashMap<String, ArrayList<MenuPointItem>> point = null;
    /**
     * 預設點位置資料
     */
    private ArrayList<MenuPointItem> defaultPoint = null;
    
    @Override
	protected String getLayoutID(){
    	return "menu_absolute";
    }
    
    @Override
    protected void displayMenuItem(){
    	
    	MenuConfig config = this.getGlobal().getMenuConfig();
    	
    	if(config==null){
    		return;
    	}
    	
        // Points load only once per instance. loadMenuPoint sets this map before it checks the
        // resource, so a missing resource leaves an empty map and is not retried on later
        // rotations.
        if(this.point==null){
        	loadMenuPoint();
        }
        
        AbsoluteLayout lay = (AbsoluteLayout) this.findViewById(this.getGlobal().getResourceHelper().getItemId("menuAbsoluteLayout"));
        if(lay==null){
        	return;
        }
        
        lay.removeAllViews();
        
        Iterator<MenuItem> iterator = config.firstMenuIterator();

        // The array length comes from getFirstMenuCount, so the iterator must not yield more items
        // than that count.
        ImageButton btns[] = new ImageButton[config.getFirstMenuCount()];
    	int currBtnSize = 0;
        MenuItem membItem = null;
        ImageButton btn = null;
        while (iterator.hasNext()){
    		membItem = iterator.next();
    		btn = membItem.getDrawableButton(this);
    		btn.setOnClickListener(this.myClickListener);
    		btns[currBtnSize++] = btn;
        }
        
        // Width and height are read at call time, so rotating swaps the key: a 320x480 screen
        // looks up "320_480" in portrait and "480_320" in landscape.
        ArrayList<MenuPointItem> pt = this.getMenuPoint(this.getWindowManager().getDefaultDisplay().getWidth(), this.getWindowManager().getDefaultDisplay().getHeight());
        if(pt==null || pt.size()<=0){
        	return;
        }
        
        // Only as many buttons as there are points are added. For example, 9 buttons and 6 points
        // place the first 6 buttons and leave the other 3 out of the layout.
        int size = btns.length>pt.size() ? pt.size() : btns.length;
        MenuPointItem pointItem = null;
        for(int i=0; i<size; i++){
        	pointItem = pt.get(i);
        	// A width or height of 0, from a missing or unparsable attribute, falls back to
        	// iconSize.
        	btns[i].setMinimumHeight(pointItem.h>0 ? pointItem.h : this.iconSize);
    		btns[i].setMinimumWidth(pointItem.w>0 ? pointItem.w : this.iconSize);
        	AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
                 pointItem.x, pointItem.y);
        	lay.addView(btns[i], params);
        }
    }
    
    /**
     * Holds one parsed position. Every field defaults to 0 when its attribute is absent or not a
     * number.
     */
    class MenuPointItem{
    	int x=0;
    	int y=0;
    	int w=0;
    	int h=0;
    }
    
    /**
     * 讀取XML檔中設定的按鈕位置資料
     */
    protected void loadMenuPoint(){
    	this.point = new HashMap<String, ArrayList<MenuPointItem>> ();
    	
    	Logger logger = Logger.getLogger();
    	
    	int resId = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getXmlId("menu_point");
    	
        if(resId<=0){
        	logger.write("FMSVC00018");
        	return;
        }

    	XmlResourceParser parser = FSPGlobalApplication.getGlobalApplicationContext().getResources().getXml(resId);
    	
    	int eventType = -1;
    	String tag = null;
    	ArrayList<MenuPointItem> points = null;
    	MenuPointItem pointItem = null;
    	String tmpW = "", tmpH="", key="", default_=""; 
    	// eventType starts at -1, which matches neither START_TAG nor END_TAG, so the first pass
    	// reads no tag and only advances the parser.
    	while (eventType != XmlPullParser.END_DOCUMENT) {
    		tag = parser.getName();
    		if(eventType == XmlPullParser.START_TAG){
    			if(tag.equals("points")){
    				points = new ArrayList<MenuPointItem>();
    				tmpW = parser.getAttributeValue(null, "w");
    				tmpH = parser.getAttributeValue(null, "h");
    				default_ = parser.getAttributeValue(null, "def");

    			}else if(tag.equals("point")){
        			String x=parser.getAttributeValue(null, "x");
        			String y=parser.getAttributeValue(null, "y");
        			String w=parser.getAttributeValue(null, "w");
        			String h=parser.getAttributeValue(null, "h");
        			// points without coordinates are skipped
        			if(x!=null && y!=null && !x.equals("") && !y.equals("")){
        			pointItem = new MenuPointItem();
    				// x and y are parsed in that order inside one try block. x="abc" leaves both x
    				// and y at 0, while x="5" with y="abc" gives x=5 and y=0.
    				try{
    				    pointItem.x = Integer.parseInt(x);
    				    pointItem.y = Integer.parseInt(y);
    				}catch(java.lang.NumberFormatException ignore){
    					
    				}
    				if(w!=null && !w.equals("")){
    					try {
							pointItem.w = Integer.parseInt(w);
						} catch (java.lang.NumberFormatException ignore) {

						}
    				}
    				if(h!=null && !h.equals("")){
    					try {
							pointItem.h = Integer.parseInt(h);
						} catch (java.lang.NumberFormatException ignore) {

						}
    				}
    				points.add(pointItem);
        			}
    			}
    		}else if(eventType == XmlPullParser.END_TAG){
    			
    			// A points group is stored only at its end tag. A later group with the same w_h
    			// key replaces the earlier one.
    			if(tag.equals("points")){
    			    key = tmpW+"_"+tmpH;
        			this.point.put(key, points);
        			// When several groups are flagged as default, the last one wins.
        			if(default_!=null && default_.equalsIgnoreCase("true")){
        				this.defaultPoint = points;
        			}
    			}
    			
    		}
	    	try {
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				logger.writeException("MenuIconAbsoluteActivity#loadMenuPoint()", e);
			} catch (IOException e) {
				logger.writeException("MenuIconAbsoluteActivity#loadMenuPoint()", e);
			}
	    		
    	}
    	parser.close();
    	
    	
    }
    
    /**
     * 取得符合螢幕寬高的按鈕位置資料
     * @param width
     * @param height
     * @return
     */
    protected ArrayList<MenuPointItem> getMenuPoint(int width, int height){
        // point is null only before loadMenuPoint has run, and at that time defaultPoint is null
        // as well.
        if(point==null){
        	return this.defaultPoint;
        }
    	String key = width+"_"+height;
    	ArrayList<MenuPointItem> arr = this.point.get(key);
    	// Only an exact match on the width_height key is used. Any other size gets the default
    	// list, which may be null.
    	return arr != null ? arr : this.defaultPoint;
    }
}
