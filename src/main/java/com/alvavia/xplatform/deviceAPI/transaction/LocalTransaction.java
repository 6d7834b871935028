/*
 * Sends one POST request and inspects the start of the reply while a full wake lock keeps the
 * device awake. transaction opens the connection and adds any WebView cookies for the URL. It
 * writes the body either as SSV text turned into bytes by SSVParser, optionally through
 * ZlibByteEncoder, or as encoded text sent as text/xml. It then waits for the response status,
 * syncs cookies, skips leading whitespace in the reply and reads two bytes; the 0xFE10 marker that
 * Root.toBinary writes first switches dataType to SSV binary. The finally block closes the
 * streams, disconnects and releases the wake lock whether the exchange succeeds or throws.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.net.HttpConnection;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

public class LocalTransaction {
	private final static String LOG_TAG = LocalTransaction.class.getSimpleName();
	/**
	 * Application context, used only to reach the power service for the wake lock.
	 */
	Context mContext;
	
	/**
	 * Set only while a transaction call is running; null when no lock is held.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Optional; while it is null, log messages and exceptions are dropped.
	 */
	private FSPApiLogger mLogger = null;
	
	public LocalTransaction(Context appContext) {
		this.mContext = appContext;
	}
	
	private StringBuilder readDataBuffer = new StringBuilder(8 * 1024);
	
	// 수신된 데이터 타입
	private int dataType = DATA_TYPE_CSV;
	/**
	 * CSV 타입 설정
	 */
	public static final int DATA_TYPE_CSV = 0;
	/**
	 * SSV Binary 타입 설정
	 */
	public static final int DATA_TYPE_SSV_BIN = 1;
	/**
	 * XML 타입 설정
	 */
	public static final int DATA_TYPE_XML = 2;
	
	public void setLogger(FSPApiLogger logger) {
		mLogger = logger;
	}
	
	private void log(int level, String msg) {
		if (mLogger != null){
			mLogger.write(LocalTransaction.LOG_TAG, level, msg);
		}
	}
	

	/**
	 * Creates and acquires a new lock on each call and stores it in wakeLock, so each call needs a
	 * matching releaseWakeLock.
	 */
	private void acquireWakeLock(Context context) {		
		PowerManager pwm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pwm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
		wakeLock.acquire();
	}
	
	/**
	 * The field is nulled after release, so a second call does nothing.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}	
	
	public void transaction(final String strUrl, String strData, boolean binary, boolean compress, HashMap<String, String> header, int httpTimeout, String strEncoding) throws IOException {
		
		log(android.util.Log.INFO, "start transaction: url[" + strUrl + "], binary[" + binary + "], comress[" + compress + "], httpTimeout[" + httpTimeout + "s]");
		
		// A null or empty URL ends the call here, before the wake lock is taken, with an error log
		// and no exception.
		if (strUrl == null || strUrl.equals("")) {
			log(android.util.Log.ERROR, "transaction request url is empty.");
			return;
		}
		
		acquireWakeLock(mContext);
		CookieManager myCookieJar = CookieManager.getInstance();
		
		HttpURLConnection urlConnection = null;
		BufferedReader bufReader = null;
		DataInputStream dataInputStream = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = HttpConnection.makeUrlConnection(url);
			
			urlConnection.setRequestMethod("POST");
			
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			// httpTimeout is in seconds and applies to both connect and read: 30 becomes 30000 ms,
			// and 0 means no timeout for HttpURLConnection.
			urlConnection.setConnectTimeout(httpTimeout*1000);
			urlConnection.setReadTimeout(httpTimeout*1000);
				
			// Cookies held by the WebView cookie store for this URL go out with the request.
			String cookie = myCookieJar.getCookie(strUrl);
			if (cookie != null && !cookie.equals("")) {
				urlConnection.setRequestProperty("Cookie", cookie);
			}
			
			if (binary) {
				urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
				urlConnection.connect();
				
	    		SSVParser ssvParser = SSVParser.getInstance();
	    		OutputStream output = null;
	    		// The compressed stream is closed so the encoder finishes writing before the
	    		// response is requested; the uncompressed stream is not closed here.
	    		if(compress) {
	    			output = new ZlibByteEncoder(urlConnection.getOutputStream());
	    			ssvParser.parseOut(strData, output);
	    			output.close();
	    		} else {
	    			output = urlConnection.getOutputStream();
	    			ssvParser.parseOut(strData, output);
	    		}
	    		output = null;
	    		System.gc();
			} else {
				urlConnection.setRequestProperty("Content-Type", "text/xml"); // xml 데이터 전송
				urlConnection.connect();
				
				// A null or empty body sends no bytes in text mode.
				if (strData != null && !strData.equals("")) {
					OutputStream output = urlConnection.getOutputStream();
					
					byte[] send = null;
					try {
						// An unsupported encoding name falls back to the platform default charset;
						// a null name is not caught here.
						send = strData.getBytes(strEncoding);
					} catch (UnsupportedEncodingException e1) {
						send = strData.getBytes();
					}
					
					output.write(send);
		
					output.flush();
					output.close();
				}
			}
			
			// Reading the status forces the request out and the response headers in before cookies
			// are synced and the body is read.
			urlConnection.getResponseCode();
			
			long startTime = System.currentTimeMillis();
			CookieSyncManager.getInstance().sync(); // flush to CookieSyncManager
			long endTime = System.currentTimeMillis();
			if (mLogger != null){
				mLogger.write(LOG_TAG, android.util.Log.INFO, "CookieSyncManager sync " + (endTime - startTime) + " ms");				
			}
			
			startTime = System.currentTimeMillis();
			
			int read; 
			byte[] bufdata = new byte[2];

			read = 32;
			// The 1024-byte pushback buffer lets the first non-whitespace byte be put back, so the
			// two-byte check starts at it.
			PushbackInputStream pbIn = new PushbackInputStream(urlConnection.getInputStream(), 1024);
			
			// 응답 앞의 공백 문자를 건너뛴다
			while (read == 32) {
				// Space, CR, LF and tab are skipped; any other value, including -1 at end of
				// stream, stops the loop and is kept in read.
				int b = pbIn.read();
				if (b == 0xff || b == 0xFE || b == '<' || b == 'S' || b =='s'
						|| b == 'C' || b=='c' || (b != 32 && b != 13 && b != 10 && b != 9)) {
					read = b;
					break;
				}
			}
			
			pbIn.unread(read);
			// Reads up to two bytes, starting with the byte just pushed back.
			pbIn.read(bufdata, 0, 2);
			short value = readShortFromByte(bufdata, 0);
			// 0xFE10 is the marker Root.toBinary writes first.
			if (value == (short) 0xfe10) {
				// dataType keeps this value for later calls on the same instance, since no path
				// sets it back to CSV.
				dataType = DATA_TYPE_SSV_BIN;
				BinaryParser.getInstance();
				dataInputStream = new DataInputStream(pbIn);

			}
		} catch (ConnectTimeoutException e) {
			// Both catches log the exception and rethrow it unchanged, so the caller sees the
			// original failure after cleanup.
			if (mLogger != null) {
				mLogger.writeException(LocalTransaction.LOG_TAG, e);
			}
			throw e;
		} catch (IOException e) {
			if (mLogger != null) {
				mLogger.writeException(LocalTransaction.LOG_TAG, e);
			}
			throw e;
	    }finally{
	    	if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					if (mLogger != null){
						mLogger.writeException(LocalTransaction.LOG_TAG, e);
					}
				}
	    	}
	    	
	    	// Closing the data stream also closes the pushback stream and the connection's input
	    	// stream under it.
	    	if (dataInputStream != null) {
	    		try {
					dataInputStream.close();
				} catch (IOException e) {
					if (mLogger != null){
						mLogger.writeException(LocalTransaction.LOG_TAG, e);
					}
				}
	    	}
	    	if (urlConnection != null) {
	    		urlConnection.disconnect();
	    	}
	    	releaseWakeLock();
	    }
	}	
	
	/**
	 * 바이트 배열에서 부호가 있는 short형 데이터를 읽어온다.
	 * 
	 * @param readWrite 읽어올 대상 바이트 배열
	 * @param offset 배열에서 읽어올 위치
	 * @return short형으로 변환된 데이터
	 */
	public static short readShortFromByte(byte[] readWrite, int offset) {
		// Big-endian: the first byte is the high byte and the second is masked against sign
		// extension; bytes 0xFE, 0x10 give (short) 0xFE10, which is -496.
		return (short) (readWrite[offset] << 8 | readWrite[offset + 1] & 0xFF);
	}
	
}
