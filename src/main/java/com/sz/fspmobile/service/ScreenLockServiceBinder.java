/*
 * Binds a client Context to ScreenLockService when constructed and keeps the service instance that
 * the connection callback delivers. getScreenLockService returns null until onServiceConnected has
 * run and again after a disconnect, so callers must check for null.
 */
package com.sz.fspmobile.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * screen lock service binder class
 *
 */
public class ScreenLockServiceBinder {
    private ScreenLockService service;
    private Context client;

    private ServiceConnection onService = new ServiceConnection() 
    {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	service = null;
        	isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
        	// The cast holds because ScreenLockService.onBind returns its LocalBinder.
        	service = ((ScreenLockService.LocalBinder) rawBinder).getService();
        }
    };

    public ScreenLockServiceBinder(Context client) 
    {
        this.client = client;
        doBindService();
    }

    private boolean isBound = false;
    
    private void doBindService() {
    	if( !isBound ){
    		client.bindService(new Intent(client, ScreenLockService.class), onService,
                    Context.BIND_AUTO_CREATE);
    		// Set as soon as binding is requested, before the connection arrives, so it records
    		// the request rather than a live connection.
    		isBound = true;
    	}
    }

    /**
     * unbind service
     */
    public void doUnbindService() 
    {
    	if( isBound ){
            client.unbindService(onService);
            isBound = false;
    	}
    }

    public ScreenLockService getScreenLockService()
    {
    	return service;
    }
}
