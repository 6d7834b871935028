/*
 * Builds the JSON request bodies the client posts to its server, and reads fields back out of JSON
 * replies. Each builder fills a fresh JSONObject from its arguments and the shared AppConfig and
 * UserConfig singletons. The menu builder also draws on the global application's ServerConfig and
 * ResourceHelper. If a put fails, a builder returns null instead of throwing. On the reading side,
 * a reply string becomes a JSONObject, and ErrorCode, ErrorMsg and other fields come out with
 * defaults instead of exceptions. Callers such as the login flow therefore only test for null and
 * for isSuccessResult.
 */
package com.sz.fspmobile.net;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMessageHelper {

    public static final String KEY_ERROR_CODE = "ErrorCode";
    public static final String KEY_ERROR_MSG = "ErrorMsg";
    /**
     * Compared with the text that getErrorCode returns, so a reply whose ErrorCode is the number 0
     * or the string "0" counts as success.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * Gathers the device, OS and app identity. The Token field comes from UserConfig's C2DM ID,
     * and CurrVer and DeviceID also come from UserConfig; the rest comes from AppConfig.
     */
    public static JSONObject getStartMessage() {

        JSONObject start = new JSONObject();
        AppConfig appConf = AppConfig.getSharedInstance();
        UserConfig userConf = UserConfig.getSharedInstance();

        try {
            start.put("ConnKey", appConf.getSiteKey());
            start.put("CurrVer", userConf.getCurrentAppVersion());
            start.put("OSType", appConf.getDeviceOSType());
            start.put("OSBldID", appConf.getDeviceOSVersion());
            start.put("Token", userConf.getC2dmID());
            start.put("UUID", appConf.getDeviceUuid());
            start.put("MobileNo", appConf.getPhoneNumber());
            start.put("Model", appConf.getDeviceModel());
            start.put("DeviceID", userConf.getDeviceID());
            start.put("SvrID", appConf.getServerID());

        } catch (JSONException e) {
            // Every builder here handles JSONException the same way: the partly filled object is
            // dropped and null is returned, so callers must test for null before sending.
            return null;
        }

        return start;

    }

    /**
     * The RSA public key and session key are stored exactly as the caller passes them, wrapped
     * with the language and connection key; no encryption happens in this method.
     */
    public static JSONObject getAESMessage(String rsaPublicKey, String sessionKey) {

        JSONObject aes = new JSONObject();

        AppConfig appConf = AppConfig.getSharedInstance();

        try {
            aes.put("Lang", appConf.getLang());
            aes.put("ConnKey", appConf.getSiteKey());
            aes.put("RSAPubKey", rsaPublicKey);
            aes.put("CryptoConnKey", sessionKey);
        } catch (JSONException e) {
            return null;
        }

        return aes;

    }

    /**
     * pwdCryptoType tells the server how to read PWD; LoginHelper passes an empty string here when
     * the password is plain text.
     */
    public static JSONObject getLoginMessage(String userID, String password, String pwdCryptoType) {

        JSONObject login = new JSONObject();

        try {
            login.put("UserID", userID);
            login.put("PWD", password);
            login.put("PWDCryptoType", pwdCryptoType);

            AppConfig appConf = AppConfig.getSharedInstance();
            login.put("UUID", appConf.getDeviceUuid());
            login.put("MobileNo", appConf.getPhoneNumber());
            login.put("Lang", appConf.getLang());
            login.put("DeviceID", UserConfig.getSharedInstance().getDeviceID());
            login.put("ConnKey", appConf.getSiteKey());
            login.put("OSType", appConf.getDeviceOSType());
            login.put("OSBldID", appConf.getDeviceOSVersion());
            login.put("Model", appConf.getDeviceModel());
        } catch (JSONException e) {
            return null;
        }

        return login;
    }

    public static JSONObject getDeviceRequestMessage(String userID, String password) {

        JSONObject token = new JSONObject();
        try {

            token.put("UserID", userID);
            token.put("PWD", password);

            AppConfig appConf = AppConfig.getSharedInstance();
            UserConfig userConf = UserConfig.getSharedInstance();

            token.put("ConnKey", appConf.getSiteKey());
            token.put("OSType", appConf.getDeviceOSType());
            token.put("OSBldID", appConf.getDeviceOSVersion());
            token.put("Token", userConf.getC2dmID());
            token.put("UUID", appConf.getDeviceUuid());
            token.put("MobileNo", appConf.getPhoneNumber());
            token.put("Model", appConf.getDeviceModel());
            token.put("Lang", appConf.getLang());

            // The three location fields are always sent as empty strings.
            token.put("LocX", "");
            token.put("LocY", "");
            token.put("LocZ", "");

        } catch (JSONException e) {
            return null;
        }

        return token;

    }

    /**
     * Asks about an earlier device request by its request number, so only that number, the
     * connection key and the language are sent.
     */
    public static JSONObject getDeviceRequestStatusMessage(String ReqNo) {

        JSONObject tokenS = new JSONObject();
        try {
            AppConfig appConf = AppConfig.getSharedInstance();
            tokenS.put("ConnKey", appConf.getSiteKey());
            tokenS.put("ReqNo", ReqNo);
            tokenS.put("Lang", appConf.getLang());

        } catch (JSONException e) {
            return null;
        }

        return tokenS;
    }

    public static JSONObject getMenuMessage(String userID) {

        JSONObject menu = new JSONObject();
        AppConfig appConf = AppConfig.getSharedInstance();
        FSPGlobalApplication app = FSPGlobalApplication.getGlobalApplicationContext();
        ServerConfig serverConf = app.getServerConfig();
        ResourceHelper resHelper = app.getResourceHelper();

        try {
            // A null userID leaves the UserID key out instead of sending it.
            if (userID != null) {
                menu.put("UserID", userID);
            }
            menu.put("OSType", appConf.getDeviceOSType());
            menu.put("DensityType", resHelper.getDensityType());
            menu.put("ScreenWidth", resHelper.getScreenWidth());
            menu.put("ScreenHeight", resHelper.getScreenHeight());
            menu.put("DevDeviceYN", serverConf.getDevDevice());
            menu.put("Lang", appConf.getLang());
            menu.put("ConnKey", appConf.getSiteKey());


        } catch (JSONException e) {
            return null;
        }

        return menu;


    }

    public static JSONObject getPushConfirmMessage(String msgId) {

        JSONObject pushConf = new JSONObject();

        try {
            UserConfig userConf = UserConfig.getSharedInstance();
            pushConf.put("UserID", userConf.getDeviceID());
            pushConf.put("MessageID", msgId);
        } catch (JSONException e) {
            return null;
        }

        return pushConf;

    }

    public static JSONObject getPushNoSendMessage() {

        JSONObject pushNo = new JSONObject();

        try {
            UserConfig userConf = UserConfig.getSharedInstance();
            pushNo.put("UserID", userConf.getDeviceID());
        } catch (JSONException e) {
            return null;
        }

        return pushNo;

    }

    /**
     * Builds a DevicePolicyAction request: the fixed keys go in first, then each param entry is
     * copied in HashMap iteration order.
     */
    public static JSONObject getDevicePolicyMessage(String procType, HashMap<String, String> param) {

        JSONObject devMessage = new JSONObject();

        AppConfig appConf = AppConfig.getSharedInstance();
        UserConfig userConf = UserConfig.getSharedInstance();

        try {
            devMessage.put("fsp_action", "DevicePolicyAction");
            devMessage.put("ConnKey", appConf.getSiteKey());
            devMessage.put("DeviceID", userConf.getDeviceID());
            devMessage.put("ProcType", procType);

            // Param entries are put after the fixed keys, so a param key such as "ProcType"
            // replaces the fixed value; a null map adds nothing.
            if (param != null) {
                Set<String> keys = param.keySet();
                Iterator<String> itr = keys.iterator();
                String key;
                while (itr.hasNext()) {
                    key = itr.next();
                    devMessage.put(key, param.get(key));
                }
            }

        } catch (JSONException e) {
            return null;
        }


        return devMessage;

    }

    /**
     * Returns null for a null string, an empty string and text that does not parse as a JSON
     * object, so one null test covers all three.
     */
    public static JSONObject getResponseMessage(String jsonString) throws JSONException {
        if (jsonString == null || jsonString.equals("")) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }

        return json;

    }

    /**
     * Reads ErrorCode as any JSON type and returns its text; a missing key or an empty string
     * gives "-1". For example, {"ErrorCode":0} yields "0", while {"ErrorCode":""} and {} both
     * yield "-1".
     */
    public static String getErrorCode(JSONObject json) {
        Object errorCode = null;
        try {
            errorCode = json.get(KEY_ERROR_CODE);
        } catch (JSONException e) {
            errorCode = null;
        }
        if (errorCode == null || errorCode.equals("")) {
            errorCode = "-1";
        }

        return errorCode.toString();

    }

    /**
     * A missing key gives an empty string, and so does a stored value whose text is "null", so
     * {"Name":null} and {} both return "".
     */
    public static String getString(JSONObject json, String key) {
        String ret = null;
        try {
            ret = json.getString(key);
        } catch (JSONException e) {
            ret = "";
        }

        if (ret == null || ret.equals("null")) {
            ret = "";
        }

        return ret;


    }

    /**
     * Returns null when the key is missing or holds something other than a JSON object.
     */
    public static JSONObject getJSONObject(JSONObject json, String key){
        JSONObject ret = null;
        try {
            ret = json.getJSONObject(key);
        } catch (JSONException e) {
            ret = null;
        }
        
        return ret;
    }
    
    /**
     * Unlike getErrorCode, a missing ErrorMsg gives an empty string rather than a default code;
     * any other value is returned as its text.
     */
    public static String getErrorMsg(JSONObject json) {
        Object errorMsg = null;

        try {
            errorMsg = json.get(KEY_ERROR_MSG);
        } catch (JSONException e) {
            errorMsg = "";
        }
        if (errorMsg == null) {
            errorMsg = "";
        }

        return errorMsg.toString();
    }

    /**
     * A reply with no ErrorCode gives "-1" from getErrorCode and so counts as a failure.
     */
    public static boolean isSuccessResult(JSONObject json) {
        return getErrorCode(json).equals(SUCCESS_CODE);
    }
    
}
