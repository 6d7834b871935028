package com.sz.fspmobile.log;

import android.util.Log;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.util.FSPEnvironment;

import java.util.StringTokenizer;

/**
 * @contents 어플리케이션 Trace 및 Log를 처리한다.
 *           Message를 파일로부터 Load하고 Mapping하고 Log parameter를 삽입한후 Log를 Write한다.
 */
public class Logger implements  Disposable, FSPApiLogger{
  public static final String FATAL = "FATAL";  
  public static final String ERROR = "ERROR";
  public static final String WARN = "WARN";
  public static final String INFO = "INFO";
  public static final String DEBUG = "DEBUG";
  public static final String VERBOSE = "VERBOSE";
  
  private static Logger logger;
  
  protected boolean exceptionEnabled = true;
  
  protected boolean debugEnabled = false;

  protected boolean infoEnabled = true;

  protected boolean warnEnabled = true;

  protected boolean errorEnabled = true;
  
  protected boolean fatalEnabled = true;
  
  protected boolean verboseEnabled = true;
  
  protected boolean jsEnabled = true;
  
  public static final int INT_DEBUG = Log.DEBUG;
  
  public static final int INT_INFO = Log.INFO;
  
  public static final int INT_WARN = Log.WARN;
  
  public static final int INT_ERROR = Log.ERROR;
  
  public static final int INT_FATAL = Log.ASSERT;
  
  public static final int INT_VERBOSE = Log.VERBOSE;
  
  private MessageHelper messageFactory;
  
  
  /**
   * Singleton Pattern
   */
  private Logger(){}


  /**
   * Singleton Pattern
   * Logger를 생성한다.
   * AppConfig로 부터 로그레벨을 설정한다.
   * 
   * @return Logger
   */
  public static Logger getLogger(){
    if(logger == null){
      // The instance is stored before messageFactory is set, because MessageHelper's loader calls
      // getLogger() again while loading. That nested call gets this same instance (its
      // messageFactory still null) instead of recursing forever. Only debug() and writeException()
      // are used during loading, and neither touches messageFactory.
      logger = new Logger();
      logger.messageFactory = MessageHelper.getSharedInstance();
      // This must run after messageFactory is set, because changeLogLevel() writes FMSVC00028
      // through it.
      logger.changeLogLevel(AppConfig.getSharedInstance().getLogLevel());
    }
    
    return logger;
  }


  public void dispose() {
    messageFactory = null;
    logger = null;
  }
  
  /**
   * 로그레벨을 변경한다.
   * @param logLevel "INFO=Y;DEBUG=N" 형식의 로그레벨 설정 문자열
   */
  public void changeLogLevel(String logLevel) {
    
    if(logLevel == null || logLevel.equals("")){
      // An empty or null argument falls back to the configured level string. If that is also
      // empty, only the defaults below apply.
      logLevel = AppConfig.getSharedInstance().getLogLevel();
    }
    
    // This is logged before the flags are reset, so the previous settings decide whether it
    // appears. On the first call those are the field initialisers.
    this.write(Messages.FMSVC00028, logLevel);

    // These are the baseline for every call: verbose, debug and info are off; warn, error, fatal,
    // EX and JS are on. Any key not named in the string keeps its baseline, not its previous
    // value.
    this.verboseEnabled = false;
    this.debugEnabled = false;
    this.infoEnabled = false;
    this.warnEnabled = true;
    this.errorEnabled = true;
    this.fatalEnabled = true;
    this.exceptionEnabled = true;
    this.jsEnabled = true;

    if(logLevel == null || logLevel.equals("")){
      return;
    }
    
    StringTokenizer st = new StringTokenizer(logLevel, ";");
    String element;
    
    while(st.hasMoreTokens()){
      element = st.nextToken();
      
      if(element == null || element.equals("")){
        continue;
      }
      
      // The whole token is upper-cased, so "info=y" works. Keys are not trimmed, so " INFO=Y"
      // matches nothing.
      element = element.toUpperCase();
      
      int index = element.indexOf("=");
      
      // Tokens without '=' are ignored, and so are unknown keys. Example: "INFO=Y;DEBUG=N;EX=N"
      // turns info on, debug off and exception logging off.
      if(index == -1){
        continue;
      }
      
      String type = element.substring(0, index);
      String state = element.substring(index + 1);
      
      if(type.equals(INFO)){
        // Any value other than Y, including an empty one, turns the level off.
        this.infoEnabled = state.equals("Y");
      } else if(type.equals("JS")){
        this.jsEnabled = state.equals("Y");
      }
      else if(type.equals(DEBUG)){
        this.debugEnabled = state.equals("Y");
      }
      else if(type.equals("EX")){
        this.exceptionEnabled = state.equals("Y");
      }
      else if(type.equals(ERROR)){
        this.errorEnabled = state.equals("Y");
      }
      else if(type.equals(FATAL)){
        this.fatalEnabled = state.equals("Y");
      }
      else if(type.equals(VERBOSE)){
        this.verboseEnabled = state.equals("Y");
      } else if(type.equals(WARN)){
        this.warnEnabled = state.equals("Y");
      }
      
    }
    
  }

