/*
 * Keeps the app's per-user settings and login state, backed by a private SharedPreferences file
 * whose name comes from the app name with filesystem-unsafe characters turned into underscores.
 * Most accessors map one fixed string key to a value, and booleans and numbers are stored as
 * strings and parsed on read. All writes go through one shared Editor: by default each set or
 * remove commits at once, but setAllCommitMode defers them until commitAll, which also restores
 * auto-commit. The login flag and session key live only in memory and are cleared by dispose. The
 * single instance is created lazily by getSharedInstance and registers itself with the global
 * application as a resource.
 */
package com.sz.fspmobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.StringOperator;

public class UserConfig implements Disposable {

    private static UserConfig sharedInstance = null;
    /**
     * True means every setString or remove commits immediately; setAllCommitMode clears it and
     * commitAll sets it back.
     */
    private boolean isAutoCommit = true;

    private SharedPreferences sharedPreference = null;
    /**
     * Created on first write and then reused for the life of the instance, so pending batch edits
     * and later commits share one editor.
     */
    private Editor editor = null;

    private UserConfig() {
        Context context = FSPGlobalApplication.getGlobalApplicationContext();
        FSPGlobalApplication.getGlobalApplicationContext().addResource(this);
        String appName = AppConfig.getSharedInstance().getAppName();

        // Each of these characters becomes "_", so an app name such as "My App.v2" gives the
        // preference file "My App_v2_Pref".
        String[] escapeStrings = {"\\", "/", ":", "*", "?", "\"", "'", "<", ">", "|", "."};
        for(String value : escapeStrings) {
            appName = StringOperator.replaceString(appName, value, "_");
        }

        sharedPreference = context.getSharedPreferences(appName + "_Pref", Context.MODE_PRIVATE);
    }

    private Editor getEditor() {
        // One editor, so that commitAll commits the changes set in batch mode
        if(editor == null) {
            editor = sharedPreference.edit();
        }
        return editor;
    }

    private SharedPreferences getSharedPreference() {
        return sharedPreference;
    }

    /**
     * The first call needs the global application context and AppConfig to be ready, because the
     * constructor reads both.
     */
    public static UserConfig getSharedInstance() {
        if(sharedInstance == null) {
            sharedInstance = new UserConfig();
        }

        return sharedInstance;
    }

    public String getCurrentAppVersion() {
        // Falls back to the version configured in AppConfig until a value has been stored under
        // this key.
        return getString("CurrentAppVersion", AppConfig.getSharedInstance().getAppVersion());
    }

    public String getString(String key, String defValue) {
        return getSharedPreference().getString(key, defValue);
    }

    public void setString(String key, String value) {
        Editor editor = getEditor();
        editor.putString(key, value);

        // In batch mode the change stays pending in the shared editor until commitAll runs.
        if(isAutoCommit) {
            editor.commit();
        }
    }

    public void remove(String key) {
        Editor editor = getEditor();
        editor.remove(key);

        if(isAutoCommit) {
            editor.commit();
        }
    }

    public void setAllCommitMode() {
        this.isAutoCommit = false;
    }

