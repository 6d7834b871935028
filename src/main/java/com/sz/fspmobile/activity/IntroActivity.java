/*
 * Runs the app's startup sequence. onCreate checks device-administration activation,
 * checkDeviceStatus routes by the stored device status, and startIntro starts application
 * initialization and a push-token refresh. startIntro then polls on a Timer until either a server
 * list appears (ServerListActivity, whose result re-enters checkDeviceStatus once a server ID is
 * chosen) or initialization ends. CheckConfig then reports a load error or runs checkVersion,
 * which may send the user to the store, and checkStartPage opens the login page or requests the
 * menu through the shared ProgressBarHandler, whose download-end messages come back through
 * callback. The Timer thread and the registration AsyncTask share isGetPushToken to hold the poll
 * until registration ends.
 */
package com.sz.fspmobile.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.net.MenuHelper;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class IntroActivity extends BaseActivity implements ProgressBarHandler.ProgressCallBack  {

    /**
     * Request codes that let onActivityResult tell a server-selection result from a device-admin
     * activation result.
     */
    public static final int ACTIVITY_REQUEST_CODE_SERVER = 1;
    public static final int ACTIVITY_REQUEST_CODE_DEVICE = 2;
    private static final String LAYOUT_ID = "intro";

    protected UserConfig userConfig = null;
    /**
     * Created lazily by checkDevicePolicyReceiverActive before the device-admin request is
     * launched, so it is already set when onActivityResult reads it for that request.
     */
    protected DevicePolicyReceiver receiver = null;

    /**
     * Built in onCreate and passed to MenuHelper, so menu and file download progress reaches
     * callback; cleared in onDestroy.
     */
    protected ProgressBarHandler handler = null;

    /**
     * True while a GCM registration runs; each poll tick in startIntro returns early while it is
     * set, so the intro does not move on before the new token is stored.
     */
    private boolean isGetPushToken = false;

    // The start check of startIntro; cancelled in onDestroy.
    private Timer timer = null;

    @Override
    protected String getLayoutID() {
        return LAYOUT_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole startup chain begun by checkDevicePolicyReceiverActive runs inside this try,
        // so an exception anywhere in it is only logged and the intro stays on screen.
        try {
            super.onCreate(savedInstanceState);

            ResourceHelper rs = getGlobal().getResourceHelper();

            LinearLayout removeLayout = (LinearLayout)findViewById(rs.getItemId("mainWin"));
            if(removeLayout != null){
                removeLayout.setBackgroundResource(rs.getDrawableIdByWindow("intro_bg"));
            }

            ProgressBar progress = (ProgressBar)findViewById(rs.getItemId("progressBar"));
            TextView tv = (TextView)findViewById(rs.getItemId("progressStatus"));
            userConfig = UserConfig.getSharedInstance();

            // The handler updates this progress bar and status text, and through setCallback
            // delivers download-end messages to callback.
            handler = new ProgressBarHandler(this, progress, tv, ProgressBarHandler.ACTIVITY_INTRO);
            handler.setCallback(this);

            this.checkDevicePolicyReceiverActive();
        }
        catch(Exception error) {
            Log.e("IntroActivity", "error;", error);

        }
    }

    /**
     * Compares dotted three-part versions: a lower major or minor forces an update (alert2's only
     * button goes to the store), a lower revision only offers one (confirm2 can continue to
     * checkStartPage), and equal or newer versions go straight to checkStartPage.
     */
    protected void checkVersion() {
        final AppConfig app = AppConfig.getSharedInstance();
        String appVersion = app.getAppVersion();
        String serverVersion = getGlobal().getServerConfig().getServerVersion();

        try {
            String[] sAppVer = appVersion.split("\\.");
            String[] sSvrVer = serverVersion.split("\\.");

            // Versions that do not split into exactly three parts skip the comparison; for example
            // "1.2" against "1.2.0" goes straight to checkStartPage.
            if (sAppVer.length != 3 || sSvrVer.length != 3) {
                checkStartPage();
                return;
            }

            final int appVersionMajor = Integer.parseInt(sAppVer[0]);
            final int serverVersionMajor = Integer.parseInt(sSvrVer[0]);

            final int appVersionMinor = Integer.parseInt(sAppVer[1]);
            final int serverVersionMinor = Integer.parseInt(sSvrVer[1]);

            final int appVersionRevision = Integer.parseInt(sAppVer[2]);
            final int serverVersionRevision = Integer.parseInt(sSvrVer[2]);

            // App 1.2.9 against server 1.3.0: minor 2 < 3 forces the update even though the
            // revision is higher; app 2.0.0 against 1.9.9 falls through to the final else.
            if ((appVersionMajor < serverVersionMajor)
                    || (appVersionMajor == serverVersionMajor && appVersionMinor < serverVersionMinor)) {
                String errorMessage = getLogger().getMessage("FMSVC00025");
                DialogHelper.alert2(IntroActivity.this, errorMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                moveToMarket();
                            }
                        });
            } else if (appVersionMajor == serverVersionMajor && appVersionMinor == serverVersionMinor
                    && appVersionRevision < serverVersionRevision) {
                String errorMessage = getLogger().getMessage("FMSVC00026");
                DialogHelper.confirm2(IntroActivity.this, errorMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                moveToMarket();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                checkStartPage();
                            }
                        });
            } else {
                checkStartPage();
            }
        } catch (Exception e) {
            getLogger().writeException("IntroActivity#checkVersion()", e);
        }
    }

    /**
     * Prefers the server's deploy URL; when that is null or empty it builds a market details link
     * from the site key. It then finishes this activity and force-closes the application.
     */
    protected void moveToMarket() {
        String deployUrl = getGlobal().getServerConfig().getAppDeployURL();

        Intent appUpdateIntent = new Intent(Intent.ACTION_VIEW);

        if(deployUrl == null || deployUrl.equals("")){
            final AppConfig app = AppConfig.getSharedInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("market://details?id=");
            sb.append(app.getSiteKey());
            appUpdateIntent.setData(Uri.parse(sb.toString()));
        }
        else{
            appUpdateIntent.setData(Uri.parse(deployUrl));
        }

        appUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(appUpdateIntent);

        IntroActivity.this.finish();

        // app close
        getGlobal().forceClose();
    }

    /**
     * In not-login mode the menu is fetched at once with the shared handler, and its completion
     * arrives in callback as MSG_END_ALL_IMAGE; otherwise control passes to the login page.
     */
    protected void checkStartPage() {

        ServerConfig serverConfig = getGlobal().getServerConfig();

        if( serverConfig.isUseNotLogin() ){
            // 비로그인 모드일때는 메뉴정보만 받아서 그 다음화면으로 이동.

            MenuHelper helper = new MenuHelper(handler);
            String requestUrl = serverConfig.getMenuAllUrl();
            helper.send(requestUrl, HttpMessageHelper.getMenuMessage(null));
        }
        else{
            AppHelper.moveToLoginPage(this, true, null, true);
        }
    }

    /**
     * Runs after the menu download: with a null or empty server file list it opens the start page,
     * otherwise it asks the handler to download all files, which ends with MSG_END_ALL_FILE in
     * callback.
     */
    protected void checkStartPageAfterDownMenu(){

        JSONArray fileLists = getGlobal().getServerConfig().getFileLists();

        if(fileLists == null || fileLists.length() <= 0) {
            // 파일다운이 없으면 실행.
            AppHelper.moveToStartPage(IntroActivity.this, true);
        }
        else{
            // 파일다운로드
            handler.sendEmptyMessage(AppHelper.MSG_START_ALL_FILE);
        }
    }

    /**
     * Routes on the stored device status: "Q" opens the request-status page, "R" shows FMSVC00021
     * and closes, an empty status opens the device request page, and any other value continues to
     * startIntro.
     */
    protected void checkDeviceStatus() {
        // device etc 여부 확인
        String stat = getGlobal().getDeviceStatus();
        if(stat.equals("Q")) {
            AppHelper.moveToDeviceRequestStatusPage(this);
        }
        else if(stat.equals("R")) {
            String msg = getLogger().getMessage("FMSVC00021");
            DialogHelper.alertAndClose(this, msg);
        }
        else if(stat.equals("")) {
            // make new Device id
            AppHelper.moveToDeviceRequestPage(this);
        }
        else {
            startIntro();
        }
    }

    /**
     * The flag is cleared first, so any early return below never holds the startIntro poll.
     */
    protected void makeNewPushToken(){
        final AppConfig app = AppConfig.getSharedInstance();
        this.isGetPushToken = false;

        if( !app.isAppUsePush() )
            return;

        // Only push version "P" registers with GCM here; any other value skips registration.
        if( !app.getPushVersion().equals("P") )
            return;

        // 구글 서비스 사용 가능할때만
        final int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(googlePlayServicesAvailable  != ConnectionResult.SUCCESS){
            return;
        }

        UserConfig user = UserConfig.getSharedInstance();
        String pushKey = user.getC2dmID();
        String appVer = app.getAppVersion();
        String pushKeyAppVer = user.getPushTokenAppVersion();

        // A new token is requested when none is stored or when it was obtained under another app
        // version, e.g. a token stored at 1.0.0 while the app is now 1.0.1.
        if(pushKey.equals("") || !appVer.equals(pushKeyAppVer)){
            getLogger().debug("##make new push token##");

            this.isGetPushToken = true;
            this.registerPushToken();
        }
    }

    /**
     * Registers the application with GCM asynchronously and stores
     * the registration ID and app version in the user config.
     */
    private void registerPushToken() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // gcm.register is a blocking network call, so it runs here off the main thread,
                // using the sender ID from the app config.
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( IntroActivity.this );

                    String c2dmID = AppConfig.getSharedInstance().getC2dmID();

                    msg = gcm.register(c2dmID);

                } catch (IOException ex) {

                    ex.printStackTrace();
                    // null marks failure, so onPostExecute keeps the previously stored token and
                    // version.
                    msg = null;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String regID) {

                if(regID != null){
                    UserConfig user = UserConfig.getSharedInstance();
                    user.setC2dmID(regID);
                    user.setPushTokenAppVersion( AppConfig.getSharedInstance().getAppVersion() );
                }

                // Cleared on success and failure alike, so a failed registration still lets the
                // intro poll continue.
                IntroActivity.this.isGetPushToken = false;
            }
        }.execute(null, null, null);
    }

    /**
     * Shows progress, may start token registration, starts application initialization, then polls
     * every 500 ms after a first delay of 100 ms.
     */
    protected void startIntro() {

        try {
            handler.sendEmptyMessage(AppHelper.MSG_PROGRESS_START);
            this.makeNewPushToken();

            // application 시작
            getGlobal().startApplication(false);

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // applicaton 시작 체크
                    IntroActivity.this.handler.sendEmptyMessage(AppHelper.MSG_PROGRESS);

                    if( isGetPushToken ) {
                        // push token 만들기가 진행중이면 안넘어가도록..
                        return;
                    }
                    // 서버목록이 있는지 체크.
                    if( getGlobal().getServerList()  != null ) {
                        // The timer is cancelled inside try so that the finally step still runs if
                        // cancelling throws; the move to server selection is made from the timer
                        // thread.
                        try{
                            IntroActivity.this.handler.sendEmptyMessage(AppHelper.MSG_PROGRESS_END);
                            timer.cancel();
                            timer.purge();
                        }
                        finally{
                            IntroActivity.this.moveToSelectServerActivity();
                        }
                    }
                    else if (
                            // 초기화가 완료되었거나, Exception이 발생한 경우 초기화 체크
                            getGlobal().isCompletedInitApp()
                                    || getGlobal().getAppErrorMessage() != null
                            ) {
                        try{
                            IntroActivity.this.handler.sendEmptyMessage(AppHelper.MSG_PROGRESS_END);
                            timer.cancel();
                            timer.purge();
                        }
                        finally{
                            // CheckConfig is posted through the global handler instead of running
                            // on the timer thread; it may show dialogs and start activities.
                            getGlobal().getHandler().post( new CheckConfig() );
                        }
                    }
                }
            }, 100, 500);

        } catch (Exception e) {
            getLogger().write("FMSVC00009", "IntroActivity#startApp()", e);
        }
    }

    /**
     * Reached when init completed or an error message exists: an incomplete init shows that error
     * and closes the app, and a completed one proceeds to checkVersion.
     */
    private class CheckConfig implements Runnable {
        @Override
        public void run() {
            Logger log = Logger.getLogger();

            try {
                if (!getGlobal().isCompletedInitApp()) {
                    IntroActivity.this.handler.sendEmptyMessage(AppHelper.MSG_PROGRESS_ERROR);

                    String strEx = getGlobal().getAppErrorMessage();

                    //load error
                    DialogHelper.alertExceptionAndClose(IntroActivity.this, strEx);
                }
                else {
                    checkVersion();
                }
            } catch (Throwable e) {
                log.write("FMSVC00009", "IntroActivity#getServerConfig()", e);
            }
        }
    }

    /**
     * ServerListActivity's result arrives in onActivityResult under ACTIVITY_REQUEST_CODE_SERVER.
     */
    protected void moveToSelectServerActivity() {
        Intent i = new Intent(this, ServerListActivity.class);
        startActivityForResult(i, ACTIVITY_REQUEST_CODE_SERVER);
    }

    /**
     * Apps not configured for device admin, devices below Froyo (which lacks the device-admin API)
     * and an already registered receiver go straight to checkDeviceStatus; otherwise the system
     * activation screen opens and its result is handled in onActivityResult.
     */
    protected void checkDevicePolicyReceiverActive() {

        final AppConfig app = AppConfig.getSharedInstance();

        if (!app.isDeviceAdmin()) {
            this.checkDeviceStatus();
            return;
        }

        if(this.receiver == null) {
            this.receiver = new DevicePolicyReceiver();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            this.checkDeviceStatus();
        }
        else if (this.receiver.isRegister()) {
            this.checkDeviceStatus();
        }
        else {
            // Activate device administration
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this, DevicePolicyReceiver.class.getName()));

            ResourceHelper rs = getGlobal().getResourceHelper();
            // getStringId gives -1 when the explanation string is absent, and the activation
            // screen is then shown without one.
            int id = rs.getStringId("device_policy_explan", true);
            if(id != -1){
                String explan = this.getResources().getString(id);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explan);
            }

            try {
                startActivityForResult(intent, IntroActivity.ACTIVITY_REQUEST_CODE_DEVICE);
            } catch (Exception e) {
                // If the activation screen cannot be started, the exception is printed and no
                // further startup step runs.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Activation counts only with RESULT_OK and an active admin; a cancellation or an inactive
        // admin leads to onUnactivateDevicePolicy.
        if(requestCode == IntroActivity.ACTIVITY_REQUEST_CODE_DEVICE) {

            boolean hasRequestData = false;

            switch(resultCode) {
                case Activity.RESULT_OK:
                    if(this.receiver.isAdminActive()) {
                        this.checkDeviceStatus();
                        hasRequestData = true;
                    }
                    break;
            }

            if( hasRequestData == false ) {
                this.onUnactivateDevicePolicy();
            }
        }
        else if (requestCode == IntroActivity.ACTIVITY_REQUEST_CODE_SERVER) {
            // 서버 선택
            String hasServerID = AppConfig.getSharedInstance().getServerID();
            // A null or empty server ID means no server was chosen.
            if( hasServerID == null || hasServerID.equals("")
                ) {
                // 선택안한 경우는 종료시킴.
                this.finish();

                // app close
                getGlobal().forceClose();
            }
            else{
                this.checkDeviceStatus();
            }
        }
    }

    /**
     * OK retries through checkDevicePolicyReceiverActive, so this dialog can repeat until
     * activation succeeds or the user cancels, which force-closes the app.
     */
    protected void onUnactivateDevicePolicy() {
        // application will close
        String msg = getLogger().getMessage("FMACT00020");
        DialogHelper.confirm2(this, msg, new DialogInterface.OnClickListener() {
            // ok
            public void onClick(DialogInterface dialog, int which) {
                IntroActivity.this.checkDevicePolicyReceiverActive();
            }
        },
        new DialogInterface.OnClickListener() {
            // cancel
            public void onClick(DialogInterface dialog, int which) {
                getGlobal().forceClose();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the poll so that its ticks do not go on after the activity is gone.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.handler = null;
        this.receiver = null;
    }

    @Override
    public void callback(int resId, String result) {
        // MSG_END_ALL_IMAGE follows the not-login menu download and may start the file download;
        // MSG_END_ALL_FILE means the files are ready and opens the start page.
        switch(resId) {
            case AppHelper.MSG_END_ALL_IMAGE:
                // menu download finished
                this.checkStartPageAfterDownMenu();
                break;
            case AppHelper.MSG_END_ALL_FILE:
                // files already present
                AppHelper.moveToStartPage(IntroActivity.this, true);
            default:
                break;
        }
    }
}
