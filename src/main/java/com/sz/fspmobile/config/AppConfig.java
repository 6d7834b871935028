package com.sz.fspmobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.interfaces.DefaultMyAppConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.interfaces.MyPushNotificationManager;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.service.PushMessageNotification;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.FSPEnvironment;
import com.sz.fspmobile.util.PhoneNumberUtils;
import com.sz.fspmobile.util.ValueHashMap;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * <pre>
 * 단말 정보 또는 환경 설정값들을 가져온다.
 * local resources(strings.xml) 에서 설정한 값을 가져온다.
 * </pre>
 */
public class AppConfig implements Disposable {
	// Layout ID 앞에 붙이는 접두어
	public static final String LAYOUT_PREFIX = "fsp_layout";
	// 설정 키명
	public static final String KEY_APP_NAME = "fsp_appName";
	public static final String KEY_START_URL = "fsp_startUrl";
	public static final String KEY_APP_VERSION = "fsp_appVersion";
	public static final String KEY_HTTPTIMEOUT = "fsp_httpTimeout";
	public static final String KEY_HTTPREADTIMEOUT = "fsp_httpReadTimeout";
	public static final String KEY_HTTPENCODING = "fsp_httpEncoding";
	public static final String KEY_DATABASE_VERSION = "fsp_dbVersion";
	public static final String KEY_LANG = "fsp_lang";
	public static final String KEY_PHONE_NUMBER = "fsp_phoneNumber";
	public static final String KEY_DEVICE_REQ_URL = "fsp_deviceReqUrl";
	public static final String KEY_DEVICE_REQ_STATUS_URL = "fsp_deviceReqStatusUrl";
	public static final String KEY_APP_USE_PUSH = "fsp_usePush";
	public static final String KEY_C2DM_ID = "fsp_c2dmID";
	public static final String KEY_PUSH_VER = "fsp_pushVersion";
	public static final String PUSH_VER_GCM = "G";
	public static final String PUSH_VER_PLAY = "P";
	public static final String PUSH_VER_FCM = "F";
	public static final String KEY_PUSH_MANAGER_CLASS_NAME = "fsp_pushManagerClassName";
	public static final String KEY_DEVICE_AUTH_TYPE = "fsp_deviceAuthType";
	public static final String KEY_START_MENU_URL = "fsp_startMenuUrl";
	public static final String KEY_MY_APP_CONFIG_NAME = "fsp_myConfigName";
	public static final String KEY_USE_MENUBAR = "fsp_useMenubar";
	public static final String KEY_USE_TITLEBAR = "fsp_useTitlebar";
	public static final String KEY_LOG_LEVEL = "fsp_logLevel";
	public static final String KEY_DENSITY = "fsp_density";
	public static final String KEY_DEVICE_ADMIN = "fsp_deviceAdmin";
	public static final String KEY_USE_OFFLINE = "fsp_useOffline";

	public static final String DEVICE_AUTH_TYPE_USER_ID = "U";// 사용자 ID 로 디바이스 요청
	public static final String DEVICE_AUTH_TYPE_ALL = "A";// 디바이스 정보 + 사용자 ID 함께 사용

	// Push Manager
	private MyPushNotificationManager mPushManager = null;
	// 기본 WEBVIEW 가로사이즈
	public static final int DEFAULT_WIDTH = 480;
	// 기본 WEBVIEW 세로사이즈
	public static final int DEFAULT_HEIGHT = 800;
	// 서버 식별 ID
	private String serverID = null;
	// 개발자 Custom 설정 클래스
	private MyAppConfig myAppConfig = null;

	/**
	 * 개발자 Custom 설정 클래스를 가져온다.
	 * 
	 * @return 현재의 MyAppConfig가 리턴됨
	 */
	public MyAppConfig getMyAppConfig() {
		// Built on first call and kept. It is never null: a missing, empty or unloadable class
		// name falls back to DefaultMyAppConfig.
		if (myAppConfig == null) {
			String classname = null;
			int id = getResourceId(KEY_MY_APP_CONFIG_NAME);
			if (id >= 0) {
				classname = global.getResources().getString(id);
			}

			if (classname == null || classname.equals("")) {
				// 설정값 없으면 기본 클래스로 셋팅
				myAppConfig = new DefaultMyAppConfig();
			} else {
				try {
					// Reflection needs a public no-argument constructor. A missing class or a
					// failed constructor leaves the default instance in place.
					myAppConfig = (MyAppConfig) Class.forName(classname).newInstance();
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
					// 기본 클래스를 대신 셋팅
					myAppConfig = new DefaultMyAppConfig();
				}
			}
		}
		return myAppConfig;
	}

