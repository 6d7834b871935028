/*
 * Finds menu icons that have no server time or whose server time is newer than the local copy, and
 * downloads them in parallel worker threads into the menu save folder. startDownload rebuilds the
 * map from server URL to target file using the menu configuration, then starts workers that pull
 * entries from one shared iterator through nextImage and fetch each one with downimage. Every
 * finished entry, whether it succeeded or failed, goes through updateReadCount, which sends a
 * per-image message or, for the last one, the end-of-all message to the handler given to
 * startDownload. deleteOldImageFile removes top-level files in the save folder that no current
 * menu item points to.
 */
package com.sz.fspmobile.util;

import android.os.Handler;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 管理器
 * 负责下底sd卡看是否需要下底文件,根据下底设置去请求下底并进行下底处理
 */
public class MenuImageDownloadManager implements Disposable {

	/** 桌面图片，map中的key为图片在服务器上的uri,value为图片保存的位置的文件 */
	private HashMap<String, File> imageFileNames = new HashMap<String, File>();
	
	private String saveRootPath = null;
	
	/**
	 * Connect and read timeouts from AppConfig, applied to every request in downimage.
	 */
	private int httpTimeout = 0;
	private int httpReadTimeout = 0;

	private Handler requestHandler = null;

	private Logger logger = null;
	
	// 读取的总数
	private int totalCount = 0;

	// 读取的次数
	private int readCount = 0;

	/**
	 * Shared by all workers and advanced only under the lock on imageFileNames in nextImage.
	 */
	private Iterator<String> fileNameKeys = null;
	
	private ServerConfig svcConfig = null;

	public MenuImageDownloadManager() {
		this.logger = Logger.getLogger();
		AppConfig config = AppConfig.getSharedInstance();
		this.httpTimeout = config.getHttpTimeOut();
		this.httpReadTimeout = config.getHttpReadTimeOut();
		this.saveRootPath = config.getMenuSavePath();
		
		// 获得服务器配置
		this.svcConfig = FSPGlobalApplication
				.getGlobalApplicationContext().getServerConfig();
	}

	/**
	 * 追加文件路径到集合中
	 * @param fileName
	 * @param file
	 */
	public void addImageName(String fileName, File file) {
		// Null or empty URLs are dropped; a repeated URL replaces the target file stored earlier.
		if (fileName == null || fileName.equals("")) {
			return;
		}
		this.imageFileNames.put(fileName, file);
	}

	/**
	 * 根据保存路径来获得file对象
	 * @param serverImagePath
	 * @return
	 */
	private File getMenuFile(String serverImagePath) {

		if (serverImagePath == null || serverImagePath.equals("")) {
			return null;
		}

		// The path is resolved against the save root, so a value such as "../x.png" fails the
		// check below and yields null.
		File menuFile = new File(this.saveRootPath, serverImagePath);
		if (!isInsideSaveRoot(menuFile)) {
			return null;
		}

		// Only the parent folder is created here; the file itself is written later by downimage.
		if (serverImagePath.lastIndexOf("/") != -1) {
			// 如果保存路径中有分割符，则判断文件的父文件夹是否存在

			File filePath = new File(this.saveRootPath, serverImagePath
					.substring(0, serverImagePath.lastIndexOf("/")));
			// 不存在则创建
			filePath.mkdirs();

		}

		// 返回file对象
		return menuFile;
	}

