package com.sz.fspmobile.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads each entry of ServerConfig.getFileLists() on a worker thread. Progress goes to the
 * handler: what 62 per file, then 64 once at the end.
 */
public class FileDownloadManager {
	private final static int BUFFER_SIZE = 2048;

	/**
	 * These stay 0 until the constructor reads AppConfig. For HttpURLConnection, 0 means no
	 * timeout.
	 */
	private int httpTimeout = 0;
	private int httpReadTimeout = 0;
	
	private ServerConfig svrConfig = null;
	private UserConfig userConfig = null;
	private Logger logger = null;
	protected Context context = null;
	protected Handler handler = null;
	

	public FileDownloadManager(Context context) {
		this.context = context;

		AppConfig appConfig = AppConfig.getSharedInstance();
		
		this.httpTimeout = appConfig.getHttpTimeOut();
		this.httpReadTimeout = appConfig.getHttpReadTimeOut();
		
		this.svrConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		this.userConfig = UserConfig.getSharedInstance();
		this.logger = Logger.getLogger();
	}

	/**
	 * The handler must be non-null. Messages are sent from the worker thread and handled on the
	 * handler's looper.
	 */
	public void startDownload(Handler handler) {
		this.handler = handler;
		new DownloadThread().start();
	}
	
	/**
	 * <code>Include_Files.txt</code> 파일의 각 줄에서 첫 쉼표 앞의 경로를 읽어 같은 디렉토리에
	 * <code>archivefiles.js</code> 파일을 생성한다. 생성이 끝나면 <code>Include_Files.txt</code>는 삭제된다.
	 * archivefiles.js는 아래와 같은 형식을 따른다.
	 * <code>if (TOBE.Application) {</code><br/>
	 *  <code>application._addLocalCacheUrl("beauty/default/mem/main.xuix");</code><br/>
	 *  ..<br/>
	 *  ..<br/>
	 * <code>}</code><br/>
	 * 
	 * @param includeFile Include_Files.txt 파일
	 * @throws IOException I/O 예외 발생 시
	 */
	public static void makeArchiveJsFileList(File includeFile) throws IOException {
		// archivefiles.js sits beside the include file and is rebuilt from scratch on every call.
		File archiveJsFile = new File(includeFile.getParent(), "archivefiles.js");
		
		if (archiveJsFile.exists()) {
			archiveJsFile.delete();
		}
		
		FileInputStream fis = null;
		BufferedReader reader = null;
		FileOutputStream fos = null;
		BufferedWriter writer = null;
		
		try {
			archiveJsFile.createNewFile();
			fis = new FileInputStream(includeFile);
			reader = new BufferedReader(new InputStreamReader(fis));
			fos = new FileOutputStream(archiveJsFile);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write("if (TOBE.Application) {\n");
			String str = null;
			int n = 1;
			
			// Only the text before the first comma is kept, and lines without a comma are skipped.
			// Example: "beauty/default/mem/main.xuix,12" becomes
			// application._addLocalCacheUrl("beauty/default/mem/main.xuix");
			while ((str=reader.readLine()) != null) {
				int i=str.indexOf(",");
				if (i == -1) {
					continue;
				}
				str = str.substring(0, i);
				// windows에서 파일저장 시 BOM이 문자열 첫자 앞에 삽입되는 문제 해결
				if (n == 1 && str.getBytes()[0] == (byte)0xEF) {
					str = str.substring(1);
					n++;
				}
				writer.write("application._addLocalCacheUrl(\""+str+"\");\n");
			}
			writer.write("}");
			writer.flush();
			changeMode(archiveJsFile);
			// The include file is deleted only after the whole output has been written. On
			// IOException it stays.
			includeFile.delete();
		} catch (IOException e) {
			Logger.getLogger().writeException("archivefiles.js 생성 에러:", e);
			throw e;
		} finally {
			// Each close is attempted separately and close errors are swallowed, so the original
			// IOException is the one rethrown.
			try { if (fis != null) fis.close(); } catch (IOException e) {}
			try { if (reader != null) reader.close(); } catch (IOException e) {}
			try { if (fos != null) fos.close(); } catch (IOException e) {}
			try { if (writer != null) writer.close(); } catch (IOException e) {}
		}
	}

	
	/**
	 * zip로 압축된 파일을 지정된 특정 경로로 파일 압축을 푼다. 파일이 생성 될 경로의 각각의 
	 * 디렉토리가 없는 경우에는 <code>/</code> 구분자를 기준으로 깊이별 디렉토리 구성이
	 * 모두 만들어진다.
	 * @param zipInputStream 압축 파일 스트림 객체
	 * @param root 해당 파일이 생성 될 루트 경로
	 * @param toLowerCase 경로 및 파일명을 소문자로 만들어야 할 경우 true설정
	 * @param sb 파일 압축 풀린 경로 및 파일명을 문자열로 추가하는 객체
	 * @throws Exception 예외 발생 시
	 */
	public static void unzip(ZipInputStream zipInputStream, File root, boolean toLowerCase, StringBuffer sb) throws Exception {
		ZipEntry zipEntry;
        File file;
        try {
	        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
	            String strFileName = zipEntry.getName();
	            if (toLowerCase) {
	            	strFileName = strFileName.toLowerCase();
	            }
	            // Any entry with ".svn" anywhere in its path is skipped.
	            if (strFileName.contains(".svn")) {
	            	continue;
	            }
	
	            file = new File(root, strFileName);
	            // Entries such as "../x" resolve outside root and abort the whole unzip. Entries
	            // already written stay on disk.
	            if (!isWithinRoot(root, file)) {
	            	throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
	            }
	            if (zipEntry.isDirectory()) {
	            	makeDir(root,zipEntry.getName());
	            	continue;
	            }
	            
	            if (file.exists()) {
	            	file.delete();
	            }

	            /* zip 파일에 디렉토리 엔트리가 없이 파일명만 들어있는 경우
	             * 상위 디렉토리가 없어 파일 생성에 실패하므로, 이때 디렉토리를 만든다.
	             */
	            try {
	            	// This fails when the parent directory is missing. The catch creates the
	            	// parents, then the second createNewFile retries and lets a second failure
	            	// propagate.
	            	file.createNewFile();
	            } catch (IOException e) {
	            	String dirName = strFileName;
	            	int pos = dirName.lastIndexOf("/");
	            	if (pos != -1) {
	            		dirName = dirName.substring(0, pos + 1);
	            	}	            	
	            	makeDir(root, dirName);
	            }

	            file.createNewFile();

	            // Paths are recorded relative to root. The next update uses this list to delete
	            // these files.
	            sb.append(strFileName).append("\n");
	            
	            unzipEntry(zipInputStream, file);
	            changeMode(file);
	            
	            if (file.getAbsolutePath().endsWith("Include_Files.txt")) {
	            	makeArchiveJsFileList(file);
	            }
	        }
        } finally {
        	System.gc();
        }
	}
	

	/**
	 * Comparing canonical paths resolves ".." and links. The trailing separator keeps "/data/app2"
	 * from counting as inside "/data/app".
	 */
	private static boolean isWithinRoot(File root, File file) throws IOException {
		String rootPath = root.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(rootPath)) {
			return true;
		}
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * 압축 스트림의 현재 엔트리 내용을 인자로 받은 파일에 쓴다.
	 * @param zis 압축 파일 스트림 객체
	 * @param file 생성될 파일
	 * @return 압축 해제된 파일
	 * @throws Exception 예외 발생 시
	 */
	public static File unzipEntry(ZipInputStream zis, File file) throws Exception {
		FileOutputStream fos = null;
        try {
	        fos = new FileOutputStream(file);
	        byte[] buf = new byte[BUFFER_SIZE];
	        int cnt = 0;
	        // read() returns -1 at the end of the current entry only. The zip stream stays open
	        // for the next entry.
	        while ((cnt = zis.read(buf)) != -1) {
	        	fos.write(buf, 0, cnt);
	        }
	        fos.flush();
        } finally {
            if (fos != null) fos.close();
        }
        return file;
    }
	
	/**
	 * 인자 경로 중 존재하지 않는 디렉토리들을 생성한다. <code>dirPath</code>에 '.'이 포함되면
	 * 마지막 '/' 이후를 파일명으로 보고 제외하며, '/'가 없으면 아무것도 생성하지 않는다.
	 * @param root 특정 기준 루트
	 * @param dirPath root 기준의 디렉토리 경로. 파일명 예외처리됨.
	 */
	public static void makeDir(File root, String dirPath) {
		if (root == null) {
			return;
		}
		
		if (dirPath == null || dirPath.equals("")) {
			return;
		}
		
		// A path containing "." is treated as ending in a file name. Examples: "a/b/c.txt" gives
		// "a/b", "c.txt" creates nothing, and "a/b" is used whole.
		int pos = dirPath.indexOf(".");
		if (pos != -1) {
			pos = dirPath.lastIndexOf("/");
			if (pos == -1) {
				return;
			}
			dirPath = dirPath.substring(0, pos);
		}
		
		int depth = 0;
		String basePath = root.getAbsolutePath();
		File dirF = new File(root, dirPath);		
		dirPath = dirF.getAbsolutePath();
		File f = dirF;
		// Walks up to root to count depth. For "a/b" the depth is 2.
		while (!dirPath.equals(basePath)) {
			f = f.getParentFile();
			dirPath = f.getAbsolutePath();
			depth++;
		}
		if (depth > 0) {
			// Creates the shallowest level first, because mkdir makes only one level. For depth 2
			// it makes "a", then "a/b".
			for (int n=depth;n>0;n--) {
				f = dirF;
				for (int i=n-1;i>0;i--) {
					f = f.getParentFile();
				}
				if (!f.exists()) {
					f.mkdir();
					changeMode(f);
				}
			}
		}
	}

	/**
	 * 파일 권한 변경용 함수. 현재는 아무 작업도 하지 않는다.
	 * @param f 자바 파일 객체
	 */
	public static void changeMode(File f) {
	}

	private class DownloadThread extends Thread {
		private File saveRoot = null;
		
		/**
		 * A failure on one file is logged and that file is skipped. Message 64 is sent after the
		 * loop in every case.
		 */
		public void run() {
			ServerConfig svrConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
			JSONArray arr = svrConfig.getFileLists();
			JSONObject obj = null;
			String fileUrl = null;
			
			for (int i=0;i<arr.length();i++) {
				try {
					obj = arr.getJSONObject(i);
					fileUrl = obj.getString("FileURL");

					// 파일 다운로드 메시지 발송
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = AppHelper.MSG_START_FILE;
					b.putString("fileName", fileUrl);
					b.putInt("fileIndex", i);
					msg.setData(b);
					handler.sendMessage(msg);
					// 다운로드 실행
					downloadFile(svrConfig.getServerID(), obj);
				} catch (Throwable e) {
					logger.write("FMHTP00003", fileUrl, e);
					continue;
				}
			}
			// 다운로드 완료 메시지 발송
			handler.sendEmptyMessage(AppHelper.MSG_END_ALL_FILE);
		}

		private void downloadFile(String svrId, JSONObject obj) throws Throwable {
			String fileUrl = obj.getString("FileURL");
			String fileType = obj.getString("FileType");
			String targetPath = obj.getString("TargetPath");
			// DeployTime defaults to 0. A non-numeric value throws, and run() catches it for this
			// file.
			long modifiedTime = Long.parseLong(JSONHelper.getJSONValue(obj, "DeployTime", "0"));
			
			saveRoot = svrConfig.getDownloadFileRootUrl(fileType, targetPath);
			FileDownloadManager.changeMode(saveRoot);		
			
			String url = svrConfig.getUrl(fileUrl);
			URL u = new URL(url);
			HttpURLConnection urlConn = HttpConnection.makeUrlConnection(u);
			urlConn.setConnectTimeout(httpTimeout);
			urlConn.setReadTimeout(httpReadTimeout);
			urlConn.setRequestMethod("GET");
			urlConn.setUseCaches(false);
			urlConn.setDefaultUseCaches(false);
			urlConn.setAllowUserInteraction(false);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(false);
			urlConn.addRequestProperty("Connection", "keep-alive");


			boolean isZip = false;
			if (fileUrl.toLowerCase().endsWith(".zip")) {
				isZip = true;
			}

			InputStream is = null;
			FileOutputStream fos = null;
			ZipInputStream zis = null;
			File zipFile = null;

			try {
				logger.write("FMHTP00005", url);
				urlConn.connect();
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = urlConn.getInputStream();
					
					if (isZip) {
						// The zip is saved whole first, so that a download that breaks off leaves
						// the previous files in place.
						zipFile = File.createTempFile("download", ".zip", context.getCacheDir());
						fos = new FileOutputStream(zipFile);
						IOUtils.copy(is, fos);
						fos.close();
						String previousFileList = userConfig.getZipFileList(svrId, url);

						// 이전에 풀었던 파일들을 삭제한다. 첫 줄이 "root:"이면 그 경로를 기준으로 한다.
						if (previousFileList != null && !previousFileList.equals("")) {
							try {
								String[] aPreviousFileList = previousFileList.split("\n");
								File rootDir = saveRoot;
								int i = 0;
								// A first line "root:/x" makes deletions relative to "/x";
								// substring(5) drops the "root:" prefix. A list without this line
								// is resolved against the current saveRoot.
								if (aPreviousFileList.length > 0 && aPreviousFileList[0].startsWith("root:")) {
									rootDir = new File(aPreviousFileList[0].substring(5));
									i = 1;
								}
								for (;i<aPreviousFileList.length;i++) {
									// Only files are deleted. Directories from the previous unzip
									// are left in place.
									new File(rootDir, aPreviousFileList[i]).delete();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							System.gc();
						}
						
						StringBuffer sb = new StringBuffer();
						// Records the root used now, so the next update deletes relative to this
						// path even if the configured root changes.
						sb.append("root:"+saveRoot.getAbsolutePath()+"\n");
						
						zis = new ZipInputStream(new FileInputStream(zipFile));
						try {
							unzip(zis, saveRoot, false, sb);
						} finally {
							// The list is stored even if unzip fails, so that the next update
							// deletes the files unzipped so far.
							userConfig.setZipFileList(svrId, url, sb.toString());
						}
					} else {
						int pos = fileUrl.lastIndexOf("/");
						String strFileName = fileUrl;
						if (pos >= 0) {
							strFileName = fileUrl.substring(pos+1);
						}
						
						FileDownloadManager.makeDir(saveRoot, strFileName);
						
						File saveFile = new File(saveRoot, strFileName);
						if (saveFile.exists()) {
							saveFile.delete();
						}
						saveFile.createNewFile();
						FileDownloadManager.changeMode(saveFile);
						fos = new FileOutputStream(saveFile);
						
						byte[] buffer = new byte[BUFFER_SIZE];
						int cnt = 0;
						
						while ((cnt=is.read(buffer)) != -1) {
							fos.write(buffer, 0, cnt);
						}
						fos.flush();
						
						
						if (saveFile.getAbsolutePath().endsWith("Include_Files.txt")) {
			            	makeArchiveJsFileList(saveFile);
			            }
					}
					// The deploy time is recorded only for a 200 response.
					userConfig.setModifiedTime(svrId, fileUrl, modifiedTime);
				} else if (urlConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					logger.debug("파일이 존재하지 않습니다.");
				} else if (urlConn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					logger.debug("파일이 변경되지 않았습니다. 기존 파일을 그대로 사용합니다.:" + u.toString());
				}
			} catch (Throwable e) {
				logger.writeException("파일 다운로드 에러:", e);
				throw e;
			} finally {
				if (is != null) is.close();
				if (fos != null) fos.close();
				if (zis != null) zis.close();
				if (zipFile != null) zipFile.delete();
			}
		}
	}
}