	/**
	 * 서버 ID를 가져온다.
	 * 
	 * @return 현재의 serverID가 리턴됨
	 */
	public String getServerID() {
		return serverID;
	}

	/**
	 * 서버 ID를 저장한다.
	 * 
	 * @param serverID 입력할 serverID
	 */
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	// 전역 Application
	private FSPGlobalApplication global;
	// 설정값 해시맵, 속도 개선용
	private ValueHashMap valueMap;

	/**
	 * 매니져를 해제한다.
	 */
	public void dispose() {
		valueMap.clear();
		valueMap = new ValueHashMap(20);
	}

	/**
	 * 설정값 해시맵을 생성한다.
	 */
	private AppConfig() {
		valueMap = new ValueHashMap(20);
	}

	// 싱글톤으로 생성
	private static AppConfig sharedInstance = null;

	/**
	 * AppConfig은 리소스개체로 관리되며 singleton 구조를 가진다.
	 * 
	 * @return AppConfig 개체
	 */
	public static AppConfig getSharedInstance() {
		// Created lazily. The instance is also registered with the global application as a
		// resource, so it is handed to the same dispose cycle as other resources.
		if (sharedInstance == null) {
			sharedInstance = new AppConfig();
			sharedInstance.global = FSPGlobalApplication.getGlobalApplicationContext();
			sharedInstance.global.addResource(sharedInstance);
		}
		return sharedInstance;
	}

	/**
	 * Layout ID 를 가져온다. 이름 규칙은 fsp_layout... 으로 시작한다. 또한, Layout이 여러개 일 경우, 공통
	 * 속성을 아래에 명시한다. fsp_layout, fsp_layout_urlpopup
	 * 
	 * @param name Layout Resource ID name
	 * @return Layout ID
	 */
	public int getLayoutId(String name) {
		// A bare name gets the prefix; for example "urlpopup" is looked up as the string resource
		// "fsp_layout_urlpopup".
		String resName = name;

		// 전제 조건 Layout 이름 prefix
		if (!resName.startsWith(AppConfig.LAYOUT_PREFIX)) {
			// 입력된 Layout 정보에서 "fsp_layout_xxx" 형식으로 만든다.
			resName = AppConfig.LAYOUT_PREFIX + "_" + name;
		}
		int nId = -1;

		// 1. 이전 정보 얻기
		nId = valueMap.getInt(resName, -1);
		// 2. 새로 정보 얻기
		if (nId < 0) {
			// 강제 string 자료형에서 해당 layout을 찾아야 한다.
			nId = getResourceId(resName);
			// The cache holds the id of the string resource, not the layout id, so the layout name
			// is still resolved on every call.
			if (nId >= 0) {
				// 3. 삽입한다.
				valueMap.put(resName, nId);
			}
		}

		// 4. Resource 필요하는 Layout 정보가 있으면 그 정보로 Layout 을 리턴하고, 없으면 parameter 전달된 name으로
		// 리턴 전달
		if (nId >= 0) {
			try {
				// The string resource's value names the real layout. If that lookup throws
				// NotFoundException the result is -1.
				return global.getResourceHelper().getLayoutId(global.getResources().getString(nId));
			} catch (Resources.NotFoundException e) {
				return -1;
			}
		} else {
			// With no matching string resource, the caller's original unprefixed name is passed
			// straight to the resource helper.
			return global.getResourceHelper().getLayoutId(name);
		}
	}

	/**
	 * Resource Identifier(XML or etc)를 가져온다.
	 * 
	 * @param item 대상 Item 이름
	 * @return String type 으로 찾은 ID. 없을 경우 -1 이 리턴된다.
	 */
	private int getResourceId(String item) {
		int id = -1;
		// Config values are read by reflection as static int fields of the app's "string" resource
		// class. The field name must equal the key exactly.
		Class<?> resources = global.getResourceHelper().getResourceClass("string");

		if (resources != null) {
			try {
				Field field = resources.getDeclaredField(item);
				if (field != null) {
					// The field is static, so the object argument plays no part in reading it.
					id = field.getInt(resources);
				}
			} catch (Throwable e) {
				// Any failure, including a missing field, gives -1. Every caller treats -1 as "no
				// such setting".
				id = -1;
			}
		}
		return id;
	}

