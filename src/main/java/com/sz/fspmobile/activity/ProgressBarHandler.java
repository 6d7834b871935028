/*
 * Drives an intro or login screen's progress bar and status text from messages posted to this
 * Handler. handleMessage switches on msg.what to start a progress run, advance during file and
 * menu image downloads, launch FileDownloadManager and MenuImageDownloadManager with this handler,
 * and forward end and error events to the ProgressCallBack. Each stage resets the bar's maximum,
 * so each stage counts in its own unit. progressThread, msgGetFile, fileCount and msgGetImage are
 * shared between start and update methods, so a stage's start message must arrive before its
 * updates.
 */
package com.sz.fspmobile.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.FileDownloadManager;
import com.sz.fspmobile.util.MenuImageDownloadManager;

import org.json.JSONArray;

public class ProgressBarHandler extends Handler {

	/**
	 * Compared with activityType in startMyProcess to choose the status message; any other value
	 * gets the intro message.
	 */
	public static final int ACTIVITY_INTRO = 0;
	public static final int ACTIVITY_LOGIN = 1;

	protected Activity activity = null;
	protected ProgressBar progressBar = null;
	protected TextView progressStatus = null;
	protected Logger logger = null;
	protected int activityType;
	/**
	 * May stay null. Every forwarding site checks it first.
	 */
	protected ProgressCallBack callback = null;

	/**
	 * Receives msg.what, plus the "MSG" text for login and menu errors; otherwise the text is
	 * null.
	 */
	public static interface ProgressCallBack {
		void callback(int type, String msg);
	}

	/**
	 * Constructor
	 * 
	 * @param a
	 * @param progress
	 * @param txtView
	 * @param aType
	 */
	public ProgressBarHandler(Activity a, ProgressBar progress, TextView txtView, int aType) {
		activity = a;
		progressBar = progress;
		// The constructor dereferences progress, so it must be non-null. The bar stays hidden
		// until MSG_PROGRESS_START.
		progressBar.setVisibility(View.INVISIBLE);
		progressStatus = txtView;
		logger = Logger.getLogger();
		activityType = aType;
	}

	/**
	 * 로거 얻기
	 * 
	 * @return
	 */
	protected Logger getLogger() {
		return logger;
	}

	private Thread progressThread = null;