	/**
	 * 判断文件是否位于保存根目录之下
	 * @param file
	 * @return
	 */
	private boolean isInsideSaveRoot(File file) {
		try {
			// Adding "." and taking the canonical form resolves links and dots in the root; the
			// trailing separator keeps a sibling folder such as "menu2" from matching a root named
			// "menu".
			String base = new File(this.saveRootPath, ".").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 开始下载
	 * @param handler
	 * @return
	 */
	public int startDownload(Handler handler) {
		
		this.requestHandler = handler;
		
		// 判断暂存map是否实例化，否则进行实例化
		if (this.imageFileNames == null) {
			this.imageFileNames = new HashMap<String, File>();
		} else {
			// 重新初始化
			this.imageFileNames.clear();
		}
		
		File file = null;
		FSPGlobalApplication context = FSPGlobalApplication
				.getGlobalApplicationContext();
		for (MenuItem item : context.getMenuConfig().getMenu().values()) {
			
			file = getMenuFile(item.getSaveNormalIconUrl());
			if (file != null) {
				// A server time of 0 forces a download; otherwise the icon is fetched only when
				// the server time is later than the local file's. lastModified is 0 for a missing
				// file, so any positive server time triggers a fetch.
				if(item.getNIconLastTime() == 0 || item.getNIconLastTime() > file.lastModified()){
					// 服务器图片的时间大于本地文件的时间，则进行下底
					addImageName(item.getNormalIconUrl(), file);
				}
			}
			
			file = getMenuFile(item.getSaveSelectIconUrl());
			if (file != null) {
				if(item.getSIconLastTime() == 0 || item.getSIconLastTime() > file.lastModified()){
					// 服务器图片的时间大于本地文件的时间，则进行下底
					addImageName(item.getSelectIconUrl(), file);
				}
			}
		}

		// 根据暂存出的图片个数来设置下底的进度条
		this.fileNameKeys = this.imageFileNames.keySet().iterator();
		this.totalCount = this.imageFileNames.size();
		this.readCount = 0;

		// 根据下底数来计算执行的线程数,5张图片一执行,图片不够5张则只需要一个线程去下底 
		this.logger.write("FMSVC00010", "get menu images(" + totalCount + ")");
		// One thread per full group of five images, with at least one when there is any image: 3
		// images gives 1 thread, 7 gives 1 and 12 gives 2. Workers share one queue, so every image
		// is fetched whatever the thread count.
		int threadCount = this.totalCount / 5;
		if (threadCount == 0 && this.totalCount % 5 > 0) {
			threadCount = 1;
		}
		for (int i = 0; i < threadCount; i++) {
			new DownloadThread().start();
		}
		// 当图片数为0的情况下直接发送完成消息,不用开线程下底
		if (this.totalCount <= 0) {
			this.requestHandler.sendEmptyMessage(AppHelper.MSG_END_ALL_IMAGE);
			this.logger.write("FMSVC00011", "get menu images(0)");
		}
		return this.totalCount;
	}

	/**
	 * 提取文件暂存
	 * @return
	 */
	private Object[] nextImage() {
		// 现有的key值同步
		synchronized (this.imageFileNames) {
			Object[] entity = null;
			if (this.fileNameKeys.hasNext()) {
				String fileName = this.fileNameKeys.next();
				entity = new Object[2];
				entity[0] = fileName;
				entity[1] = this.imageFileNames.get(fileName);
			}
			return entity;
		}
	}

	/**
	 * 更新进度条
	 */
	private synchronized void updateReadCount() {
		// Synchronized on this object so that concurrent workers each count once; exactly one call
		// sees readCount reach totalCount and sends the end message.
		this.readCount++;
		if (this.readCount == this.totalCount) {

			// 已经全部下底完成
			this.requestHandler
					.sendEmptyMessage(AppHelper.MSG_END_ALL_IMAGE);
			this.logger.write("FMSVC00011", "get menu images("
					+ this.readCount + ")");
		} else {

			// 下底一张图片完成
			this.requestHandler
					.sendEmptyMessage(AppHelper.MSG_END_IMAGE);
		}
	}

	/**
	 * 删除废弃不用的图片
	 */
	public void deleteOldImageFile() {
		try {
			// The icons of the current menu are kept, whether or not they were downloaded now
			HashSet<File> menuFiles = new HashSet<File>();
			// getMenuFile returns null for empty or out-of-root paths and creates parent folders
			// as a side effect; a null in the set matches no listed file.
			for (MenuItem item : FSPGlobalApplication.getGlobalApplicationContext().getMenuConfig().getMenu().values()) {
				menuFiles.add(getMenuFile(item.getSaveNormalIconUrl()));
				menuFiles.add(getMenuFile(item.getSaveSelectIconUrl()));
			}
			File rootFile = new File(this.saveRootPath);
			File[] list = rootFile.listFiles();
			// Only the top level of the save root is scanned, so files in subfolders are never
			// deleted here.
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()
						&& !menuFiles.contains(list[i])) {
					list[i].delete();
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下底处理
	 * @param imageFile
	 * @param imageUrl
	 * @throws Exception
	 */
	public void downimage(File imageFile, String imageUrl)
			throws Exception {

		// The relative icon URL is turned into a full address by the server configuration.
		String urlStr = this.svcConfig.getUrl(imageUrl);

		URL url = new URL(urlStr);

		long lastModifiedTime = imageFile.lastModified();

		HttpURLConnection urlcon = HttpConnection.makeUrlConnection(url);
		urlcon.setConnectTimeout(this.httpTimeout);
		urlcon.setReadTimeout(this.httpReadTimeout);
		urlcon.setAllowUserInteraction(false);
		// Sends the local file's time as If-Modified-Since; for a missing file this is 0.
		urlcon.setIfModifiedSince(lastModifiedTime);
		urlcon.setInstanceFollowRedirects(true);
		urlcon.setRequestMethod("GET");

		int statusCode = HttpURLConnection.HTTP_OK;
		InputStream inputStream = null;
		FileOutputStream fos = null;

		try {

			this.logger.write("FMHTP00005", urlStr);

			urlcon.connect();

			inputStream = urlcon.getInputStream();

			statusCode = urlcon.getResponseCode();
			// Only a 200 response replaces the file: the old copy is deleted and the body is
			// copied in 2048-byte chunks. Any other status is logged and the old copy is kept.
			if (statusCode == HttpURLConnection.HTTP_OK) {

				if (imageFile.exists()) {
					imageFile.delete();
				}

				fos = new FileOutputStream(imageFile);
				byte[] buf = new byte[2048];
				int read = 0;
				while ((read = inputStream.read(buf)) != -1) {
					fos.write(buf, 0, read);
				}
				fos.flush();

				this.logger.write("FMCMO00006", urlStr);

			} else {
				this.logger.write("FMCMO00007", urlStr + ":" + statusCode);
			}

		} catch (Throwable e) {
			// Every failure is wrapped in a checked Exception; the worker logs it and still counts
			// the entry.
			throw new Exception(e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	public void dispose() {
		// startDownload recreates the map if the manager is used again after dispose.
		if (null != this.imageFileNames) {
			this.imageFileNames.clear();
			this.imageFileNames = null;
		}
	}

	/**
	 * 下底线程
	 * 
	 */
	private class DownloadThread extends Thread {

		@Override
		public void run() {

			Object[] file = null;
			// Runs until the shared queue is empty; calling updateReadCount in finally makes
			// failed downloads count toward completion too.
			while ((file = nextImage()) != null) {
				try {

					File imageFile = (File) file[1];
					downimage(imageFile, (String) file[0]);

				} catch (Throwable e) {
					logger.write("FMHTP00003", file[0], e);
				} finally {
					updateReadCount();
				}
			}
		}
	}
}
