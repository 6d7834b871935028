package com.sz.fspmobile.config;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.FSPEnvironment;
import com.sz.fspmobile.util.JSONHelper;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the server configuration JSON. data is transient, so jsonStr is kept; after
 * deserialization getString, getFileLists and getExtrString rebuild data from it on first use
 * (restoreData).
 */
public class ServerConfig implements Disposable, Serializable {

	private static final long serialVersionUID = 6422242241342109341L;
	
	/**
	 * JSON Key define
	 */
	public static final String KEY_UseNotLogin = "UseNotLogin" ;		// Y/N 비회원 이용가능자 -> 메인화면에서 로그인 버튼 비활성화 여부
	public static final String KEY_LoginSvcURL = "LoginSvcURL" ;		// 로그인을 위한 Server URL 
	public static final String KEY_SvrRootURL = "SvrRootURL";			// root 가 아닌 Sub driectory 일 경우 설정 
	public static final String KEY_SvrVer = "SvrVer";					// Server Program Version
	public static final String KEY_MenuURLALL = "MenuURLALL" ;			// 비회원을 위한 Menu JSON Data 
	public static final String KEY_MenuURLAuth = "MenuURLAuth"  ;		// 회원을 위한  Menu JSON Data 
	public static final String KEY_CryptoLoginYN = "CryptoLoginYN";		// 로그인정보 암호화 유무
	public static final String KEY_CryptoLoginKey = "CryptoLoginKey";	// 로그인정보 암호화 키
	public static final String KEY_CryptoLoginType = "CryptoLoginType"; // 로그인정보 암호화 타입 (RSA/AES)
	public static final String KEY_CryptoAESYN = "CryptoAESYN" ;		// 전문 암호화정보 AES
	public static final String KEY_CryptoAESKeyURL = "CryptoAESKeyURL"; // AES 키교환 URL
	public static final String KEY_BannerURL = "BannerURL";			// Main 화면에 출력할 Banner JSON Data 
	public static final String KEY_DevDevice = "DevDevice";			// Debug mode (테스트 Login 지원용) Y/N
	public static final String KEY_LogLvl	=	"LogLvl"	;			// Log Level
	public static final String KEY_LogSaveURL = "LogSaveURL";		// Log 저장 URL
	
	public static final String KEY_PushConfirmMsgURL ="PushConfirmMsgURL";
	public static final String KEY_PushRemoveMsgURL  ="PushRemoveMsgURL";
	public static final String KEY_PushNoSendMsgURL  ="PushNoSendMsgURL";
	public static final String KEY_PushLargeMsgURL = "PushLargeMsgURL";
	public static final String KEY_PushSelectMsgURL = "PushSelectMsgURL";

	public static final String KEY_ProjectName		=  "ProjectName";
	public static final String KEY_ProjectDescURL   =  "ProjectDescURL";		
	public static final String KEY_NoticeURL		 =  "NoticeURL";	
	public static final String KEY_FSPMobileURL		= "FSPMobileURL";
	
	public static final String KEY_AppDeployURL		= "AppDeployURL";
	
	public static final String CryptoType_RSA			= "RSA";
	public static final String CrtyptoType_AES 			= "AES";
	
	public static final String KEY_ServerID = "ServerID";
	
	/**
	 * 연결시간 관련 
	 */
	public static final String KEY_HttpTimeout = "HttpTimeout"   ;		
	public static final String KEY_HttpReadTimeout = "HttpReadTimeout"  ;

	/**
	 * 전문 Enc
	 */
	public static final String KEY_HttpEncoding = "HttpEncoding";			// 기본문자셋 설정
	public static final String KEY_FileList   = "FileList";			// 파일 목록 
	public static final String KEY_FileDesc   = "FileDesc";			// 파일에 대한 설명
	public static final String KEY_FileURL    = "FileURL";			// URL
	public static final String KEY_FileType   = "FileType";			// Hidden type의 files / attachments type의 files
	public static final String KEY_TargetPath = "TargetPath";		// TargetPath 경로의 files
	public static final String KEY_DeployTime = "DeployTime";		// 파일별 수정시간
	
	public static final String KEY_ScrnLockMills = "ScrnLockMills";
	/** 확장 옵션  */
	public static final String KEY_ExtraData	= "ExtraData";
	
