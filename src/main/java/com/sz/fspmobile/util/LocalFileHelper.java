/*
 * Reads a list of bundled files from the "localfile" XML resource into JSON, then on a background
 * thread copies them out of the APK assets into per-server folders. loadLocalfiles turns the six
 * attributes of each file element into a JSONObject. startDownload hands that array and a Handler
 * to a DownloadThread, which calls downloadFile for each entry and sends a start message before
 * the entries and an end message after them. Only assets whose path ends in ".zip" are unpacked,
 * and for those the unpacked file list and the configured time are recorded in UserConfig under
 * the server ID and name.
 */
package com.sz.fspmobile.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解压assets中的本地文件
 * 
 */
public class LocalFileHelper {

	private static final String LOG_TAG = "LocalFileHelper";

	/**
	 * Set by startDownload and read by the worker thread, which sends to it without a null check,
	 * so it must be assigned before the thread starts.
	 */
	protected Handler handler = null;

	private static final String KEY_file = "file";

	private static final String KEY_serverID = "serverID";

	private static final String KEY_type = "type";

	private static final String KEY_name = "name";

	private static final String KEY_localPath = "localPath";

	private static final String KEY_time = "time";

	private static final String KEY_targetPath = "targetPath";

	private UserConfig userConfig = null;

	private Logger logger = null;
	
	protected Context context = null;

	/**
	 * 构造函数
	 * @param context
	 */
	public LocalFileHelper(Context context) {
		this.context = context;
		this.userConfig = UserConfig.getSharedInstance();
		this.logger = Logger.getLogger();
	}

	/**
	 * 读取xml
	 */
	public JSONArray loadLocalfiles() {

		// A negative id means the resource is absent, and the method then returns null rather than
		// an empty array, so callers must handle both.
		int xmlId = FSPGlobalApplication.getGlobalApplicationContext()
				.getResourceHelper().getXmlId("localfile");
		if (xmlId < 0) {
			// 没找到配置
			return null;
		}

		JSONArray results = new JSONArray();
		XmlResourceParser xpp = context.getResources().getXml(xmlId);

		// 处理每个文件节点
		int eventType = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG
					&& xpp.getName().equals(KEY_file)) {

				// 文件属性获得
				String _serverID = xpp.getAttributeValue(null, KEY_serverID);
				String _name = xpp.getAttributeValue(null, KEY_name);
				String _type = xpp.getAttributeValue(null, KEY_type);
				String _localPath = xpp.getAttributeValue(null, KEY_localPath);
				String _time = xpp.getAttributeValue(null, KEY_time);
				String _targetPath = xpp.getAttributeValue(null, KEY_targetPath);

				JSONObject file;
				try {

					file = new JSONObject();
					file.put(KEY_serverID, _serverID);
					file.put(KEY_name, _name);
					file.put(KEY_type, _type);
					file.put(KEY_localPath, _localPath);
					file.put(KEY_time, _time);
					file.put(KEY_targetPath, _targetPath);

					results.put(file);

				} catch (JSONException e) {
					logger.writeException(LOG_TAG, e);
				}

			}

			try {
				eventType = xpp.next();
			} catch (XmlPullParserException ex) {
				logger.writeException(LOG_TAG, ex);
			} catch (IOException ex) {
				logger.writeException(LOG_TAG, ex);
			}
		}
		return results;
	}

	/**
	 * 开始下载
	 * @param handle
	 * @param files
	 */
	public void startDownload(Handler handle, JSONArray files) {
		this.handler = handle;
		DownloadThread downloadThread = new DownloadThread(files);
		downloadThread.start();
	}

	/**
	 * 解压assets中的zip文件
	 * @param jfile
	 * @throws Throwable
	 */
	private void downloadFile(JSONObject jfile) throws Throwable {

		String _serverID = jfile.getString(KEY_serverID);
		String _localPath = jfile.getString(KEY_localPath);
		String _name = jfile.getString(KEY_name);
		String _type = jfile.getString(KEY_type);
		String _targetPath = jfile.getString(KEY_targetPath);
		// time is optional and defaults to "0"; a non-numeric value throws NumberFormatException
		// before any stream is opened.
		long _time = Long.parseLong(JSONHelper.getJSONValue(jfile, KEY_time, "0"));

		File destSavePath = ServerConfig.getDownloadFileRootUrl(_serverID,
				_type, _targetPath);
		FileDownloadManager.changeMode(destSavePath);

		// 连接文件流
		AssetManager assets = this.context.getResources().getAssets();

		InputStream inputStream = null;
		FileOutputStream fos = null;

		ZipInputStream zis = null;

		// The extension test ignores case, so "A.ZIP" is unpacked too; other assets are opened and
		// closed without anything being written.
		boolean isZip = _localPath.toLowerCase().endsWith(".zip");

		try {

			logger.write("FMHTP00005", _localPath);

			inputStream = assets.open(_localPath, AssetManager.ACCESS_STREAMING);

			// 如果zip文件，读取zip内文件
			if (isZip) {

				StringBuffer zipFileList = new StringBuffer();
				zipFileList
						.append("root:" + destSavePath.getAbsolutePath() + "\n");

				zis = new ZipInputStream(inputStream);
				FileDownloadManager.unzip(zis, destSavePath, false, zipFileList);
				// The file list and time are stored only after unzip returns, so a failure partway
				// through leaves the earlier record for this server and name as it was.
				this.userConfig.setZipFileList(_serverID, _name,
						zipFileList.toString());
				this.userConfig.setModifiedTime(_serverID, _name, _time);

			}

		} catch (Throwable e) {
			logger.writeException("파일 압축 해제 에러:", e);
			// Rethrown after logging so that DownloadThread records the failing path and continues
			// with the next entry.
			throw e;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (zis != null) {
				zis.close();
			}
		}
	}

	/**
	 * 下载线程类
	 * 
	 */
	private class DownloadThread extends Thread {

		private JSONArray files = null;

		DownloadThread(JSONArray files) {
			this.files = files;
		}

		@Override
		public void run() {

			// 开始消息
			LocalFileHelper.this.handler
					.sendEmptyMessage(AppHelper.MSG_START_ALL_FILE);

			// Each entry is handled on its own; filePath stays null in the log if the entry itself
			// cannot be read from the array.
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = null;
				String filePath = null;
				try {
					file = files.getJSONObject(i);
					filePath = file.getString(KEY_localPath);
					downloadFile(file);
				} catch (Throwable e) {
					logger.write("FMHTP00003", filePath, e);
				}
			}

			// 完成消息
			LocalFileHelper.this.handler
					.sendEmptyMessage(AppHelper.MSG_END_ALL_FILE);
		}
	}

}