	/**
	 * 시작 Mobile Server 주소를 가져온다.
	 * 
	 * @return 시작 Mobile Server 주소
	 */
	public String getStartServerURL() {
		// Lookup order: cache, then string resource, then built-in default. The default is cached
		// too, so later calls skip reflection.
		String startUrl = valueMap.getString(AppConfig.KEY_START_URL);
		if (startUrl != null)
			return startUrl;

		int id = getResourceId(AppConfig.KEY_START_URL);
		if (id == -1) {
			startUrl = "http://www.mobile-server.example";
		} else {
			startUrl = global.getResources().getString(id);
		}
		valueMap.put(AppConfig.KEY_START_URL, startUrl);
		return startUrl;
	}

	/**
	 * 패키지명을 unique key 로 가져온다.
	 * 
	 * @return Unique key 문자열
	 */
	public String getSiteKey() {
		return global.getPackageName();
	}

	/**
	 * APP Name 을 가져온다.
	 * 
	 * @return APP Name 을 리턴
	 */
	public String getAppName() {
		String appName;
		appName = valueMap.getString(AppConfig.KEY_APP_NAME);
		if (appName != null)
			return appName;

		int id = getResourceId(AppConfig.KEY_APP_NAME);
		if (id == -1) {
			appName = "FSPmobile";
		} else {
			appName = global.getResources().getString(id);
		}
		valueMap.put(AppConfig.KEY_APP_NAME, appName);
		return appName;
	}

	/**
	 * APP의 version 을 가져온다.
	 * 
	 * @return APP 의 version
	 */
	public String getAppVersion() {
		String ver = valueMap.getString(AppConfig.KEY_APP_VERSION);
		if (ver != null)
			return ver;

		int id = getResourceId(AppConfig.KEY_APP_VERSION);
		if (id == -1) {
			ver = "1.0.0";
		} else {
			ver = global.getResources().getString(id);
		}
		valueMap.put(AppConfig.KEY_APP_VERSION, ver);
		return ver;
	}

	/**
	 * HTTP 요청 타임아웃 설정값을 가져온다.
	 * 
	 * @return 요청 타임아웃 설정값
	 */
	public int getHttpTimeOut() {
		// A positive server-side value always wins and is not cached, so a changed server config
		// takes effect on the next call. It is in seconds and returned in milliseconds: 30 becomes
		// 30000.
		ServerConfig serverConfig = global.getServerConfig();
		if (serverConfig != null) {
			int timeOut = serverConfig.getHttpTimeOut();
			if (timeOut > 0) {
				return (1000 * timeOut);
			}
		}

		// 요청 타임아웃 정보 가져오기
		int timeout = valueMap.getInt(AppConfig.KEY_HTTPTIMEOUT, -1);
		// 값이 있다면 반환
		if (timeout > -1)
			return timeout;

		int id = getResourceId(AppConfig.KEY_HTTPTIMEOUT);
		if (id == -1) {
			// The default is 60000 ms, the same result a resource value of "60" would produce.
			timeout = 60000;
		} else {
			String strTimeOut = global.getResources().getString(id);
			// The resource value is seconds as text: "45" gives 45000 ms. A non-numeric value
			// throws NumberFormatException to the caller and nothing is cached.
			timeout = 1000 * Integer.parseInt(strTimeOut);
		}
		// The cache stores milliseconds, so a cache hit is returned without conversion.
		valueMap.put(AppConfig.KEY_HTTPTIMEOUT, timeout);
		return timeout;
	}

	/**
	 * HTTP 읽기 타임아웃 설정값을 가져온다.
	 * 
	 * @return 읽기 타임아웃 설정값
	 */
	public int getHttpReadTimeOut() {
		ServerConfig serverConfig = global.getServerConfig();
		if (serverConfig != null) {
			int timeOut = serverConfig.getHttpReadTimeOut();
			if (timeOut > 0) {
				// Same seconds-to-milliseconds rule as the request timeout; for example 20 becomes
				// 20000.
				return (1000 * timeOut);
			}
		}

		// 읽기 타임아웃 정보 가져오기
		int timeout = valueMap.getInt(AppConfig.KEY_HTTPREADTIMEOUT, -1);
		// 값이 있다면 반환
		if (timeout > -1)
			return timeout;

		int id = getResourceId(AppConfig.KEY_HTTPREADTIMEOUT);
		if (id == -1) {
			timeout = 60000;
		} else {
			String strTimeOut = global.getResources().getString(id);
			timeout = 1000 * Integer.parseInt(strTimeOut);
		}
		valueMap.put(AppConfig.KEY_HTTPREADTIMEOUT, timeout);
		return timeout;
	}

