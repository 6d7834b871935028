package com.sz.fspmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * 自定义的Webview.
 */
public class ExtendedWebView extends WebView {
  
  /** The Constant TAG. */
  private static final String TAG = "ExtendedWebView";
  
  /** The last touch. */
  private long lastTouch = 0;
  
  /** The can touch. */
  private boolean canTouch = true;
  
  /**
   * Instantiates a new extended web view.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attrs
   * @param defStyle
   *          the def style
   * @param privateBrowsing
   *          the private browsing
   */
  public ExtendedWebView(Context context, AttributeSet attrs, int defStyle,
      boolean privateBrowsing) {
    super(context, attrs, defStyle, privateBrowsing);
  }

  /**
   * Instantiates a new extended web view.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attrs
   * @param defStyle
   *          the def style
   */
  public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Instantiates a new extended web view.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attrs
   */
  public ExtendedWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Instantiates a new extended web view.
   *
   * @param context
   *          the context
   */
  public ExtendedWebView(Context context) {
    super(context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
   */
  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    return super.onCreateInputConnection(outAttrs);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onGenericMotionEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    return super.onGenericMotionEvent(event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onGlobalFocusChanged(android.view.View,
   * android.view.View)
   */
  @Override
  public void onGlobalFocusChanged(View oldFocus, View newFocus) {
    super.onGlobalFocusChanged(oldFocus, newFocus);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onKeyMultiple(int, int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onKeyUp(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onScrollChanged(int, int, int, int)
   */
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onSizeChanged(int, int, int, int)
   */
  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While disabled, touches are dropped until 3000 ms have passed since the last setTouch call.
    // The first touch after that turns touch back on, and that same event is handled.
    if (canTouch) {
      return (super.onTouchEvent(event));
    } else {
      // touches are ignored for 3 seconds after touch was disabled
      long currentTime = System.currentTimeMillis();
      // Measured from lastTouch, which setTouch stamps. Example: setTouch(false) at 10000 ms. A
      // touch at 12500 is dropped; a touch at 13000 is passed on.
      if ((currentTime - lastTouch) >= 3000) {
        canTouch = true;
        // The superclass result is ignored. The event is reported as handled because canTouch is
        // now true.
        super.onTouchEvent(event);
      }
      // Returns false for a dropped event. If that event is ACTION_DOWN, this view gets no further
      // events from that gesture.
      return canTouch;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.webkit.WebView#onWindowFocusChanged(boolean)
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * Sets the touch.
   *
   * @param value
   *          the new touch
   */
  public void setTouch(boolean value) {
    // setTouch(true) also stamps the time, but the stamp has no effect while canTouch stays true.
    canTouch = value;
    lastTouch = System.currentTimeMillis();
  }
}
