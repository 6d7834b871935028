/*
 * Bridges script calls to native work. exec parses one JSON command, picks the target by its div
 * and method fields, and keeps HybridRequest objects in a map keyed by the command's id across
 * calls. A HybridRequest lives from a constructor command to a destroy command, and setData,
 * transaction and getNextData commands address it by the same id. transaction commands run on an
 * AsyncTask so the HTTP exchange leaves the calling thread, and the page then polls with
 * getNextData. The remaining methods return device facts such as OS release, model, line number
 * and screen orientation.
 */
package com.alvavia.xplatform.deviceAPI;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSConnect {

    private Context mCtx;
    private WebView mWV;
    /**
     * Live HybridRequest objects by request id; a second constructor command with the same id
     * replaces the first.
     */
    private Map<String, Object> objs = new HashMap<String, Object>();


    public JSConnect() {
    }

    public JSConnect(WebView wv, Context ctx) {
        this.mWV = wv;
        this.mCtx = ctx;
    }

    /**
     * Returns s with every character strictly between positions st and ed rewritten: double quotes
     * become single quotes, and newlines, carriage returns and tabs are dropped. Characters
     * outside the range, and those at st and ed themselves, are copied unchanged. With ed at -1
     * nothing is in range and s comes back unchanged. For s = a<x y="1"/>b, st 1 and ed 9, the
     * quotes at positions 6 and 8 become single quotes.
     */
    public static String forJSON(String s, int st, int ed) {
        StringBuffer ret = new StringBuffer();
        char[] c = s.toCharArray();
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char ic = c[i];
            if (i > st && i < ed) {
                if (ic == '"') {
                    ret.append('\'');
                } else if (ic == '\n') {
                    ret.append("");
                } else if (ic == '\r') {
                    ret.append("");
                } else if (ic == '\t') {
                    ret.append("");
                } else {
                    ret.append(ic);
                }
            } else {
                ret.append(ic);
            }
        }
        String ret2 = ret.toString();
        ret = null;
        c = null;
        System.gc();
        return ret2;
    }

    public void exec(String jsonStr) throws JSONException, IOException {

        Logger.getLogger().write("JSConnect", Log.INFO, "[EXEC] jsonStr ==>" + jsonStr);

        // A setData command can carry an XML document as its sendData string, and raw quotes or
        // line breaks inside it would break JSON parsing. For that reason the span from <?xml to
        // </Root> is rewritten first. If </Root> is missing, eidx is -1 and forJSON changes
        // nothing.
        if (jsonStr.indexOf("HybridRequest") > 0 && jsonStr.indexOf("setData") > 0) {
            int sidx = jsonStr.indexOf("<?xml");
            if (sidx > 0) {
                int eidx = jsonStr.indexOf("</Root>");
                jsonStr = forJSON(jsonStr, sidx, eidx);
            }
        }
        JSONObject json = new JSONObject(jsonStr);
        String div = "", id = "", method = "";
        jsonStr = null;
        System.gc();
        id = JSONHelper.getJSONValue(json, "id");
        div = JSONHelper.getJSONValue(json, "div");
        method = JSONHelper.getJSONValue(json, "method");
        if (div.equals("HybridRequest")) {

            if (method.equals("constructor")) {
                HybridRequest objHybridRequest = new HybridRequest(this.mCtx, this.mWV, id);
                objs.put(id, objHybridRequest);
            } else if (method.equals("destroy")) {
                objs.remove(id);
            } else {
                // Every other method needs an object registered earlier by a constructor command
                // with this id; otherwise obj is null.
                HybridRequest obj = (HybridRequest) objs.get(id);

                if (method.equals("setData")) {
                    String senddata = json.getJSONObject("params").getString("sendData");
                    json = null;
                    obj.setData(senddata);
                    senddata = null;
                    System.gc();
                } else if (method.equals("transaction")) {
                    JSONObject params = json.getJSONObject("params");
                    String url = params.getString("url");
                    boolean async = false;
                    boolean binary = false;
                    boolean compress = false;
                    // Each flag is on when its string is "true" in any case, or "1"; getString
                    // throws if url or any flag is absent.
                    String tmp = params.getString("async");
                    if (tmp.equalsIgnoreCase("true") || tmp.equals("1")) {
                        async = true;
                    }
                    tmp = params.getString("binary");
                    if (tmp.equalsIgnoreCase("true") || tmp.equals("1")) {
                        binary = true;
                    }
                    tmp = params.getString("compress");
                    if (tmp.equalsIgnoreCase("true") || tmp.equals("1")) {
                        compress = true;
                    }
                    int httptimeout = JSONHelper.getJsonInt(params, "httptimeout");
                    int httpretry = JSONHelper.getJsonInt(params, "httpretry");
                    List<String> cookienames = null;
                    HashMap<String, String> cookies = null;
                    // Cookie fields are optional. If cookienames is missing, both stay null and
                    // the request keeps its earlier values. If cookienames is present but cookies
                    // is not, the names are set along with an empty cookie map, since the map is
                    // created before the lookup throws.
                    try {
                        JSONArray ary = params.getJSONArray("cookienames");
                        cookienames = new ArrayList<String>();
                        for (int idx = 0; idx < ary.length(); idx++) {
                            cookienames.add(ary.getString(idx));

                        }
                        cookies = new HashMap<String, String>();
                        JSONObject objcookies = params.getJSONObject("cookies");
                        @SuppressWarnings("unchecked")
                        Iterator<String> keyiter = objcookies.keys();
                        while (keyiter.hasNext()) {
                            String key = keyiter.next();
                            cookies.put(key, objcookies.getString(key));
                        }
                    } catch (JSONException jsone) {
                        // cookie parameters are optional
                    }

                    if (cookies != null) {
                        obj.setCookies(cookies);
                    }
                    if (cookienames != null) {
                        obj.setCookieNames(cookienames);
                    }
                    method = null;
                    json = null;
                    id = null;
                    cookies = null;
                    cookienames = null;
                    div = null;
                    System.gc();

                    // The constructor starts the task itself, so creating it is enough; the HTTP
                    // exchange runs on a background thread and this call returns at once.
                    @SuppressWarnings("unused")
                    doTransaction tcon = new doTransaction(obj, url, async, binary, compress, httptimeout, httpretry);

                } else if (method.equals("getNextData")) {
                    // Delivers the next buffered chunk, or schedules a poll if none has arrived
                    // yet.
                    obj.getNextData();
                }
            }
        }
    }

    public String getPhoneUniqueID() {

        String strMac = "";

        WifiManager wMng = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        boolean isenabled = wMng.isWifiEnabled();
        if (!isenabled) {
            wMng.setWifiEnabled(true);
        }
        if (!isenabled) {
            wMng.setWifiEnabled(false);
        }
        wMng = null;
        return strMac;

    }

    public String getPhoneVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getPhonenumber() {
        TelephonyManager phone = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        return phone.getLine1Number();
    }

    public String getOrienation() {
        // Appending an empty string turns the orientation value into text for the script side.
        return ((FSPApiActivity) mCtx).getScreenOrientation() + "";
    }

    public String getPhoneName() {
        return Build.MODEL;
    }

    public void testmsg(String msg) {
        Logger.getLogger().write("XPLATFORM", Log.INFO, msg);
    }

    /**
     * Runs one HybridRequest.transaction on a background thread; all inputs come through the
     * constructor rather than execute's arguments.
     */
    public class doTransaction extends AsyncTask<HybridRequest, Void, Void> {
        private HybridRequest m_reqObj;
        private String m_url;
        private boolean m_bAsync;
        private boolean m_bBinary;
        private boolean m_bCompress;
        private int m_timeout;
        private int m_retry;

        public doTransaction(HybridRequest reqObj, String url, boolean async, boolean binary, boolean compress, int timeout, int retry) {
            m_reqObj = reqObj;
            m_url = url;
            reqObj = null;
            System.gc();
            m_bAsync = async;
            m_bBinary = binary;
            m_bCompress = compress;
            m_timeout = timeout;
            m_retry = retry;
            execute(reqObj);

        }

        @Override
        protected Void doInBackground(HybridRequest... params) {

            try {
                m_reqObj.transaction(m_url, m_bAsync, m_bBinary, m_bCompress, m_timeout, m_retry);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Drops the reference to the request once the transaction has finished.
            m_reqObj = null;
            System.gc();
            super.onPostExecute(result);
        }
    }
}