	/**
	 * HTTP Encoding 설정값을 가져온다.
	 * 
	 * @return Encoding 설정값
	 */
	public String getHttpEncoding() {
		ServerConfig serverConfig = global.getServerConfig();
		// A non-empty server encoding overrides the resource and default. It is not cached.
		if (serverConfig != null) {
			String value = serverConfig.getHttpEncoding();
			if (!value.equals("")) {
				return value;
			}
		}

		String value = valueMap.getString(AppConfig.KEY_HTTPENCODING);
		if (value != null)
			return value;

		int id = getResourceId(AppConfig.KEY_HTTPENCODING);
		if (id == -1) {
			value = "utf-8";
		} else {
			value = global.getResources().getString(id);
		}
		valueMap.put(AppConfig.KEY_HTTPENCODING, value);
		return value;
	}

	/**
	 * 데이터베이스 버전을 가져온다.
	 * 
	 * @return DB 버전
	 */
	public int getDatabaseVersion() {
		// Database Version 정보 가져오기
		int version = valueMap.getInt(AppConfig.KEY_DATABASE_VERSION, -1);
		// 값이 있다면 반환
		if (version > -1)
			return version;

		int id = getResourceId(AppConfig.KEY_DATABASE_VERSION);
		if (id == -1) {
			version = 1;
		} else {
			// A non-numeric resource value throws NumberFormatException and leaves the cache
			// untouched.
			version = Integer.parseInt(global.getResources().getString(id));
		}

		valueMap.put(AppConfig.KEY_DATABASE_VERSION, version);
		return version;
	}

	/**
	 * 파일이 저장되는 경로를 가져온다.
	 * 
	 * @return 파일이 저장되는 경로
	 */
	public String getExternalFilePath() {
		return FSPEnvironment.getFilePath(global);
	}

	/**
	 * 메뉴 정보가 저장되는 경로를 가져온다.
	 * 
	 * @return String 메뉴 정보가 저장되는 경로
	 */
	public String getMenuSavePath() {
		// Example: a file path of "/data/app" gives "/data/app/menu/". The trailing slash is part
		// of the returned string.
		String menuSavePath = FSPEnvironment.getFilePath(global) + "/menu/";

		File savePath = new File(menuSavePath);
		// The directory is created on demand, so callers can write into the returned path
		// directly.
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		return menuSavePath;
	}

	/**
	 * OS 버전을 문자형으로 가져온다.
	 * 
	 * @return String type의 OS 버전
	 */
	public String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * SDK 버전을 문자형으로 가져온다.
	 * 
	 * @return String type의 SDK 버전
	 */
	public String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * 제품명을 가져온다.
	 * 
	 * @return 제품명
	 */
	public String getDeviceProductName() {
		return Build.PRODUCT;
	}

	/**
	 * 단말 모델명을 가져온다.
	 * 
	 * @return 모델명
	 */
	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 단말 Unique 키값을 가져온다.
	 * 
	 * @return 단말 Unique 키값
	 */
	public String getDeviceUuid() {
		// uuid is static, so every AppConfig instance shares one device key per process.
		if (uuid == null) {
			makeUUID(global);
		}
		return uuid;
	}

	/**
	 * OS Type을 가져온다. (android 는 A, iOS 는 I)
	 * 
	 * @return OS Type(A, I)
	 */
	public String getDeviceOSType() {
		return "A";
	}

	/**
	 * 단말의 언어 설정값을 가져온다.
	 * 
	 * @return 언어 설정값
	 */
	public String getLang() {
		String lang = valueMap.getString(AppConfig.KEY_LANG);
		if (lang != null)
			return lang;

		// The first language read is cached. A later change of the device locale is not seen until
		// the cache is cleared.
		try {
			Context context = FSPGlobalApplication.getGlobalApplicationContext();
			lang = context.getResources().getConfiguration().locale.getLanguage();
		} catch (Exception ex) {
			lang = "ko";
		}

		valueMap.put(AppConfig.KEY_LANG, lang);
		return lang;
	}

