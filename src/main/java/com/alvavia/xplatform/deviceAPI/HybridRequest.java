/*
 * Carries one script-side request through a native HTTP transaction and streams the response back
 * to the page in chunks. transaction runs sendRequest on the caller's thread with ontransaction
 * set true. getNextData, called separately by the page, drains whatever TransactionUtils has
 * buffered and hands it to the page's runCallback as a setNextData call. A chunk with bNext "true"
 * tells the page to ask again, while bNext "false" marks the last chunk and clears the buffer.
 * setData and the cookie setters must come before transaction, which consumes sendData.
 */
package com.alvavia.xplatform.deviceAPI;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.log.Logger;
import com.alvavia.xplatform.deviceAPI.transaction.TransactionUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HybridRequest {
    private static final String LOG_TAG = "HybridRequest";
    private WebView mAppView;
    private Context mCtx;
    private String id, url, sendData;
    private TransactionUtils tr;
    /**
     * True only while transaction's sendRequest call is running; getNextData and the timer task
     * read it from other threads to decide whether more data may still arrive.
     */
    private boolean ontransaction;
    private List<String> cookieNames;
    private HashMap<String, String> cookies;
    private boolean async;
    private boolean binary;
    private boolean compress;
    // one timer thread serves every empty poll of this request
    private final Timer timer = new Timer(true);


    public HashMap<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(HashMap<String, String> cookies) {
        this.cookies = cookies;
    }

    public HybridRequest(Context ctx, WebView appView, String id) {
        this.id = id;
        this.mCtx = ctx;
        this.mAppView = appView;
        ontransaction = false;
        tr = new TransactionUtils();
    }

    public void setData(String sendData) {
        this.sendData = sendData;
    }

    /**
     * Builds the script call that delivers one chunk. The payload is itself JSON text passed as a
     * quoted string, so it is escaped twice, and bNext goes as the string "true" or "false" rather
     * than a boolean. For id r1, result ab and next true the payload is {"recvdata":"ab",
     * "bNext":"true"}, which is then quoted again as the third argument.
     */
    private static String nextDataScript(String id, String result, boolean next) {
        String data = "{\"recvdata\":" + JSONObject.quote(result) + ", \"bNext\":\"" + next + "\"}";
        return "TOBE.Hybrid.runCallback(" + JSONObject.quote(id) + ", 'setNextData', " + JSONObject.quote(data) + ");";
    }

    public List<String> getCookieNames() {
        return cookieNames;
    }

    public void setCookieNames(List<String> cookieNames) {
        this.cookieNames = cookieNames;
    }

    void getNextData() {
        Logger.getLogger().write(LOG_TAG, Log.INFO, "getNextData request id(" + id + "), url(" + url + "), binary(" + binary + "), compress(" + compress + ")");
        // Takes whatever has been buffered since the last poll; an empty string means nothing new
        // yet.
        String result = tr.processDownBuf();

        // transaction이 끝나고 요청 시 모든 데이터를 받은 후
        if (!ontransaction) {
            ((FSPApiActivity) mCtx).loadJavascript(nextDataScript(id, result, false));
            // Releases the response buffer once the final chunk has gone out.
            tr.resultSB = null;
            System.gc();
        } else // transaction중 중간에 데이터를 받은 후
        {
            if (result.length() > 0) {
                ((FSPApiActivity) mCtx).loadJavascript(nextDataScript(id, result, true));
            } else {
                // nothing buffered yet, poll again shortly
                GetNextDataTimerTask gett = new GetNextDataTimerTask(id, mCtx, this, tr);
                // Every empty poll goes on this request's timer. Polling repeats every 500 ms until
                // data arrives or ontransaction turns false.
                timer.schedule(gett, 500);
            }
        }
    }

    /**
     * Runs the same decision as getNextData on the timer thread 500 ms later. It reschedules
     * itself on the request's timer as long as the transaction is still running and nothing is
     * buffered.
     */
    class GetNextDataTimerTask extends TimerTask {
        private TransactionUtils tr;
        private HybridRequest hr;
        private Context ctx;
        private String id;

        public GetNextDataTimerTask(final String id, final Context ctx, final HybridRequest hr,
                                    final TransactionUtils tr) {
            this.id = id;
            this.ctx = ctx;
            this.hr = hr;
            this.tr = tr;
        }

        @Override
        public void run() {
            String result = tr.processDownBuf();

            // transaction이 끝나고 요청 시 모든 데이터를 받은 후
            if (!this.hr.ontransaction) {
                ((FSPApiActivity) mCtx).loadJavascript(nextDataScript(this.id, result, false));
                this.tr.resultSB = null;
                System.gc();
            } else // transaction중 중간에 데이터를 받은 후
            {
                if (result.length() > 0) {
                    ((FSPApiActivity) mCtx).loadJavascript(nextDataScript(this.id, result, true));
                } else {
                    GetNextDataTimerTask gett = new GetNextDataTimerTask(this.id, this.ctx, this.hr, this.tr);
                    this.hr.timer.schedule(gett, 500);
                }
            }
        }
    }

    /**
     * Blocks until sendRequest returns; JSConnect runs it inside an AsyncTask. ontransaction is
     * true only for that span. Clearing sendData afterwards means a later transaction sends no
     * body unless setData is called again.
     */
    public void transaction(String url, boolean async, boolean binary, boolean compress, int httptimeout, int httpretry) throws IOException {

        this.url = url;
        this.async = async;
        this.binary = binary;
        this.compress = compress;
        ontransaction = true;

        if (null != sendData && this.binary) {
            // A binary request whose sendData is exactly 10 characters goes out with an empty body
            // and the binary flag false; any other binary payload is sent as is with the flag
            // true.
            if (sendData.length() == 10) {
                tr.sendRequest(this.id, this.mCtx, this.url, "", false, this.compress, cookieNames, cookies, httptimeout);
            } else {
                tr.sendRequest(this.id, this.mCtx, this.url, this.sendData, true, this.compress, cookieNames, cookies, httptimeout);
            }
        } else {
            // Without binary, or with no data set, the text path is used, so sendData may be null
            // here.
            tr.sendRequest(this.id, this.mCtx, this.url, this.sendData, false, this.compress, cookieNames, cookies, httptimeout);
        }

        ontransaction = false;
        sendData = null;
        System.gc();
    }
}