	/**
	 * Captured once in the constructor; getUrl prefixes relative paths with it without adding a
	 * separator.
	 */
	private String serverRootUrl;
	
	/**
	 * data is transient, so after deserialization it starts null and restoreData rebuilds it from
	 * jsonStr, the serialized copy.
	 */
	public transient JSONObject data = null;
	private String jsonStr = null;
	/**
	 * Set only through setAESMasterKey; it is not part of the JSON.
	 */
	private String aesMasterKey;
	/**
	 * jo must be non-null because data.toString() is called; data is assigned before getString so
	 * the root URL and log level are read from it.
	 */
	public ServerConfig(JSONObject jo) 
	{
		FSPGlobalApplication.getGlobalApplicationContext().addResource(this);
		this.data = jo;
		this.serverRootUrl = this.getString(ServerConfig.KEY_SvrRootURL);
		this.jsonStr = this.data.toString();
		Logger.getLogger().changeLogLevel(getLogLevel());
	}
	
	public String getDevDevice(){
		return this.getString(KEY_DevDevice) ;
	}
	
	public String getServerID(){
		return this.getString(KEY_ServerID);
	}
	
	public String getAppDeployURL(){
		return this.getUrl(this.getString(KEY_AppDeployURL));
	}
	
	public String getServerVersion()
	{
		return  this.getString(KEY_SvrVer);
	}

	/**
	 * "Y" or "y" gives true; a missing key yields "" and so false.
	 */
	public boolean isUseNotLogin()
	{
		String s = this.getString(KEY_UseNotLogin);
		return s.equalsIgnoreCase("Y");
	}
	
	public String getMenuAllUrl()
	{
		return getUrl(this.getString(KEY_MenuURLALL));
	}
	
	public String getMenuAuthUrl()
	{
		return getUrl(this.getString(KEY_MenuURLAuth));
	}
	
	public String getAESKeyUrl()
	{
		return  getUrl(this.getString(KEY_CryptoAESKeyURL));
	}

	public String getLoginServiceUrl()
	{
		return getUrl(this.getString(KEY_LoginSvcURL));
	}
	
	public String getBannerUrl()
	{
		return getUrl(this.getString(KEY_BannerURL));
	}
	
	public String getPushConfirmMsgUrl(){
		return getUrl(this.getString(KEY_PushConfirmMsgURL));
	}

	public String getPushRemoveMsgUrl(){
		return getUrl(this.getString(KEY_PushRemoveMsgURL));
	}
	
	public String getPushNoSendMsgUrl(){
		return getUrl(this.getString(KEY_PushNoSendMsgURL));
	}
	
	public String getPushLargeMsgUrl(){
		return getUrl(this.getString(KEY_PushLargeMsgURL));
	}
	
	public String getPushSelectMsgUrl(){
		return getUrl(this.getString(KEY_PushSelectMsgURL));
	}
	
	public String getUrl(String url){
		return getUrl(url, this.getServerRootUrl());
	}
	
	public static String getManagerUrl(String url){
		AppConfig ac = AppConfig.getSharedInstance();
		String serverRootUrl = ac.getStartServerURL();
		int i = serverRootUrl.indexOf("?");
		if(i > 0){
			serverRootUrl = serverRootUrl.substring(0,i);
		}
		return getUrl(url ,serverRootUrl);
	}
	