	/**
	 * 전화번호를 가져온다.
	 * 
	 * @return return String 전화번호
	 */
	public String getPhoneNumber() {
		String number = valueMap.getString(AppConfig.KEY_PHONE_NUMBER);
		if (number != null)
			return number;

		try {
			Context context = FSPGlobalApplication.getGlobalApplicationContext();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the line number can throw, for example without telephony permission. Any
			// exception yields an empty string, which is cached, so no retry happens in this
			// process.
			number = PhoneNumberUtils.getPhoneNumber(tm.getLine1Number(), tm.getNetworkCountryIso());
		} catch (Exception ex) {
			number = "";
		}

		valueMap.put(AppConfig.KEY_PHONE_NUMBER, number);
		return number;
	}

	/**
	 * 단말승인 요청 URL 을 가져온다.
	 * 
	 * @return 단말승인 요청 URL
	 */
	public String getDeviceRequestURL() {
		String reqUrl = valueMap.getString(AppConfig.KEY_DEVICE_REQ_URL);
		if (reqUrl != null)
			return reqUrl;

		int id = getResourceId(AppConfig.KEY_DEVICE_REQ_URL);
		if (id == -1) {
			reqUrl = null;
		} else {
			reqUrl = global.getResources().getString(id);
		}

		valueMap.put(AppConfig.KEY_DEVICE_REQ_URL, reqUrl);
		return reqUrl;
	}

	/**
	 * 단말상태 요청 URL 을 가져온다.
	 * 
	 * @return 디바이스 상태 요청 URL
	 */
	public String getDeviceRequestStatusURL() {
		String reqUrl = valueMap.getString(AppConfig.KEY_DEVICE_REQ_STATUS_URL);
		if (reqUrl != null)
			return reqUrl;

		int id = getResourceId(AppConfig.KEY_DEVICE_REQ_STATUS_URL);
		if (id == -1) {
			reqUrl = null;
		} else {
			reqUrl = global.getResources().getString(id);
		}

		valueMap.put(AppConfig.KEY_DEVICE_REQ_STATUS_URL, reqUrl);
		return reqUrl;
	}

	/**
	 * push 사용여부를 가져온다.
	 * 
	 * @return push 사용 여부
	 */
	public boolean isAppUsePush() {
		String usePush = valueMap.getString(AppConfig.KEY_APP_USE_PUSH);
		// Boolean.valueOf is true only for "true" in any letter case. Any other text, including an
		// empty string, reads as false.
		if (usePush != null)
			return Boolean.valueOf(usePush);

		int id = getResourceId(AppConfig.KEY_APP_USE_PUSH);
		if (id == -1) {
			// A missing resource is not cached, so each call repeats the reflective lookup and
			// returns false.
			return false;
		}
		usePush = global.getResources().getString(id);

		valueMap.put(AppConfig.KEY_APP_USE_PUSH, usePush);
		return Boolean.valueOf(usePush);
	}

	/**
	 * 오프라인 사용 여부를 가져온다.
	 * 
	 * @return 오프라인 사용 여부
	 */
	public boolean isUseOffline() {
		String useOffline = valueMap.getString(AppConfig.KEY_USE_OFFLINE);
		if (useOffline != null)
			return Boolean.valueOf(useOffline);

		int id = getResourceId(AppConfig.KEY_USE_OFFLINE);
		if (id == -1) {
			return false;
		}
		useOffline = global.getResources().getString(id);

		valueMap.put(AppConfig.KEY_USE_OFFLINE, useOffline);
		return Boolean.valueOf(useOffline);
	}	
	
	/**
	 * GCM ID를 가져온다.
	 * 
	 * @return 현재의 C2DM ID
	 */
	public String getC2dmID() {
		String c2dm = valueMap.getString(AppConfig.KEY_C2DM_ID);
		if (c2dm != null)
			return c2dm;

		int id = getResourceId(AppConfig.KEY_C2DM_ID);
		if (id == -1) {
			c2dm = null;
		} else {
			c2dm = global.getResources().getString(id);
		}
		// Nothing is cached here, so each call repeats the reflective lookup.
		return c2dm;
	}

