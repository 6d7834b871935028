/*
 * Holds one parsed message definition: its code, its template text and its log level, kept both as
 * the level text and as the matching android.util.Log priority. Logger reads the level to decide
 * whether to write, then asks for the formatted text, with parameters substituted into the
 * template and a timestamp and the code prepended.
 */
package com.sz.fspmobile.log;

import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.StringOperator;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @contents Message 하나에 대한 레코드 정보
 *           Message Code, 정의된 포맷, 로깅레벨 정보를 저장 관리한다.
 */
public class MessageRecord {

  //message field delimeter
	private static final String DELIMETER = ",";
	
	private static final String EMBED_STRING = "@";
	
	//message embed string
	private static final String SINGLE_EMBED_STRING = "@0";
  
  protected String messageCode;
  
  protected String templateMessage;
  
  protected String messageLevel;
  
  /**
   * Android Log priority derived from messageLevel in loadMessage.
   */
  protected int level;
  
  protected void loadMessage(final String rec) throws Exception{
    
    try {
      
      // Fields are split on commas, so the template cannot contain a comma, and fields past the
      // third are ignored. For example "CODE1,Loaded @0,INFO" gives code "CODE1", template "Loaded
      // @0" and level INT_INFO; "CODE1,Loaded" has no level and defaults to VERBOSE.
      String[] messages = rec.split(DELIMETER);
      
      if (messages.length < 2) {
        throw new Exception ("Message record was invalid. : " + rec); 
      }
      
      this.messageCode = messages[0];
      
      this.templateMessage = messages[1];
      
      if(messages.length >= 3){
        this.messageLevel = messages[2];
      }
      
      if(this.messageLevel == null || messageLevel.trim().equals("")){
        this.messageLevel = Logger.VERBOSE;
      }
      
      // Comparison is case-sensitive, so a lowercase level such as "info" maps to INT_VERBOSE
      // while getStringLevel still returns the text as written.
      if(messageLevel.equals(Logger.ERROR)) {
        level = Logger.INT_ERROR;
      } else if (messageLevel.equals(Logger.INFO)) {
        level = Logger.INT_INFO;
      } else if (messageLevel.equals(Logger.WARN)) {
        level = Logger.INT_WARN;
      } else if (messageLevel.equals(Logger.DEBUG)){
        level = Logger.INT_DEBUG;
      } else if (messageLevel.equals(Logger.FATAL)){
        level = Logger.INT_FATAL;
      } else {
        level = Logger.INT_VERBOSE;
      }
      
    } catch (Exception e) {
      throw e;
    }
    
  }
  
  /**
   * Message String
   */
  public String getMessage(){
    return this.templateMessage;
  }

  public String getMessage(Object[] params) {
    return StringOperator.replaceString(this.templateMessage, EMBED_STRING, params);
  }
  
  public String getMessage(Object param){

    String message = this.templateMessage;
    
    // A Throwable parameter is replaced by its full stack trace text before substitution.
    if(param instanceof Throwable) {
      try{
          StringWriter str = new StringWriter();
            PrintWriter p = new PrintWriter(str);
            ((Throwable)param).printStackTrace(p);
            p.close();
            str.close();
            param = str.toString();
      } catch(Exception e){
      }
    }
    
    // A single parameter fills only the "@0" marker, whereas the array form passes the bare "@"
    // marker to StringOperator.replaceString.
    return StringOperator.replaceString(message, SINGLE_EMBED_STRING, param);
  }
  
  /**
   * Each makeMessage variant produces "[yyyy-MM-dd HH:mm:ss] CODE text", for example "[2020-01-01
   * 09:30:00] CODE1 Loaded".
   */
  public String makeMessage() {
    return makeMessageFormat(this.templateMessage);
  }
    
  public String makeMessage(Object[] params) {
    return makeMessageFormat(getMessage(params));
  }
  
  public String makeMessage(Object param){
    return makeMessageFormat(getMessage(param));
  }
  
  /**
   * Message Format을 조정한다.
   * @param message
   * @return 조정된 Message format
   */
  protected String makeMessageFormat(String message){
    // [TimeStamp] messageCode message
    return new StringBuffer("[").append(AppDataUtility.getDateTimeString("yyyy-MM-dd HH:mm:ss"))
                                .append("] ").append(this.messageCode).append(" ")
                                .append(message).toString();
  }
  
  public String getMessageCode(){
    return this.messageCode;
  }
  
  public String getStringLevel(){
    return this.messageLevel;
  }
  
  public int getLevel(){
    return this.level;
  }

}
