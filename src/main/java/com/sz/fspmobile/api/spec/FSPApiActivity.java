package com.sz.fspmobile.api.spec;

import android.content.Intent;

/**
 * The activity that hosts a web view with the API: page controls the APIs and the
 * XPlatform bridge use.
 */
public interface FSPApiActivity {

	/** Runs the script in the current web view. */
	public void loadJavascript(String script);

	public void setVisibleMenubar(boolean visible);

	public boolean isShowMenubar();

	public void setVisibleTitlebar(boolean visible);

	public boolean isShowTitlebar();

	/** Configuration.orientation of the activity. */
	public int getScreenOrientation();

	/** 1 portrait, 2 landscape, other values the sensor. */
	public void setScreenOrientation(int orientation);

	public void setVisibleBackButton(boolean visible);

	public boolean isVisibleBackButton();

	public void setVisibleTitleIcon(boolean visible);

	public boolean isVisibleTitleIcon();

	public void setTitleText(String title);

	public String getTitleText();

	/**
	 * Starts an activity for a result; the activity keeps the API and hands it the result
	 * through {@link FSPApi#onActivityResult(int, int, Intent)}.
	 */
	public void startActivityForResult(FSPApi callerApi, Intent intent, int requestCode);

	public int getHttpTimeOut();

	/** Page function that the back key runs instead of closing the screen. */
	public void overrideBack(String functionName);

	/** Closes the screen. */
	public void remove();
}
