/*
 * Base activity for popup-style screens: it removes the window title and dims whatever lies behind
 * at 75%. Subclasses build their content in doCreate. Once doCreate returns, the view named
 * "popWin", if present, slides in horizontally over half a second.
 */
package com.sz.fspmobile;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.ResourceHelper;

public class BasePopupActivity extends BaseActivity {
	private final static String mainWinID = "popWin"; //main window
	
	protected ResourceHelper resourceHelper = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		//title bar없음
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.75f;
		getWindow().setAttributes(lp);
		
		// doCreate must set the content view, because the lookup of the popup window view on the
		// next line needs the layout to exist.
		doCreate(savedInstanceState);
		
		View vwWin = findViewById(resourceHelper.getItemId(mainWinID));
		if(vwWin != null) {
			// The X start is -1.0 of the parent's width, so the window starts one full parent
			// width to the left and ends at its laid-out position; Y does not move.
			final TranslateAnimation animation = new TranslateAnimation(
			        Animation.RELATIVE_TO_PARENT, -1.0f, // fromXDelta
			        Animation.RELATIVE_TO_SELF, 0.0f, // toXDelta
			        Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
			        Animation.RELATIVE_TO_SELF, 0.0f); // toYDelta
			animation.setDuration(500);
			// setFillAfter keeps the view at the animation's end position once it finishes.
			animation.setFillAfter(true);
			vwWin.setAnimation(animation);
			animation.start();
		}
	}
	
	
	protected ResourceHelper getResourceHelper() {
		return resourceHelper;
	}

	/**
	 * Hook for subclass setup, called after the window is dimmed and before the slide-in animation
	 * is attached.
	 */
	protected void doCreate(Bundle savedInstanceState) {
		
	}
	

	//------------------------------------
	// 닫기버튼을 클릭했을때 처리
	//------------------------------------		
	public class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}	
}