  /**
   * 해당 Log Level 사용가능 여부 반환
   * @param level 로그레벨 문자열
   * @return 사용가능 여부
   */
  public boolean isEnabled(String level){
    
    if(level == null || level.equals("")){
      return false;
    }
    
    // Matching ignores case. "EX", "JS" and unknown names return false here; those two flags are
    // read only through their own getters.
    String logKey = level.toUpperCase();
    
    if(logKey.equals(INFO)){
      return this.isInfoEnabled();
    } else if(logKey.equals(DEBUG)) {
      return this.isDebugEnabled();
    } else if(logKey.equals(ERROR)){
      return this.isErrorEnabled();
    } else if(logKey.equals(WARN)){
      return this.isWarnEnabled();
    } else if (logKey.equals(FATAL)) {
      return this.isFatalEnabled();
    } else if (logKey.equals(VERBOSE)){
      return this.isVerboseEnabled();
    } 

    return false; 
    
  }
  
  /**
   * 해당 Log Level 사용가능 여부 반환
   * @param level 로그레벨 값
   * @return 사용가능 여부
   */
  public boolean isEnabled(int level){
    
    if(level < 0){
      return false;
    }
    
    boolean enabled = false; 
    
    // Only 2 to 7 are mapped. Any other value returns false.
    switch (level) {
    case INT_VERBOSE:
      enabled = this.isVerboseEnabled();
      break;
    case INT_DEBUG:
      enabled = this.isDebugEnabled();
      break;
    case INT_INFO:
      enabled = this.isInfoEnabled();
      break;
    case INT_WARN:
      enabled = this.isWarnEnabled();
      break;
    case INT_ERROR:
      enabled = this.isErrorEnabled();
      break;
    case INT_FATAL:
      enabled = this.isFatalEnabled();
      break;
    }
    
    return enabled;
  }

  /**
   * API 사용시 안내 메시지를 반환한다.
   * 
   * @param key Message 식별키
   * @return API 사용시 메시지 텍스트 정보
   */
  public String getMessageForApi(String key){
  
	// A null or unknown key returns an empty string, not null.
	if(key == null){
      return "";
    }
    
    if(key.equals("gps_use")){
      return "GSP가 사용 가능한 상태가 아닙니다. 사용 가능하도록 설정하시겠습니까?";
    } else if(key.equals("wifi_use")){
      return "이동통신망을 이용하여 동영상을 재생하면 별도의 데이터 통화료가 부과될 수 있습니다.";
    } else if(key.equals("nfc_use")){
      return "NFC가 사용 가능한 상태가 아닙니다. 사용 가능하도록 설정하시겠습니까?";
    }
    
    return "";

  }
  
  /**
   *  지정된 Code에 해당하는 Mesage를  반환한다.
   * @param code Message 식별키
   * @return 로그 메시지
   */
  public String getMessage(String code){
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    // An unknown code returns an empty string. The result is the raw template with no timestamp
    // and no substitution.
    if(msg == null) return "";
    
    return msg.getMessage();
    
  }

  /**
   *  지정된 Code에 해당하는 Mesage를  반환한다.
   * @param code Message 식별키
   * @param param 파라미터
   * @return 메시지
   */
  public String getMessage(String code, Object param){
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    if(msg == null) return "";
    
    return msg.getMessage(param);
    
  }