	/**
	 * BAR 시작
	 */
	private void startMyProcess() {
		if (progressBar != null) {
			// Integer division comes first. For example, a timeout of 30000 gives 30 * 2 = 60,
			// while 1500 gives 1 * 2 = 2.
			progressBar.setMax(AppConfig.getSharedInstance().getHttpTimeOut() / 1000 * 2);
			progressBar.setProgress(0);
		}

		// Stops any earlier ticker so that at most one thread is pending at a time.
		stopProgressBar();

		progressThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The ticker sleeps once and posts a single MSG_PROGRESS2, so each run
					// advances the bar by one step. If stopProgressBar interrupts the sleep, the
					// thread exits without posting.
					Thread.sleep(1000);
					// Sending from the background thread queues the message, so updateProgress
					// runs on this handler's looper thread.
					sendEmptyMessage(AppHelper.MSG_PROGRESS2); // progress bar update
				} catch (InterruptedException e) {
				}
			}
		});

		progressThread.start();
		if (activityType == ProgressBarHandler.ACTIVITY_LOGIN) {
			updateStatusMessage(getLogger().getMessage("FMCLO00004"));
		} else {
			updateStatusMessage(getLogger().getMessage("FMACT00008"));
		}
	}

	private String msgGetFile = null;
	private int fileCount = 0;

	/**
	 * 파일 다운로드 시작 처리
	 */
	private void startFileDown() {
		if (progressBar != null) {
			JSONArray fileLists = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getFileLists();
			// fileCount is set only when a progress bar exists. Otherwise it stays 0 and the
			// status shows no count.
			fileCount = fileLists.length();
			// Example: a timeout of 30000 with 3 files gives a maximum of 90000.
			// updateProgressForFile then sets file index 2 to 60000, two thirds of the bar.
			progressBar.setMax(AppConfig.getSharedInstance().getHttpTimeOut() * fileLists.length());
			progressBar.setProgress(0);
		}
		msgGetFile = getLogger().getMessage("FMACT00019");
		stopProgressBar();

		if (fileCount > 0) {
			updateStatusMessage(msgGetFile + "[count : " + fileCount + "]");
		} else {
			updateStatusMessage(msgGetFile);
		}
	}

	/**
	 * 메뉴 시작
	 */
	private void startMenu() {
		updateStatusMessage(getLogger().getMessage("FMACT00009"));
	}

	/**
	 * 프로그래스 바 스톱
	 */
	private void stopProgressBar() {
		if (progressThread != null) {
			try {
				// Clearing the field makes repeated calls harmless.
				progressThread.interrupt();
				progressThread = null;
			} catch (Exception e) {
			}
		}
	}

	private String msgGetImage = null;

	/**
	 * 이미지 다운로드 시작 처리
	 * 
	 * @param cnt
	 *            이미지 카운트
	 */
	private void startMenuImage(int cnt) {
		// cnt is the image total returned by MenuImageDownloadManager.startDownload. Progress is
		// not reset here.
		progressBar.setMax(cnt);
		msgGetImage = getLogger().getMessage("FMACT00010");
		updateStatusMessage(msgGetImage);
	}

	/**
	 * 메시지 업데이트
	 * 
	 * @param msg
	 *            업데이트 메시지
	 */
	private void updateStatusMessage(String msg) {
		if (progressStatus != null) {
			progressStatus.setText(msg);
		}
	}

	/**
	 * 프로그래스 바 업데이트
	 */
	private void updateProgress() {
		if (progressBar != null) {
			progressBar.setProgress(progressBar.getProgress() + 1);
		}
	}

	/**
	 * 메뉴 프로그래스 업데이트
	 */
	private void updateProgressForMenu() {
		if (progressBar != null) {
			progressBar.setProgress(progressBar.getProgress() + 1);
			// Example: after 3 of 10 images the status reads msgGetImage followed by "[3/10]".
			// ProgressBar clamps progress at the maximum.
			updateStatusMessage(msgGetImage + "[" + progressBar.getProgress() + "/" + progressBar.getMax() + "]");
		}
	}

	/**
	 * 파일 다운로드 업데이트
	 * 
	 * @param fileName
	 *            파일 이름
	 * @param fileIndex
	 *            파일 인덱스
	 */
	private void updateProgressForFile(String fileName, int fileIndex) {
		if (progressBar != null) {
			// Index 0 keeps the 0 set by startFileDown. The label is 1-based, so index 0 of 3
			// shows "1/3".
			if (fileIndex > 0) {
				progressBar.setProgress(AppConfig.getSharedInstance().getHttpTimeOut() * fileIndex);
			}
			updateStatusMessage(msgGetFile + "[" + fileName + "   " + (fileIndex + 1) + "/" + fileCount + "]");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case AppHelper.MSG_END_IMAGE:
			updateProgressForMenu();
			break;
		case AppHelper.MSG_END_ALL_IMAGE:
			updateProgressForMenu();
			if (this.getCallback() != null)
				this.getCallback().callback(msg.what, null);
			break;
		case AppHelper.MSG_START_FILE:
			updateProgressForFile(msg.getData().getString("fileName"), msg.getData().getInt("fileIndex"));
			break;
		case AppHelper.MSG_START_ALL_FILE:
			startFileDown();
			// startFileDown runs first, so the maximum, fileCount and msgGetFile are ready before
			// any MSG_START_FILE update.
			new FileDownloadManager(activity).startDownload(this);
			break;
		case AppHelper.MSG_END_ALL_FILE:
			stopProgressBar();
			if (this.getCallback() != null)
				this.getCallback().callback(msg.what, null);
			break;
		case AppHelper.MSG_END_LOGIN:
			if (this.getCallback() != null)
				this.getCallback().callback(msg.what, null);
			break;
		case AppHelper.MSG_ERROR_LOGIN:
			stopProgressBar();
			if (this.getCallback() != null)
				this.getCallback().callback(msg.what, msg.getData().getString("MSG"));
			break;
		case AppHelper.MSG_START_MENU:
			startMenu();
			break;
		case AppHelper.MSG_END_MENU:
			stopProgressBar();
			// The download's return value becomes the image total for the per-image updates that
			// follow.
			startMenuImage(new MenuImageDownloadManager().startDownload(this));
			break;
		case AppHelper.MSG_ERROR_MENU:
			stopProgressBar();
			DialogHelper.alertAndClose(activity, msg.getData().getString("MSG"));
			if (this.getCallback() != null)
				this.getCallback().callback(msg.what, msg.getData().getString("MSG"));
			break;
		case AppHelper.MSG_PROGRESS2:
			updateProgress();
			break;
		case AppHelper.MSG_PROGRESS_START:
			// This is the only message that makes the bar visible.
			progressBar.setVisibility(View.VISIBLE);
			startMyProcess();
			break;
		case AppHelper.MSG_PROGRESS_ERROR:
			stopProgressBar();
			break;
		case AppHelper.MSG_PROGRESS:
			// MSG_PROGRESS and MSG_PROGRESS2 both advance the bar by one.
			updateProgress();
			break;
		default:
			break;
		}
	}

	public ProgressCallBack getCallback() {
		return callback;
	}

	public void setCallback(ProgressCallBack callback) {
		this.callback = callback;
	}

}
