/*
 * Runs one login on a background thread and reports its progress to an Android Handler. send
 * stores the credentials, clears the previous response and starts a new thread on run. run posts
 * MSG_START_LOGIN, optionally encrypts the password, posts the login JSON to the configured login
 * URL and checks the reply. On success it saves the JSESSIONID cookie value through UserConfig,
 * keeps the reply for getResponseData and posts MSG_END_LOGIN. A failure path instead posts
 * MSG_ERROR_LOGIN with a message and returns.
 */
package com.sz.fspmobile.net;

import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.RSAHelper;

import org.json.JSONObject;

public class LoginHelper implements Runnable {

    public static final String SESSION_KEY = "JSESSIONID";

    private String userId;
    private String password;
    private Handler handler;
    /**
     * Set only on a successful login, before MSG_END_LOGIN is posted; send resets it to null, so
     * read it after that message arrives.
     */
    private JSONObject mResponseData;

    public JSONObject getResponseData(){

        return this.mResponseData;

    }

    public LoginHelper(Handler handler) {
        super();
        this.handler = handler;

    }

    @Override
    public void run() {

        handler.sendEmptyMessage(AppHelper.MSG_START_LOGIN);   //通信開始

        Logger logger = Logger.getLogger();
        MyAppConfig myConf = AppConfig.getSharedInstance().getMyAppConfig();
        Message msg;

        try {
            FSPGlobalApplication app = FSPGlobalApplication.getGlobalApplicationContext();
            ServerConfig serverConf = app.getServerConfig();

            String pwdCryptoType = "";
            // Without login encryption the password goes out unchanged and pwdCryptoType stays
            // empty.
            String pwd = password;

            if (serverConf.isUseCryptoLogin()) {
                pwdCryptoType = serverConf.getCryptoLoginType();
                // The type match is exact and case-sensitive: "RSA" and "AES" are accepted, while
                // for instance "rsa" falls to the error branch and no request is sent.
                if (pwdCryptoType.equals("RSA")) {
                    pwd = RSAHelper.encrypt(serverConf.getCryptoRSAPublicKey(), pwd);
                } else if (pwdCryptoType.equals("AES")) {
                    pwd = AESHelper.encrypt(serverConf.getAESMasterKey(), pwd);
                } else {
                    msg = makeMessage(myConf.getShowErrorMessage("FMCLO00001", null, null));  //ログインエラー
                    handler.sendMessage(msg);
                    return;
                }

            }

            JSONObject login = HttpMessageHelper.getLoginMessage(userId, pwd, pwdCryptoType);
            if (login == null) {
                msg = makeMessage(myConf.getShowErrorMessage("FMCLO00002", "failed to make json", null));  //ログインエラー
                handler.sendMessage(msg);
                return;
            }

            String strCommSend = login.toString();
            HttpConnection con = new HttpConnection();
            String strCommRes = null;

            String session = null;
            String path = serverConf.getLoginServiceUrl();
            try{
                strCommRes = con.post(path, strCommSend);
            } catch(InvalidHttpException e){
                msg = makeMessage(myConf.getShowErrorMessage("FMCLO00002", null, e));  //エラー
                handler.sendMessage(msg);
                return;
            } catch (InvalidHttpResponseException e) {
                msg = makeMessage(myConf.getShowErrorMessage("FMCLO00002", null, e));  //エラー
                handler.sendMessage(msg);
                return;
			}

            JSONObject jsonRes = HttpMessageHelper.getResponseMessage(strCommRes);
            if (jsonRes == null) {
                msg = makeMessage(myConf.getShowErrorMessage("FMCLO00002", "make response json", null));  //エラー
                handler.sendMessage(msg);
                return;
            }

            if (HttpMessageHelper.isSuccessResult(jsonRes)) {

                // The cookie is read from this same connection object, after post has received the
                // reply.
                session = con.getCookieValue(SESSION_KEY);

                this.mResponseData = jsonRes;

                UserConfig userConf = UserConfig.getSharedInstance();
                userConf.setLogin(session);
                logger.write("FMCLO00003");

                handler.sendEmptyMessage(AppHelper.MSG_END_LOGIN);   //ログイン完了

            } else {

                // On a server-side failure, the server's own code and message are forwarded
                // through the two-argument makeMessage instead of a locally formatted text.
                String errorCode = HttpMessageHelper.getErrorCode(jsonRes);
                String errorMsg = HttpMessageHelper.getErrorMsg(jsonRes);


                msg = makeMessage(errorCode, errorMsg);  //エラー
                handler.sendMessage(msg);

            }

        } catch (Throwable e) {
            // Anything else thrown in the flow, from configuration, the crypto helpers or the
            // logger, is logged and reported under FMSVC00009.
            logger.write("FMSVC00009", e);
            msg = makeMessage(myConf.getShowErrorMessage("FMSVC00009", null, e));  //エラー
            handler.sendMessage(msg);
            return;
        }

    }

    /**
     * Each call starts a fresh thread on this same object, so overlapping calls share userId,
     * password and mResponseData.
     */
    public void send(String uid, String password) {

        this.userId = uid;
        this.password = password;
        this.mResponseData = null;

        new Thread(this).start();

    }

    private Message makeMessage(String errorMsg) {
        return AppHelper.makeHandlerMessage(this.handler, AppHelper.MSG_ERROR_LOGIN, errorMsg);
    }

    private Message makeMessage(String errorCode, String errorMsg) {
        return AppHelper.makeHandlerMessage(this.handler, AppHelper.MSG_ERROR_LOGIN, errorCode, errorMsg);
    }

}