  /**
   *  지정된 Code에 해당하는 Mesage를  반환한다.
   * @param code Message 식별키
   * @param params 파라미터
   * @return 메시지
   */
  public String getMessage(String code, Object[] params){
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    if(msg == null) return "";
    
    return msg.getMessage(params);
    
  }
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   */
  public void write(String code){
    this.write(code, (Throwable)null);
  }
  
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   * @param t Exception Object
   */
  public void write(String code, Throwable t) {
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    if(msg == null) return;
    
    // Two checks apply: the record's level name must be enabled here, and writeMessage() checks
    // the record's numeric level again. Both must pass for the line to appear.
    if(isEnabled(msg.getStringLevel())){
      writeMessage(msg.getLevel(), msg.makeMessage(), t);
    }
    
  }
  
  
  /**
   * 주어진 Exception에 대한 상세 로그를 출력한다.
   * @param caller 호출 위치
   * @param t Exception Object
   */
  public void writeException(String caller, Throwable t) {
    
    // This is governed only by the EX flag, not by the level flags. It is always written at error
    // priority under the site key tag.
    if(this.isExceptionEnabled()){
      Log.e(AppConfig.getSharedInstance().getSiteKey(), "caller -"+caller, t); 
    }
    
  }

  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   * @param param 메시지 필요시 삽입할 Parameter
   */
  public void write(String code, Object param){
    this.write(code, param, null);
  }

  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   * @param params 메시지 필요시 삽입할 Parameters
   */
  public void write(String code, Object[] params){
    this.write(code, params, null);
  }


  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   * @param param 메시지 필요시 삽입할 Parameter
   * @param t Exception Object
   */
  public void write(String code, Object param, Throwable t){
    
    // A null parameter uses the plain template, so any "@0" in it is left as is.
    if(param == null) {
      this.write(code, t);
      return;
    }
    
    if(messageFactory == null){
      return;
    }
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    if(msg == null) return;
    
    if(isEnabled(msg.getStringLevel())){
      writeMessage(msg.getLevel(), msg.makeMessage(param), t);
    }
    
  }
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param code Message 식별키
   * @param params 메시지 필요시 삽입할 Parameters
   * @param t Exception Object
   */
  public void write(String code, Object[] params, Throwable t){
    
    // A null or empty array falls back to the unsubstituted template.
    if(params == null || params.length <= 0){
      this.write(code, t);
      return;
    }
    
    MessageRecord msg = messageFactory.getMessage(code);
    
    if(msg == null) return;
    
    if(isEnabled(msg.getStringLevel())){
      writeMessage(msg.getLevel(), msg.makeMessage(params), t);
    }
    
  }
 
  /**
   * 실제 로그를 작성한다.
   * verbose, warn, error, debug, info
   * 
   * @param level 로그레벨
   * @param message 로그 메시지
   * @param t 예외
   */
  protected void writeMessage(int level, String message, Throwable t){
    writeMessage(level, AppConfig.getSharedInstance().getSiteKey(), message, t);
  }
   
  /**
   * 실제 로그를 작성한다.
   * verbose, warn, error, debug, info
   * 
   * @param level 로그레벨
   * @param tag TAG
   * @param message 로그 메시지
   * @param t 예외
   */
  protected void writeMessage(int level, String tag, String message, Throwable t){
      
    // This is the only level filter for the tag-based write overloads, which never consult the
    // message file's level.
    if(!isEnabled(level)){
      return;
    }
    
    switch(level){
    case INT_VERBOSE :
      Log.v(tag, message, t);
      break;
    case INT_DEBUG :
      Log.d(tag, message, t);
      break;
    case INT_INFO :
      Log.i(tag, message, t);
      break;
    case INT_WARN :
      Log.w(tag, message, t);
      break;
    case INT_ERROR :
      Log.e(tag, message, t);
      break;
    case INT_FATAL :
      // FATAL is sent through Log.wtf rather than Log.e.
      Log.wtf(tag, message, t);
      break;
    }
    
  }

