/*
 * Sends HTTP POST requests with optional gzip and AES or RSA body encryption and returns the reply
 * body as a string. Every public post and postAuth overload leads into the six-argument post. That
 * method opens the connection through makeUrlConnection, sets headers and timeouts from AppConfig,
 * writes the body and checks for status 200. It then unwraps a gzip and AES reply and remembers
 * the first Set-Cookie header in mCookie for getCookieValue. Because mCookie belongs to the
 * instance, getCookieValue sees only cookies from earlier posts on the same object.
 */
package com.sz.fspmobile.net;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.RSAHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 
 * HttpConnection. HTTP POST 통신 클래스 입니다.
 * 
 * 
 */
public class HttpConnection {
	public static final int GET = 1;

	public static final int POST = 2;

	public static final String CONTENT_TYPE_JSON = "application/json";
	
	public static final String CONTENT_TYPE_COMPRESS = "application/octet-stream";

	/**
	 * Request and reply header carrying the encryption name; a reply value of AES triggers
	 * decryption in post.
	 */
	public static final String HEADER_CONTENT_ENCRYPT_TYPE = "FSP_CompressType";
	
	public static final String HEADER_SITE_KEY = "FSP_SiteKey";

	/**
	 * Last Set-Cookie value seen by this instance. It is replaced only when a reply carries one,
	 * so it survives replies without cookies.
	 */
	private String mCookie = null;

	/**
	 * For https URLs it turns off HTTP keep-alive through a system property and installs a fresh
	 * TLS socket factory as the process-wide default for every HttpsURLConnection. If the
	 * SSLContext setup throws, the error is ignored and the previous default stays.
	 */
	public static HttpURLConnection makeUrlConnection(URL url)
			throws IOException {
		HttpURLConnection urlConnection = null;
		// 判断得到的HttpUrlConnection对象是https
		if (url.getProtocol().toLowerCase().equals("https")) {
			disableConnectionReuseIfNecessary();
			// No trust managers given: the platform's default ones check certificate chains
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
			}
			HttpsURLConnection httpsurl = (HttpsURLConnection) url
					.openConnection();
			// The connection keeps the platform's default host name verifier
			urlConnection = httpsurl;
		} else {
			// 不是https则为普通的HttpUrlConnection对象
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		return urlConnection;
	}