    /**
     * Commits the pending edits only when batch mode is on, and always leaves the instance in
     * auto-commit mode, so calling it in auto mode changes nothing.
     */
    public void commitAll() {

        if(!this.isAutoCommit) {
            Editor editor = getEditor();
            editor.commit();
        }

        this.isAutoCommit = true;
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case, so a missing key falls back
     * to defValue, and any other stored text, including an empty string, reads as false.
     */
    public boolean getBoolean(String key, String defValue) {
        return Boolean.valueOf(getSharedPreference().getString(key, defValue));
    }

    public boolean isUseAutoLogin() {
        return getBoolean("useAutoLogin", "false");
    }

    /**
     * True only when auto-login is enabled, a user id and password are stored, and this process
     * has not already logged in.
     */
    public boolean isAutoLogin() {
        return isUseAutoLogin() && AppDataUtility.isNotNull(getUserId()) && AppDataUtility.isNotNull(getPassword()) && ! hasLogin();
    }

    public void setUseAutoLogin(boolean isUseAutoLogin) {
        setString("useAutoLogin", String.valueOf(isUseAutoLogin));
    }

    public String getUserId() {
        return getString("userId", "");
    }

    public void setUserId(String userId) {
        setString("userId", userId);
    }

    public String getPassword() {
        return getString("pwd", "");
    }

    public void setPassword(String password) {
        setString("pwd", password);
    }

    public void setPushGroups(String groups) {
        setString("pushGroups", groups);
    }

    public void setPushTopics(String topics) {
        setString("pushTopics", topics);
    }

    public String getPushGroups() {
        return getString("pushGroups", "");
    }

    public String getPushTopics() {
        return getString("pushTopics", "");
    }

    public boolean isUseSaveUserId() {
        return getBoolean("useSaveUserId", "true");
    }

    public void setUseSaveUserId(boolean isUserSaveUserId) {
        setString("useSaveUserId", String.valueOf(isUserSaveUserId));
    }

    public boolean isUseSavePassword() {
        return getBoolean("useSavePwd", "false");
    }

    public void setUseSavePassword(boolean isUseSavePassword) {
        setString("useSavePwd", String.valueOf(isUseSavePassword));
    }

    /**
     * Not persisted, so it starts false in every new process and is reset by dispose.
     */
    private boolean isLogin = false;

    private String sessionKey;

    public boolean hasLogin() {
        return isLogin;
    }

    public void setLogin(String sessionKey) {
        this.isLogin = true;
        this.sessionKey = sessionKey;
    }

    public String getSessionId() {
        return sessionKey;

    }

    public boolean isUsePush() {
        return getBoolean("usePush", "false");
    }

    public void setUsePush(boolean isUsePush) {
        setString("usePush", String.valueOf(isUsePush));
    }

    public boolean isUsePushSound() {
        return getBoolean("usePushSound", "false");
    }

    public void setUsePushSound(boolean isUsePushSound) {
        setString("usePushSound", String.valueOf(isUsePushSound));
    }

    public boolean isUsePushVibration() {
        return getBoolean("usePushVibration", "true");
    }

    public void setUsePushVibration(boolean isUsePushVibration) {
        setString("usePushVibration", String.valueOf(isUsePushVibration));
    }

    public boolean isUseAutoLogoff() {
        return getBoolean("useAutoLogoff", "false");
    }

    public void setUseAutoLogoff(boolean useAutoLogoff) {
        setString("useAutoLogoff", String.valueOf(useAutoLogoff));
    }

    public boolean isUseScreenLock() {
        return getBoolean("useScreenLock", "true");
    }

    public void setUseScreenLock(boolean isUseScreenLock) {
        setString("useScreenLock", String.valueOf(isUseScreenLock));
    }

    public long getScreenLockSeconds() {

        String value = getString("screenLockSeconds", "0");
        // The value is written by setScreenLockSeconds as a decimal string; anything else stored
        // under this key makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(value);
    }

    public void setScreenLockSeconds(long seconds) {
        setString("screenLockSeconds", String.valueOf(seconds));
    }

    public String getScreenLockPassword() {
        return getString("screenLockPassword", "000000");
    }

    public void setScreenLockPassword(String password) {
        setString("screenLockPassword", password);
    }

    public String getPinString() {
        return getString("pinString", "");
    }

    public void setPinString(String pinString) {
        setString("pinString", pinString);
    }

    public String getDeviceID() {
        return getString("deviceID", "");
    }

    public void setDeviceID(String deviceID) {
        setString("deviceID", deviceID);
    }

    public String getDeviceRequestNo() {
        return getString("deviceRequestNo", "");
    }

    public void setDeviceRequestNo(String requestNo) {
        setString("deviceRequestNo", requestNo);
    }

    public static final String DEVICE_STATUS_OK = "A";
    public static final String DEVICE_STATUS_REJECT = "R";
    public static final String DEVICE_STATUS_REQUEST = "Q";

    public String getDeviceStatus() {
        return getString("deviceStatus", "");
    }

    public void setDeviceStatus(String deviceStatus) {
        setString("deviceStatus", deviceStatus);
    }

    public String getC2dmID() {
        // The value is stored under the key "c2cmID", so changing that key would lose values
        // already saved under it.
        return getString("c2cmID", "");
    }

    public void setC2dmID(String c2dmID) {
        setString("c2cmID", c2dmID);
    }

    public String getPushTokenAppVersion() {
        return getString("pushTokenAppVersion", "");
    }

    public void setPushTokenAppVersion(String appVersion) {
        setString("pushTokenAppVersion", appVersion);
    }

    public void setServerAppID(String serverAppID) {
        setString("serverAppID", serverAppID);
    }

    public String getServerAppID() {
        return getString("serverAppID", "");
    }

    public void setModifiedTime(String tableID, String subID, long time) {
        // The key joins the ids with "_", so tableID "T1" and subID "A" store the time under
        // "T1_A"; getModifiedTime returns 0 while that key is absent.
        setString(tableID + "_" + subID, String.valueOf(time));
    }

    public long getModifiedTime(String tableID, String subID) {
        return Long.parseLong(getString(tableID + "_" + subID, "0"));
    }

    public void setZipFileList(String tableID, String subID, String list) {
        // Shares the "T1_A" style prefix with the modified-time key and adds "_list", so both
        // values for one table and sub-id sit side by side.
        setString(tableID + "_" + subID + "_list", list);
    }

    public String getZipFileList(String tableID, String subID) {
        return getString(tableID + "_" + subID + "_list", "");
    }

    public void makePinString(String id, String password, String deviceId) {
        try {
            // Encrypts "password|deviceId" through AESHelper with the id as first argument; if
            // that throws, nothing is stored and the previous pin string stays.
            String pinString = AESHelper.encrypt(id, password + "|" + deviceId);
            setPinString(pinString);

        } catch (Exception excep) {

        }
    }

    @Override
    public void dispose() {
        sessionKey = null;
        isLogin = false;
    }

    /**
     * Clears every key in this preference file and commits at once, whatever the batch mode.
     * Because the editor is shared, uncommitted batch edits are written in the same commit, and
     * Android applies clear before an editor's puts, so those values survive.
     */
    public void destoryData() {
    	Editor editor = getEditor();
    	editor.clear();
    	editor.commit();
    }
}