  /**
   * 소스 내의 직접적인 디버그 라인삽입을 최소화하기 위해 사용한다.
   * 소스 내부에서 빈번히 사용시 성능의 부하를 초래할 수 있다.
   * 
   * @param message
   */
  public void debug(String message) {
    
    if(message == null) {
      return;
    }
    
    FSPGlobalApplication context = FSPGlobalApplication.getGlobalApplicationContext();
    
    // This depends on the application's debuggable flag, not on debugEnabled, and always uses the
    // fixed tag "Logger".
    if(FSPEnvironment.isDebuggable(context)){
      Log.d("Logger", message);
    }
  }

  public boolean isInfoEnabled() {
    return this.infoEnabled;
  }

  public boolean isWarnEnabled() {
    return this.warnEnabled;
  }
  
  public boolean isErrorEnabled() {
    return this.errorEnabled;
  }
  
  public boolean isDebugEnabled() {
    return this.debugEnabled;
  }
  
  public boolean isVerboseEnabled() {
    return this.verboseEnabled;
  }
  
  public boolean isFatalEnabled() {
    return this.fatalEnabled;
  }
  
  /**
   * 예외처리 로깅 가능 여부를 반환한다.
   * @return 예외처리 로깅 가능 여부
   */
  public boolean isExceptionEnabled(){
    return this.exceptionEnabled;
  }
  
  /**
   * 디버그 로그
   * @param message 메시지
   * @param t 예외
   */
  public static void debugSystem(String message, Throwable t) {

    if(message == null) {
      return;
    }

    // This has no level check. The Throwable is never logged; only the message is written.
    Log.d(AppConfig.getSharedInstance().getSiteKey(), message);

  }
  
  /**
   * 자바스크립트 디버깅 메시지 로깅
   * @param message 로그메시지
   * @param line 자바스크립트 라인
   * @param sourceId 자바스크립트 파일명
   */
  public void debugJsMessage(String message, int line, String sourceId){
    
    if(isJsEnabled()){
      String src = "javascript log - "+sourceId + "(line-"+line+" ) : ";
      Log.d(AppConfig.getSharedInstance().getSiteKey(), src+message);
    }
    
  }
  
  /**
   * 자바스크립트 디버깅 메시지 로깅 여부를 반환한다.
   * @return 자바스크립트 로깅 가능 여부
   */
  public boolean isJsEnabled() {
    return this.jsEnabled;
  }
  
  //자체 로그 처리 정책//
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   */
  public void write(String tag, int level, String code){
    // Here the code is written as literal text; it is not looked up in the message file.
    writeMessage(level, tag, code, null);
  }
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   * @param t 예외
   */
  public void write(String tag, int level, String code, Throwable t){
    writeMessage(level, tag, code, t);
  }

  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   * @param arg 메시지에 해당하는 argument
   */
  public void write(String tag, int level, String code, Object arg){
    // A code missing from the file gives an empty message, which is still logged if the level is
    // enabled. No timestamp prefix is added.
    writeMessage(level, tag, getMessage(code, arg), null);
  }
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   * @param arg 메시지에 해당하는 arguments
   */
  public void write(String tag, int level, String code, Object[] arg){
    writeMessage(level, tag, getMessage(code, arg), null);
  }

  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   * @param arg 메시지에 해당하는 argument
   * @param t 예외
   */
  public void write(String tag, int level, String code, Object arg, Throwable t){
    writeMessage(level, tag, getMessage(code, arg), t);
  }
  
  /**
   * Log Level에 해당하는 Message를 로그에 기록한다.
   * @param tag TAG
   * @param level 로그레벨
   * @param code 메시지 code
   * @param arg 메시지에 해당하는 arguments
   * @param t 예외
   */
  public void write(String tag, int level, String code, Object[] arg, Throwable t){
    
    if(arg == null || arg.length <= 0){
      // With no arguments, the code itself is logged as text, unlike the lookup done when
      // arguments are present.
      writeMessage(level, tag, code, t);
      return;
    }
    
    // The level is checked first so the message is not looked up or formatted when it would be
    // dropped.
    if(isEnabled(level)){
      writeMessage(level, tag, getMessage(code, arg), t);
    }
    
  }

}
