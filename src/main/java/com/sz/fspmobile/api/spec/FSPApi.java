package com.sz.fspmobile.api.spec;

import android.content.Intent;

import org.json.JSONArray;

/**
 * An API that web pages call through the ApiManager.
 */
public interface FSPApi {

	/**
	 * Runs one action of this API.
	 * @param action name of the action
	 * @param inputs arguments given by the page
	 * @param callbackName page function that receives the result
	 * @return the result, or null when the action is unknown
	 */
	public FSPResult execute(String action, JSONArray inputs, String callbackName);

	/**
	 * Receives the result of an activity this API started through
	 * {@link FSPApiActivity#startActivityForResult(FSPApi, Intent, int)}.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
