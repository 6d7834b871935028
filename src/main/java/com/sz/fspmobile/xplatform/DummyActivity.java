/*
 * Keeps one pending push message in static fields, which the push notification handler sets and
 * the main web activity reads; the activity itself finishes as soon as it is created.
 */
package com.sz.fspmobile.xplatform;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

    public static boolean ON_MESSAGE= false;
    public static String  MESSAGE= null;
    public static String  MESSAGE_ID = null;
    public static String  SEND_USER_ID = null;
    public static Bundle OTHER_DATA = null;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	finish();
    }

}
