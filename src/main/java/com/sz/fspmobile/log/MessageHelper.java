/*
 * Loads a raw text resource of log message definitions once, parses each line into a MessageRecord
 * and caches them in a map keyed by message code, so that Logger can look templates up by code.
 * The single instance is created lazily by getSharedInstance, which assigns the instance and an
 * empty map before loading the file. Lookups return null for unknown codes, and dispose empties
 * the map and drops the instance so the next getSharedInstance call rebuilds it and reads the file
 * again.
 */
package com.sz.fspmobile.log;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.util.UnicodeHexBufferedReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * @contents Logging을 다른앱의 Resource와 Manager를 사용하지 않고, 독자적인 기능을 따른다.
 *           Message Key와 Value만을 로딩하여 Log를 찍을 경우 사용한다.
 */
public class MessageHelper implements Disposable{
  
  private Map<String, MessageRecord> messageMap;
  
  private FSPGlobalApplication global;
  
  private static MessageHelper instance;
  
  private MessageHelper() {
    global = FSPGlobalApplication.getGlobalApplicationContext();
    // Hands this instance to the application object through addResource, the same Disposable
    // contract that dispose below fulfils.
    global.addResource(this);
  }

  /**
   * Singleton Pattern
   * @return MessageHelper
   */
  public static MessageHelper getSharedInstance() {
    if(instance == null){
      // The instance and its map are set before loadMessageFile runs because loading calls
      // Logger.getLogger, which may call back into getSharedInstance; that nested call then
      // returns this same half-loaded instance instead of constructing a second one.
      instance = new MessageHelper();
      instance.messageMap = new HashMap<String, MessageRecord>(16);
      instance.loadMessageFile();
    }
    
    return instance;
  }
  
  /**
   * Log Message Format을 정의하고 이를 Map에 Caching한다.
   */
  protected void loadMessageFile(){
    
    InputStream is = null;
    
    UnicodeHexBufferedReader br = null;
    
    Logger logger = Logger.getLogger();

    try {
      
      String lang = AppConfig.getSharedInstance().getLang();
      
      int resourceId = -1;
      
      // Tries a language-specific resource first, for example lang "ko" looks up "message_ko", and
      // falls back to "message" when the lookup yields -1.
      if(lang != null && !lang.equals("")){
        resourceId = global.getResourceHelper().getRawId("message_"+lang);  
      }
      
      if(resourceId == -1){
        //default message file
        resourceId = global.getResourceHelper().getRawId("message");
      }
      
      if(resourceId == -1){
        logger.debug("log message file [raw/fsp_res_message.def] must be specfied.");
        return;
      }
      
      is = global.getResources().openRawResource(resourceId);
      
      br = new UnicodeHexBufferedReader(new InputStreamReader(is));
      
      String rec = null;
      
      while((rec = br.readLine()) != null) {
        // Empty lines and lines starting with '#' are skipped as comments.
        if(rec.length() == 0 || rec.charAt(0) == '#') continue;
        MessageRecord msgrec = new MessageRecord();
        try{
          msgrec.loadMessage(rec);
          // A record that fails to parse is skipped without stopping the load; a repeated code
          // replaces the earlier entry in the map.
          if(msgrec.getMessageCode() != null){
            messageMap.put(msgrec.getMessageCode(),	msgrec);
          }
        } catch (Exception e) {
          continue;
        }
      }
      
    } catch (Throwable e) {
      logger.writeException("MessageHelper#loadMessageFile", e);
    } finally {
      if (is != null) {
        try { is.close(); } catch (IOException e) {}
      }
      
      if(br != null){
        try{ br.close(); } catch (IOException e) {}
      }
    }
    
  }
  
  /**
   * Message정보를 반환한다.
   * @param key
   * @return Message정보
   */
  public MessageRecord getMessage(String key) {
    // Returns null for a code that is not in the file; Logger treats that as nothing to write or
    // an empty message.
    return messageMap.get(key);
  }
  
  /**
   * 자원을 해제한다.
   */
  public void dispose(){
    
    if(messageMap != null){
      messageMap.clear();
    }
    
    messageMap = null;
    
    instance = null;
    
  }

}
