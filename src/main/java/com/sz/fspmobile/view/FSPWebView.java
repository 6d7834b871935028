package com.sz.fspmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.ResourceHelper;

import java.lang.reflect.Method;

/**
 * WebView View 的包装.
 */
public class FSPWebView extends LinearLayout {
  
  /** The init. */
  private boolean init = false;
  
  /** The m web view. */
  WebView mWebView = null;
  
  /** The m progress bar. */
  ProgressBar mProgressBar = null;
  
  /** The m title text. */
  TextView mTitleText = null;
  
  /** The m img close. */
  ImageView mImgClose = null;
  
  /** The m img tab. */
  ImageView mImgTab = null;
  
  /** The m child. */
  boolean mChild = false;
  
  /**
   * Instantiates a new fSP web view.
   *
   * @param context
   *          the context
   */
  public FSPWebView(Context context) {
    this(context, null);
  }

  /**
   * Instantiates a new fSP web view.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attrs
   */
  public FSPWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs once, at construction, to build the child views.
    if (!init)
      init();
  }

  /**
   * Inits the view.
   */
  private void init() {
    init = true;
    // Clears any children so the inflated layout is the only child.
    this.removeAllViews();
    LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext()
        .getResourceHelper();

    // The layout is found by its resource name through ResourceHelper, so the app must supply a
    // layout named "webview".
    int layout = resourceHelper.getLayoutId("webview");

    // Inflated against this parent for its layout params but not attached by inflate, so it is
    // added exactly once here.
    addView(li.inflate(layout, this, false));
    
    int progressId = resourceHelper.getItemId("progressBar");
    int webViewId = resourceHelper.getItemId("mainWebView");
    int textViewId = resourceHelper.getItemId("txtWebTitle");
    int imgTabId = resourceHelper.getItemId("imgTab");
    int imgCloseId = resourceHelper.getItemId("imgClose");
    
    // A negative id is treated as not found. The field then stays null, and setProgress, setTitle,
    // setChildView and loadJavascript all allow for that.
    if (progressId >= 0) {
      mProgressBar = (ProgressBar) findViewById(progressId);
    }
    if (webViewId >= 0) {
      mWebView = (WebView) findViewById(webViewId);
    }
    if (textViewId >= 0) {
      mTitleText = (TextView) findViewById(textViewId);
    }
    if (imgTabId >= 0) {
      mImgTab = (ImageView) findViewById(imgTabId);
    }
    if (imgCloseId >= 0) {
      mImgClose = (ImageView) findViewById(imgCloseId);
      // The close button asks the page itself to close, through the same error-wrapped script
      // path.
      mImgClose.setOnClickListener(new OnClickListener(){
        public void onClick(View v) {
          loadJavascript("window.close();");
        }
        
      });
      
    }
	    
  }

  /**
   * Gets the web view.
   *
   * @return the web view
   */
  public WebView getWebView() {
    return this.mWebView;
  }

  /**
   * Gets the progress bar.
   *
   * @return the progress bar
   */
  public ProgressBar getProgressBar() {
    return this.mProgressBar;
  }

  /**
   * Sets the progress.
   *
   * @param value
   *          the new progress
   */
  public void setProgress(int value) {
    if (mProgressBar != null) {
      mProgressBar.setProgress(value);
    }
  }
  
  /**
   * Sets the progress visibility.
   *
   * @param value
   *          the new progress visibility
   */
  public void setProgressVisibility(int value) {
    if (mProgressBar != null) {
      mProgressBar.setVisibility(value);
    }
  } 
  
  /**
   * Sets the title.
   *
   * @param value
   *          the new title
   */
  public void setTitle(String value) {
    // Null or empty titles are ignored, so the previous title stays.
    if (value !=null && !value.equals("")) { 
      if (mTitleText != null) {
        mTitleText.setText(value);
      }
    }
  }

  /**
   * Sets the child view.
   *
   * @param value
   *          the new child view
   */
  public void setChildView(boolean value) {
    // Only shows the close, title and tab views. Passing false records mChild but hides nothing.
    if (value == true) { 
      if (mImgClose != null) {
        mImgClose.setVisibility(View.VISIBLE);
      }
      if (mTitleText != null) {
        mTitleText.setVisibility(View.VISIBLE);
      }
      if (mImgTab != null) {
        mImgTab.setVisibility(View.VISIBLE);
      }
      
    }
    mChild = value;
  }  
  
  /**
   * Destory web.
   */
  public void destoryWeb() {
    if (mWebView == null) {
      return;
    }
    mWebView.getSettings().setSupportZoom(false);
    mWebView.stopLoading();
    mWebView.clearView();
    try { 
     // onPause is looked up and called by reflection. If it is missing or fails, the error is
     // printed and teardown continues.
     Method m = mWebView.getClass().getMethod("onPause", (Class[])null);
     m.invoke(mWebView, (Object[])null);
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Freeing and destroying come last, after loading has stopped and the view is paused.
    mWebView.freeMemory();
    mWebView.destroy();
  }
  
  /**
   * Load javascript.
   *
   * @param script
   *          the script
   */
  public void loadJavascript(String script) {
    if (mWebView == null) {
      return;
    }
    StringBuffer sb = new StringBuffer("");
    // The script is wrapped so a thrown error is logged to the console rather than escaping. For
    // example, "window.close();" becomes "try { window.close();} catch( e ) {console.log('occurs
    // error in callback ' + e);}".
    sb.append("try { ").append(script).append("} catch( e ) {").append(
        "console.log('occurs error in callback").append(" ' + e);").append(
        "}");
    mWebView.loadUrl("javascript:" + sb.toString());   
  }
  
}
