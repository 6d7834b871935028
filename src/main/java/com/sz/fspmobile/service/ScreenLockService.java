/*
 * Locks the screen after a period without use. Once startScreenLock runs, a timer checks every
 * interval milliseconds how long ago updateLastUsedTime was last called. When that idle time
 * reaches the smaller of the user and server lock limits, the screen-lock page opens. isViewScreen
 * holds off further checks until closePasswordScreen clears it and restarts the idle clock, and
 * stopScreenLock cancels the timer and stops the service.
 */
package com.sz.fspmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 이 서비스는 
 * 사용자가 폰을 사용하고 있지 않으면 주기적으로 확인하여 화면 잠금 페이지를 실행하도록 합니다.
 * 
 * 
 */
public class ScreenLockService extends Service 
{
	protected LocalBinder	myBinder	= new LocalBinder();
	protected Logger		logger;

	protected Timer			timer		= null;
	protected TimerTask		task		= null;
	protected UserConfig	userConfig;
	public boolean			isRunning	= false;
	/**
	 * Set when the lock page opens so that later ticks do not open it again.
	 */
	protected boolean		isViewScreen	= false;
	protected boolean		mustCheckTime	= false;
	/**
	 * Starts at 0, so until updateLastUsedTime is called, the idle time is measured from the
	 * epoch.
	 */
	protected long			lastUsedTime; 
	
	/**
	 * Period in milliseconds between checks.
	 */
	protected int 			interval = 5000;
	
	public ScreenLockService()
	{
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}

    
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		logger = Logger.getLogger();
		userConfig = UserConfig.getSharedInstance();
		
		if( logger != null ){
			logger.write("FMSVC00001", this.getClass().getName());
		}
		
		// Each tick returns early while the lock page is showing, and stops the service once
		// isRunning has been cleared.
		task = new TimerTask() {
			@Override
			public void run() 
			{
				if( isViewScreen ){
					return;
				}
				
				if( !isRunning ){
					ScreenLockService.this.stopScreenLock();
					return;
				}
					
				// A limit of 0 or less turns locking off. With a 300-second limit, the page opens
				// on the first tick after 300 seconds without use, so at most one 5-second
				// interval late.
				long userInterval = getUserInterval();
				if( userInterval > 0 )
				{
					long secUnused = (System.currentTimeMillis() - lastUsedTime)/1000;
					if( secUnused >= userInterval )
					{
						isViewScreen = true;
						open();
					}
				}
			}
		};
		
		timer = new Timer();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if( timer != null ){
			this.stopScreenLock();
			timer = null;
		}
		
		logger.write( "FMSVC00002", this.getClass().getName());
		
		logger = null;
		userConfig = null;
	}

	/**
	 * service를 이용하는 최종 시간 관리를 위해 현재 시간(ms)으로 업데이트한다.
	 */
	public void updateLastUsedTime()
	{
		lastUsedTime = System.currentTimeMillis();
	}
	
	public void closePasswordScreen()
	{
		isViewScreen = false;
		
		updateLastUsedTime();
	}

	
	public void startScreenLock()
	{
		if( isRunning ){
			return;
		}

		isRunning = true;
		
		// A stopped lock has cancelled its timer, and a task is scheduled once only: each start
		// takes a new timer and a new task that runs the check.
		timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() 
			{
				task.run();
			}
		}, 0, interval);
	}
	
	public void stopScreenLock()
	{
		if( logger != null ){
			logger.write( "FMSVC00007", this.getClass().getName());
		}
		if( timer != null ){
			isRunning = false;
			
			timer.cancel();
			timer.purge();
		}
		
		stopSelf();
	}

	private void open()
	{
		Intent intent = AppConfig.getSharedInstance().getMyAppConfig().getScreenLockPageIntent(this);
		startActivity( intent );
	}
	
	private long getUserInterval()
	{
		long userSec = userConfig.getScreenLockSeconds();
		long serverSec = 0;
		ServerConfig svrConfig = 
				FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		if( svrConfig != null ){
			serverSec = svrConfig.getScrnLockMills();
		}
		// The smaller limit wins. With no server config, serverSec stays 0, so the result is 0 or
		// less and locking is off.
		if( userSec < serverSec ){
			return userSec;
		}
		else{
			return serverSec;
		}
	}
	
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package, such as ScreenLockServiceBinder, can
		 * reach the instance.
		 */
		ScreenLockService getService() {
			return ScreenLockService.this;
		}
	}
}
