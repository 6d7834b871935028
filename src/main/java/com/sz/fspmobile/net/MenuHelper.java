/*
 * Menu request handler built on DefaultRequestHelper. It supplies the start, error and success
 * message codes for menus. It also turns a menu reply into a MenuConfig that replaces the global
 * application's menu configuration.
 */
package com.sz.fspmobile.net;

import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.util.AppHelper;

import org.json.JSONObject;

public class MenuHelper extends DefaultRequestHelper {

    public MenuHelper(Handler handler) {
        super(handler);
    }

    /**
     * Stores the new configuration and returns null rather than building a Message of its own.
     */
    @Override
    protected Message afterResponse(JSONObject json) {

        MenuConfig menuConf = new MenuConfig(json);

        FSPGlobalApplication app = FSPGlobalApplication.getGlobalApplicationContext();

        app.updateMenuConfig(menuConf);

        return null;

    }

    @Override
    protected int getStartMessageCode() {

        return AppHelper.MSG_START_MENU;
    }


    @Override
    protected int getErrorMessageCode() {

        return AppHelper.MSG_ERROR_MENU;

    }

    @Override
    protected int getSuccessMessageCode() {

        return AppHelper.MSG_END_MENU;
    }

}
