/*
 * Loads menu icon images from the configured menu save folder as Drawables, through one shared
 * instance that holds an access-ordered map keyed by file name. getDrawble looks in that map first
 * and otherwise decodes the file from disk, and dispose clears the map and the shared reference.
 */
package com.sz.fspmobile.util;

import android.graphics.drawable.Drawable;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 桌面图片读取器
 * 设置cache，如果cache中有图片则直接读取，如果没有则到SD卡中读取，用于提高读取速度
 */
public class MenuImageHelper implements Disposable {

	private Map<String, Drawable> cache = null;

	private static final int CACHE_SIZE = 50;

	private String savePath = null;
	
	private static MenuImageHelper sharedInstance;

	private MenuImageHelper() {
		// Wrapped with Collections.synchronizedMap so that single get and clear calls are
		// serialized across threads.
		this.cache = Collections
				.synchronizedMap(new Cache());
		this.savePath = AppConfig.getSharedInstance().getMenuSavePath();
	}
	
	/**
	 * One instance until dispose; savePath is read once, when it is created.
	 */
	public static MenuImageHelper getSharedInstance(){
		
		if (sharedInstance == null) {

			sharedInstance = new MenuImageHelper();
		}

		return sharedInstance;
		
	}

	/**
	 * 获得图片
	 * @param fileName
	 * @return
	 */
	public Drawable getDrawble(String fileName) {

		Drawable retDrawble = this.cache.get(fileName);
		if (retDrawble != null) {
			// 如果缓存中存在该文件,则直接返回
			return retDrawble;
		}

		FileInputStream is = null;
		try {
			// fileName is taken relative to the save path; a missing file returns null, and so
			// does any decode error.
			File imgFile = new File(this.savePath, fileName);
			if (imgFile.exists() == false) {
				// 不存在图片则返回
				return null;
			}

			is = new FileInputStream(imgFile);
			return Drawable.createFromStream(is, "src");
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void dispose() {
		if (null != this.cache) {
			this.cache.clear();
			this.cache = null;
		}
		// Clearing the shared reference lets the next getSharedInstance build a new instance,
		// which reads the save path again.
		if (sharedInstance == this) sharedInstance = null;
	}

	/**
	 * 缓存的设置
	 * 
	 * 
	 */
	@SuppressWarnings("serial")
	public class Cache extends LinkedHashMap<String, Drawable> {

		public Cache() {
			// The third argument orders entries by access rather than by insertion; CACHE_SIZE is
			// the initial capacity and 1.1 is the load factor.
			super(CACHE_SIZE, 1.1f, true);
		}

	}

}