	/**
	 * @param url
	 * @param postBody
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String post(String url, String postBody)
			throws InvalidHttpException, InvalidHttpResponseException {
		return this.post(url, postBody, CONTENT_TYPE_JSON, null);
	}

	/**
	 * @param url
	 * @param postBody
	 * @param compress
	 * @param encryptType
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String post(String url, String postBody, boolean compress, String encryptType)
			throws InvalidHttpException, InvalidHttpResponseException {
		return this.post(url, postBody, CONTENT_TYPE_JSON, null, compress, encryptType);
	}

	/**
	 * @param url
	 * @param postBody
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String postAuth(String url, String postBody)
			throws InvalidHttpException, InvalidHttpResponseException {
		return this.postAuth(url, postBody, false, null);
	}

	/**
	 * @param url
	 * @param postBody
	 * @param compress
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String postAuth(String url, String postBody, boolean compress, String encryptType)
			throws InvalidHttpException, InvalidHttpResponseException {
		// Differs from post only by passing the stored session id.
		return this.post(url, postBody, CONTENT_TYPE_JSON, UserConfig
				.getSharedInstance().getSessionId(), compress, encryptType);
	}

	/**
	 * @param url
	 * @param postBody
	 * @param contentType
	 * @param sessionID
	 * @param compress
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String post(String url, String postBody, String contentType,
			String sessionID, boolean compress)
			throws InvalidHttpException, InvalidHttpResponseException {
		return this.post(url, postBody, contentType, sessionID, compress, null);
	}

	/**
	 * @param url
	 * @param postBody
	 * @param contentType
	 * @param sessionID
	 * @param compress
	 * @param encryptType
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String post(String url, String postBody, String contentType,
			String sessionID, boolean compress, String encryptType)
			throws InvalidHttpException, InvalidHttpResponseException {
		// Only a null URL is rejected here; an empty or malformed one fails in new URL and
		// surfaces as InvalidHttpException.
		if (url == null) {
			throw new InvalidHttpException(
					"HTTP URL must be specified.(empty string)");
		}

		if (postBody == null)
			postBody = "";

		AppConfig appConfig = AppConfig.getSharedInstance();
		ServerConfig SrvConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		Logger logger = Logger.getLogger();
		try {
			// URL에 "#"이 포함되어 있으면 "#"이후 부터 URL로 취급하지 않기 때문에 "#"을 인코딩해서 보냄
			url = url.replace("#", "%23");
			URL ourl = new URL(url);
			HttpURLConnection urlConnection = HttpConnection.makeUrlConnection(ourl);
			urlConnection.addRequestProperty("User-Agent",
					"FSPMobile On Android");
			urlConnection
					.addRequestProperty("Accept",
							"text/xml,text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			// Both timeouts are in milliseconds, as URLConnection defines them, and come from
			// AppConfig.
			urlConnection.setConnectTimeout(appConfig.getHttpTimeOut());
			urlConnection.setReadTimeout(appConfig.getHttpReadTimeOut());
			urlConnection.setAllowUserInteraction(false);

			urlConnection.setRequestMethod("POST");

			// The header only announces gzip; the body is compressed later by wrapping the output
			// stream.
			if (compress) {
				urlConnection.addRequestProperty("Content-Encoding", "gzip");
			}

			// A null or empty contentType falls back to form encoding.
			if (contentType == null || contentType.equals("")) {
				urlConnection.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			} else {
				urlConnection.addRequestProperty("Content-Type", contentType);
			}

			// A non-empty session id switches the request log entry from FMHTP00001 to FMHTP00004.
			String logMessageCode = "FMHTP00001";
			if (sessionID != null && !sessionID.equals("")) {
				logMessageCode = "FMHTP00004";
			}

			byte[] bytes = null;
			try {
				// The body is encoded with AppConfig's HTTP encoding before encryption, and the
				// same charset decodes the reply.
				bytes = postBody.getBytes(appConfig.getHttpEncoding());
			} catch (UnsupportedEncodingException uee) {
				StringBuffer errMsg = new StringBuffer("Invalid encoding [");
				errMsg.append(AppConfig.getSharedInstance().getHttpEncoding());
				errMsg.append("]");
				throw new InvalidHttpException(errMsg.toString(), uee);
			}
			// Encryption runs on the encoded bytes before gzip, so the wire carries compressed
			// ciphertext. An empty AES master key or RSA public key falls back to plaintext with
			// only a debug log, and clears encryptType so the request log shows none. Any other
			// encryptType, null included, also sends plaintext.
			if (encryptType != null && encryptType.equals("AES")) {
				String aesKey = SrvConfig.getAESMasterKey();
				if (aesKey == null || aesKey.equals("")) {
					logger.debug("AES Key is empty.");
					encryptType = null;
				} else {
					bytes = AESHelper.encryptByte(aesKey, bytes);
					urlConnection.addRequestProperty(HEADER_CONTENT_ENCRYPT_TYPE, "AES");
					urlConnection.addRequestProperty(HEADER_SITE_KEY, appConfig.getSiteKey());
				}
			}
			else if (encryptType != null && encryptType.equals("RSA")) {
				String globalPublicKey = SrvConfig.getCryptoRSAPublicKey();
				if (globalPublicKey == null || globalPublicKey.equals("")) {
					logger.debug("RSA Key is empty.");
					encryptType = null;
				} else {
					bytes = RSAHelper.encryptByte(globalPublicKey, bytes);
					urlConnection.addRequestProperty(HEADER_CONTENT_ENCRYPT_TYPE, "RSA");
					urlConnection.addRequestProperty(HEADER_SITE_KEY, appConfig.getSiteKey());
				}
			}

			// All headers must be added before connect; URLConnection refuses new request
			// properties once connected.
			urlConnection.connect();

			OutputStream postOut = null;
			if (compress) {
				postOut = new GZIPOutputStream(urlConnection.getOutputStream());
			} else {
				postOut = urlConnection.getOutputStream();
			}

			StringBuffer buf = new StringBuffer();
			logger.write(logMessageCode, new Object[]{url+",compress="+compress+",encryptType="+(encryptType==null?"":encryptType)});
			postOut.write(bytes);

			postOut.flush();
			// Closing the GZIPOutputStream writes its trailer; without it the server would receive
			// a truncated gzip stream.
			postOut.close();

			// Any status other than 200, other 2xx codes included, stops here before the body is
			// read.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new InvalidHttpResponseException(
						urlConnection.getResponseCode(), url, postBody);
			}

			InputStream brd = null;
			// The reply is gunzipped first and then AES-decrypted, the reverse of the request
			// order. A reply whose encryption header is RSA or any value but AES is read as it
			// arrives.
			String ceh = urlConnection.getHeaderField("Content-Encoding");
			if (ceh != null && ceh.equalsIgnoreCase("gzip")) {
				brd = new GZIPInputStream(urlConnection.getInputStream());
			} else {
				brd = urlConnection.getInputStream();
			}
			
			String contentEncryptType = urlConnection.getHeaderField(HEADER_CONTENT_ENCRYPT_TYPE);
			if (contentEncryptType != null && contentEncryptType.equals("AES")) {
				// The whole stream is buffered byte by byte because decryption needs the complete
				// ciphertext; it uses the same AES master key as the request.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int byteData = -1;
				while ((byteData = brd.read()) != -1) {
					baos.write(byteData);
				}
				byte[] decData = AESHelper.decrypt(SrvConfig.getAESMasterKey(), baos.toByteArray());
				brd = new ByteArrayInputStream(decData);
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(brd,
					appConfig.getHttpEncoding()));
			String line = null;
			// Lines are joined without their line breaks, so a reply "ab\ncd" is returned as
			// "abcd".
			while ((line = in.readLine()) != null) {
				buf.append(line);
			}
			in.close();
			brd.close();

			// get cookie
			String name;
			// Header index 0 is the status line, whose key is null on HttpURLConnection, so
			// starting there would end the scan at once. The name is compared case-insensitively
			// and only the first Set-Cookie header is kept.
			int i = 1;
			while ((name = urlConnection.getHeaderFieldKey(i)) != null) {
				if (name.toLowerCase().equals("set-cookie")) {
					mCookie = urlConnection.getHeaderField(i);
					break;
				}
				i++;
			}

			urlConnection.disconnect();
			logger.write("FMHTP00002", new Object[]{url, buf.toString()});
			return buf.toString();
		} catch (Exception io) {
			logger.writeException("HttpConnection#post", io);
			throw new InvalidHttpException(io);
		}
	}

	/**
	 * post
	 * 
	 * @param url
	 * @param postBody
	 * @param contentType
	 * @param sessionID
	 * @throws InvalidHttpException
	 * @throws InvalidHttpResponseException
	 */
	public String post(String url, String postBody, String contentType,
			String sessionID) throws InvalidHttpException,
			InvalidHttpResponseException {
		return this.post(url, postBody, contentType, sessionID, false);
	}

