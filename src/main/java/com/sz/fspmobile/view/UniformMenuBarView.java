/*
 * Lays out the configured menu-bar items as image buttons that share the bar's full width equally,
 * with no scrolling. init fills the layout from the global menu config's menu-bar iterator, and
 * each button sends its clicks to onClick, which passes the button's tag as a menu id to
 * AppHelper.moveByMenuID.
 */
package com.sz.fspmobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.Iterator;

public class UniformMenuBarView extends LinearLayout implements View.OnClickListener {
  private boolean init = false;
  
  public UniformMenuBarView(Context context) {
    this(context, null);
  }

  public UniformMenuBarView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    if (!init) init();
  }
  
  private void init() {
    this.init = true;
    
    this.removeAllViews();
    
    // Fills its parent in both directions and places the buttons left to right.
    this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    this.setOrientation(LinearLayout.HORIZONTAL);
    
    ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

    this.setClickable(true);
    this.setBackgroundColor(Color.TRANSPARENT);

    final int item = resourceHelper.getDrawableId("menubar_bg");
    if (item >= 0) this.setBackgroundResource(item);
    
    MenuConfig menuConfig = FSPGlobalApplication.getGlobalApplicationContext().getMenuConfig();
    if (menuConfig != null) {
      LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      // A weight of 1 on every button gives each the same share of the width; four buttons get a
      // quarter each.
      layParams.weight = 1;
      Iterator<MenuItem> it = menuConfig.menuBarIterator();
      while (it.hasNext()) {
        final MenuItem menu = it.next();
        ImageButton imgbtn = menu.getDrawableButton((Activity) getContext());
        imgbtn.setClickable(true);
        imgbtn.setOnClickListener(this);

        addView(imgbtn, layParams);
      }
    }
    
  }

  @Override
  public void onClick(View v) {
    // The tag is read as a String menu id, and the context must be an Activity for the cast.
    String id = (String) v.getTag();
    AppHelper.moveByMenuID((Activity) getContext(), id, true, false);
  }
  
  
  
}