	/**
	 * Push 메시지 처리 클래스명을 가져온다.
	 * 
	 * @return 현재의 Push 메시지 처리 클래스명
	 */
	public String getPushMessageClassName() {
		String className = valueMap.getString(AppConfig.KEY_PUSH_MANAGER_CLASS_NAME);
		if (className != null)
			return className;

		int id = getResourceId(AppConfig.KEY_PUSH_MANAGER_CLASS_NAME);
		if (id == -1) {
			className = null;
		} else {
			className = global.getResources().getString(id);
		}
		// Not cached; null when the resource is absent.
		return className;
	}

	/**
	 * 단말 승인 방식을 가져온다. A(기기정보 + 사용자 로그인정보 승인방식), U(사용자
	 * 로그인정보 승인방식)
	 * 
	 * @return 현재의 단말 승인 방식
	 */
	public String getDeviceAuthType() {
		String authType = valueMap.getString(AppConfig.KEY_DEVICE_AUTH_TYPE);
		if (authType != null)
			return authType;

		int id = getResourceId(AppConfig.KEY_DEVICE_AUTH_TYPE);
		if (id == -1) {
			authType = null;
		} else {
			authType = global.getResources().getString(id);
		}
		return authType;
	}

	/**
	 * Log 처리 클래스를 가져온다.
	 * 
	 * @return FSPmobile 로거 클래스
	 * @see com.sz.fspmobile.log.Logger
	 */
	public FSPApiLogger getFSPLogger() {
		return Logger.getLogger();
	}

	/**
	 * StartPage URL을 가져온다.
	 * 
	 * @return 현재의 StartPage URL
	 */
	public String getStartPage() {
		String startPage = valueMap.getString(AppConfig.KEY_START_MENU_URL);
		if (startPage != null)
			return startPage;

		int id = getResourceId(AppConfig.KEY_START_MENU_URL);
		if (id == -1) {
			return null;
		}
		startPage = global.getResources().getString(id);

		valueMap.put(AppConfig.KEY_START_MENU_URL, startPage);
		return startPage;
	}

	/**
	 * 메뉴바 사용여부를 가져온다.
	 * 
	 * @return 현재의 메뉴바 사용여부
	 */
	public boolean isDefaultUseMenubar() {
		String use = valueMap.getString(AppConfig.KEY_USE_MENUBAR);
		if (use != null)
			return Boolean.valueOf(use);

		int id = getResourceId(AppConfig.KEY_USE_MENUBAR);
		if (id == -1) {
			// "false" is cached as text so the next call is answered from the cache.
			valueMap.put(AppConfig.KEY_USE_MENUBAR, "false");
			return false;
		}
		use = global.getResources().getString(id);

		valueMap.put(AppConfig.KEY_USE_MENUBAR, use);
		return Boolean.valueOf(use);
	}

	/**
	 * 기본적으로 Titlebar 사용여부를 가져온다. default false
	 * 
	 * @return 현재의 Titlebar 사용여부
	 */
	public boolean isDefaultUseTitlebar() {
		String use = valueMap.getString(AppConfig.KEY_USE_TITLEBAR);
		if (use != null)
			return Boolean.valueOf(use);

		int id = getResourceId(AppConfig.KEY_USE_TITLEBAR);
		if (id == -1) {
			valueMap.put(KEY_USE_TITLEBAR, "false");
			return false;
		} else {
			use = global.getResources().getString(id);
			valueMap.put(KEY_USE_TITLEBAR, use);
			return Boolean.valueOf(use);
		}
	}

	/**
	 * 단말 Admin 모드 사용 여부를 가져온다.
	 * 
	 * @return 현재의 Admin 모드 사용여부
	 */
	public boolean isDeviceAdmin() {
		String use = valueMap.getString(AppConfig.KEY_DEVICE_ADMIN);
		if (use != null)
			return Boolean.valueOf(use);

		int id = getResourceId(AppConfig.KEY_DEVICE_ADMIN);
		if (id == -1) {
			valueMap.put(KEY_DEVICE_ADMIN, "false");
			return false;
		} else {
			use = global.getResources().getString(id);
			valueMap.put(KEY_DEVICE_ADMIN, use);
			return Boolean.valueOf(use);
		}
	}

	/**
	 * 로그 레벨값을 가져온다.
	 * 
	 * @return 로그 레벨값
	 */
	public String getLogLevel() {
		String level = valueMap.getString(AppConfig.KEY_LOG_LEVEL);
		if (level != null)
			return level;

		int id = getResourceId(AppConfig.KEY_LOG_LEVEL);
		if (id == -1) {
			level = null;
		} else {
			level = global.getResources().getString(id);
		}
		return level;
	}