	/**
	 * Reads the global ServerConfig rather than this one. Example: platform "X", server ID "S1",
	 * filePath "/img" gives <files>/XPLATFORM/S1/img, created if absent; the string "null" as
	 * filePath is skipped.
	 */
	public File getDownloadFileRootUrl(String platform, String filePath){
		ServerConfig serverConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		StringBuffer sb = new StringBuffer();
		sb.append(FSPEnvironment.getFilePath(FSPGlobalApplication.getGlobalApplicationContext()))
			.append(platform.equals("X")?"/XPLATFORM":"/FSPmobile")
			.append("/");
		if(serverConfig != null)
			sb.append(serverConfig.getServerID());
		if(filePath != null && !filePath.equals("") && !filePath.equals("null")){
			sb.append(filePath);
		}
		File rfile = new File(sb.toString());
		if(!rfile.exists())
			rfile.mkdirs();
		return rfile;
	}
	/**
	 * Same layout as the instance version, but the server ID is given directly and is appended
	 * even when null.
	 */
	public static File getDownloadFileRootUrl(String serverId, String platform, String filePath){
		StringBuffer sb = new StringBuffer();
		sb.append(FSPEnvironment.getFilePath(FSPGlobalApplication.getGlobalApplicationContext()))
			.append(platform.equals("X")?"/XPLATFORM":"/FSPmobile")
			.append("/")
			.append(serverId);
		if(filePath != null && !filePath.equals("") && !filePath.equals("null")){
			sb.append(filePath);
		}
		File rfile = new File(sb.toString());
		if(!rfile.exists())
			rfile.mkdirs();
		return rfile;
	}
	public static String getUrl(String src, String serverRootUrl)
	{
		if(src == null || src.equals("") || src.equals("null"))
			return "";
		
		StringBuffer urlBuffer = new StringBuffer();
		String lowerSrc = src.toLowerCase();
		if(lowerSrc.startsWith("local_xp://")){
			ServerConfig serverConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
			if(serverConfig == null)
				return src;
			urlBuffer.append("file://")
				.append(FSPEnvironment.getFilePath(FSPGlobalApplication.getGlobalApplicationContext()))
				.append("/XPLATFORM/")
				.append(serverConfig.getServerID()).append("/");
			urlBuffer.append(src.substring(11));
		}else if(lowerSrc.startsWith("local://")){
			ServerConfig serverConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
			if(serverConfig == null)
				return src;
			urlBuffer.append("file://")
				.append(FSPEnvironment.getFilePath(FSPGlobalApplication.getGlobalApplicationContext()))
				.append("/FSPmobile/")
				.append(serverConfig.getServerID()).append("/");
			urlBuffer.append(src.substring(8));
		}else{
			if(!lowerSrc.startsWith("http://") && !lowerSrc.startsWith("https://") && !lowerSrc.startsWith("file://"))
				urlBuffer.append(serverRootUrl);
			urlBuffer.append(src);
		}
		return urlBuffer.toString();
	}
	
	public String getServerRootUrl()
	{
		return this.serverRootUrl;
	}
	
	// AES 키교환알고리즘 또는 전문 암호화 사용 여부 리턴
	public boolean isUseAESCrypto()
	{
		// The AES check: a "Y" flag is enough; otherwise login crypto must be on and the login
		// type must equal "AES" exactly, since that comparison is case-sensitive.
		String cryptoAESYN = this.getString(KEY_CryptoAESYN);
		if(cryptoAESYN.equalsIgnoreCase("Y"))
			return true;
		
		// 전문암호처리 안되면 로그인 암호만이라도 AES 처리 체크한다.
		return isUseCryptoLogin() && getCryptoLoginType().equals(ServerConfig.CrtyptoType_AES);
	}
	
	// 로그인 정보 암호화 사용 여부 리턴
	public boolean isUseCryptoLogin()
	{
		String cryptoLoginYN = this.getString(KEY_CryptoLoginYN);
		return (cryptoLoginYN.equalsIgnoreCase("Y"));
	}
	public String getCryptoLoginType()
	{
		return this.getString(KEY_CryptoLoginType);
	}
	
	// RSA 알고리즘 사용시 RSA 공개키 문자열 리턴
	public String getCryptoRSAPublicKey()
	{
		return this.getString(KEY_CryptoLoginKey);
	}
	
	// AES 마스터 키 설정
	public void setAESMasterKey(String key){
		aesMasterKey = key;
	}
	// AES 마스터 키 리턴
	public String getAESMasterKey(){
		return aesMasterKey;
	}
	
	public String getProjectName()
	{
		return this.getString(KEY_ProjectName);
	}

	public String getProjectDescUrl()
	{
		return this.getUrl(this.getString(KEY_ProjectDescURL));
	}
	
	public String getNoticeUrl(){
		return this.getUrl(this.getString(KEY_NoticeURL));
	}
	
	/**
	 * Resolved through getManagerUrl, so against the AppConfig start URL rather than SvrRootURL.
	 */
	public String getLogSaveUrl(){
		return getManagerUrl(this.getString(KEY_LogSaveURL));
	}
	
