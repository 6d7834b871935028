/*
 * Inflates the layout that the resource helper finds under the name titlebar and adds it as this
 * LinearLayout's only child, once, from the constructor.
 */
package com.sz.fspmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sz.fspmobile.app.FSPGlobalApplication;

public class TitleBarView extends LinearLayout {
  private boolean init = false;
  
  public TitleBarView(Context context) {
    this(context, null);
  }
  
  public TitleBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!init) init();
  }
  
  private void init() {
    this.init = true;
    LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int layout = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getLayoutId("titlebar");
    this.removeAllViews();
    // Passing this as parent without attaching lets the inflated root take LinearLayout layout
    // params from its XML attributes.
    addView(li.inflate(layout, this, false));
  }
}