	/**
	 * Disables HTTP connection pooling.
	 */
	private static void disableConnectionReuseIfNecessary() {
		// The property is process-wide and affects every later HttpURLConnection, not just this
		// one.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * cookie name으로  값을 추출한다.
	 * @param name
	 */
	public String getCookieValue(String name) {
		// Returns null when no cookie is stored or when name does not occur anywhere in it.
		if (mCookie == null || mCookie.equals(""))
			return null;

		if (mCookie.indexOf(name) < 0) {
			return null;
		}

		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		boolean before = false;
		// Splits name=value pairs at ';'. Spaces are skipped in names but kept in values, and any
		// '=' after the first belongs to the value. A pair is matched when its ';' is reached. For
		// mCookie "a=1; b=x=y; Path=/" and name "b", key a is cleared at the first ';', and key b
		// collects value x=y and is returned at the second ';'.
		for (int i = 0; i < mCookie.length(); i++) {
			char c = mCookie.charAt(i);
			switch (c) {
			case ';':
				before = false;
				if (key.toString().equals(name)) {
					return value.toString();
				} else {
					key.setLength(0);
					value.setLength(0);
				}
				break;
			case '=':
				if (before == false) {
					before = true;
				} else {
					value.append(c);
				}
				break;
			default:
				if (before) {
					value.append(c);
				} else {
					if (c != ' ') {
						key.append(c);
					}
				}
			}
		}
		return null;
	}
}