	public String getFSPMobileUrl(){
		return this.getUrl(this.getString(KEY_FSPMobileURL));
	}
	
	/**
	 * HTTP Connection Read time out time getter
	 * @return ms, default 0(zero)
	 */
	public int getHttpReadTimeOut()
	{
		// An empty or missing value gives 0; a non-numeric value throws NumberFormatException to
		// the caller.
		String s = this.getString(KEY_HttpReadTimeout);
		if(s.equals("")) return 0;
		return Integer.parseInt(s);
	}
	
	/**
	 * HTTP Connection Time out time getter
	 * @return ms, default 0(zero)
	 */
	public int getHttpTimeOut()
	{
		String s = this.getString(KEY_HttpTimeout);
		if(s.equals("")) return 0;
		return Integer.parseInt(s);
	}	
	
	/**
	 * to Encoding Char-set name
	 * @return Encoding String, empty if not set
	 */
	public String getHttpEncoding()
	{
		return this.getString(KEY_HttpEncoding);
	}
	
	private void restoreData()
	{
		// Rebuilds only when data is gone and jsonStr survives; on a parse error data stays null,
		// and callers return their empty defaults.
		if(this.data == null && this.jsonStr != null) {
			try {
				this.data = new JSONObject(this.jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * hidden type files 
	 */
	public JSONArray getFileLists()
	{
		// Returns entries whose DeployTime is newer than the time UserConfig holds for this server
		// and FileURL. Example: DeployTime "20" against a stored 10 is included; a missing
		// DeployTime counts as "0". A JSONException, such as a missing FileList or an entry
		// without FileURL, returns null instead of a partial list.
		restoreData();
		
		if(this.data == null) return null;
		JSONArray ja = null;
		ja = new JSONArray();
		
		try 
		{
			JSONArray fileList = data.getJSONArray(KEY_FileList);
			UserConfig uc = UserConfig.getSharedInstance();
			// deploy 시간을 비교하여 필요한것만 append 한다.
			if(fileList != null && fileList.length() > 0)
			{
				for(int i = 0 ; i < fileList.length() ; i++)
				{
					JSONObject jo = fileList.getJSONObject(i);
					String dtime = JSONHelper.getJSONValue(jo, KEY_DeployTime, "0");
					String src = jo.getString(KEY_FileURL);
					long ntime = uc.getModifiedTime(getServerID(),src);

					if(Long.parseLong(dtime) > ntime)
					{
						ja.put(jo);
					}
				}
			}
			
		} catch (JSONException e) {
			ja = null;
		}
		
		return ja;
	}
	
	public String getString(String key)
	{
		restoreData();
		String re = "";
		// With no data, even after restoreData, every key reads as "".
		if(this.data == null) return re;
		try 
		{
			re = data.getString(key);
		} catch (JSONException e) {
			re = "";
		}
		if(re == null) re = "";
		return re;
	}

	public String getLogLevel(){
		return getString(KEY_LogLvl);
	}
	
	public long getScrnLockMills()
	{
		String sm = getString(KEY_ScrnLockMills);
		// Same rule as the timeouts: "" gives 0, and other text must parse as a long.
		if(sm.equals(""))	return  0l;
		return Long.parseLong(sm);
	}
	
	
	/**
	 * 확장된 데이터가 있을 때 사용한다.
	 */
	public String getExtrString(String key, String defaultVal)
	{
		// Looks the key up inside the nested ExtraData object; a missing object, a missing key or
		// an empty value gives defaultVal.
		restoreData();
		if(data == null) return defaultVal;
		try {
			
			JSONObject jo = this.data.getJSONObject(KEY_ExtraData);
			if(jo == null) return defaultVal;
			String val =  jo.getString(key);
			if(val == null || val.equals("")) return defaultVal;
			return val;
			
		} catch (JSONException e) {
			return defaultVal;
		}
	}

	public void dispose() {
		// Clearing jsonStr as well as data stops restoreData from rebuilding, so later lookups
		// return "" or defaults.
		data = null;
		aesMasterKey = null;
		serverRootUrl = null;	
		jsonStr = null;
	}
}
