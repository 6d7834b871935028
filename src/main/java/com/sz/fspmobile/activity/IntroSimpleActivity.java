/*
 * Intro variant that skips device-administration activation; for a device with no status yet it
 * sends the device request in place rather than opening the request page, and then continues into
 * startIntro.
 */
package com.sz.fspmobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;

public class IntroSimpleActivity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void checkDevicePolicyReceiverActive() {
        // No device-admin check: onCreate goes straight to the status routing.
        this.checkDeviceStatus();
    }

    @Override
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

            DeviceRequest helper = new DeviceRequest(IntroSimpleActivity.this, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                        case AppHelper.MSG_HTTP_END_REQUEST :
                            // device request completed
                            if( !UserConfig.getSharedInstance().getDeviceID().equals("") ){
                                startIntro();
                            }
                            else{
                                AppHelper.moveToDeviceRequestStatusPage(IntroSimpleActivity.this);
                            }
                            break;
                    }
                }
            });
            helper.startDeviceRequest(null, null);
        }
        else {
            this.startIntro();
        }
    }

}