	/**
	 * push 모듈 버전을 가져온다.
	 * 
	 * @return G(GCM), P(play push) 또는 F(FCM)
	 */
	public String getPushVersion() {
		String ver = valueMap.getString(AppConfig.KEY_PUSH_VER);
		if (ver != null)
			return ver;

		int id = getResourceId(AppConfig.KEY_PUSH_VER);
		if (id == -1) {
			ver = PUSH_VER_GCM;
		} else {
			ver = global.getResources().getString(id);
		}
		valueMap.put(AppConfig.KEY_PUSH_VER, ver);
		return ver;
	}

	/**
	 * Push 매니저를 가져온다.
	 * 
	 * @return Push 매니저
	 */
	public MyPushNotificationManager getPushNotificationManager() {
		if (mPushManager != null)
			return mPushManager;

		// 개발자 custom push manager
		String className = AppConfig.getSharedInstance().getMyAppConfig().getPushMessageNotificationClassName();

		// The custom class name comes from MyAppConfig, not from KEY_PUSH_MANAGER_CLASS_NAME.
		if (AppDataUtility.isNotNull(className)) {
			try {
				// Any Throwable, including a class that is not a MyPushNotificationManager, is
				// logged. The manager then falls through to the default.
				mPushManager = (MyPushNotificationManager) Class.forName(className).newInstance();
			} catch (Throwable t) {
				Logger.getLogger().writeException("AppConfig#getPushNotificationManager", t);
				mPushManager = null;
			}
		}

		// default push manager
		if (mPushManager == null) {
			// The first successful manager is kept for the life of this instance.
			mPushManager = new PushMessageNotification(FSPGlobalApplication.getGlobalApplicationContext());
		}

		return mPushManager;
	}

	/**
	 * key값에 해당되는 값을 가져온다.
	 * 
	 * @param key 값을 가져오기위한 key
	 * @return String key에 해당하는 값
	 */
	public String getString(String key) {
		// Null or empty keys return null without touching the cache or resources.
		if (key == null || key.equals("")) {
			return null;
		}

		String value = valueMap.getString(key);
		if (value != null)
			return value;

		int id = getResourceId(key);
		if (id == -1) {
			return null;
		} else {
			value = global.getResources().getString(id);
			// This writes into the same cache as the named getters. For example,
			// getString(KEY_APP_NAME) fills the entry that getAppName later returns.
			valueMap.put(key, value);
			return value;
		}
	}

	// 단말의 Unique 키값
	private static String uuid;
	// device_id 관련 파일
	private static final String PREFS_FILE = "device_id.xml";
	// 관련 설정값 키
	private static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * 단말의 Unique 키값을 생성한다.
	 * 
	 * @param context 현재 FSPmobile Context
	 */
	private void makeUUID(Context context) {
		// Double-checked locking on the class, because uuid is static and may be requested from
		// several threads.
		if (uuid == null) {
			synchronized (AppConfig.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);

					// Preference order: the stored value, then ANDROID_ID, then the telephony
					// device ID, then a random UUID.
					if (id != null) {
						// 이전 정보가 있다면 로드
						uuid = id;
					} else {
						// Settings.Secure 에서 ANDROID_ID를 받아서 사용
						final String androidId = Settings.Secure.getString(context.getContentResolver(),
								Settings.Secure.ANDROID_ID);

						// android_id를 가져올 수 없는 디바이스도 존재 -> 9774d56d682e549c

						// ANDROID_ID가 없을 경우 TELEPHONY DEVICE ID를 사용
						if (("9774d56d682e549c".equals(androidId) || androidId == null)) {
							// The listed ANDROID_ID value and null both fall back to the telephony
							// device ID.
							TelephonyManager manager = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							// May be null, for example on devices without telephony. That case
							// leads to the random UUID.
							String deviceId = manager.getDeviceId();
							if (deviceId != null)
								uuid = deviceId;
							else {
								// TELEPHONY 또한 없을 경우 UUID 생성
								uuid = UUID.randomUUID().toString();
								// Write the value out to the prefs file
								prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
							}
						} else {
							// ANDROID_ID is not written to the prefs file; it is read again on the
							// next process start.
							uuid = androidId;
						}
					}
				}
			}
		}
	}
}
